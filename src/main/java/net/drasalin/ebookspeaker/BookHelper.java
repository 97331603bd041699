/*
 * Turns an EPUB, PDF or plain-text file into one string and then hands it out sentence by
 * sentence. openBook picks a loader by file extension and fills bookContentTxt. For EPUB it also
 * fills the parallel chapter lists and the image offset map. For text of two or more characters it
 * cleans line ends and saves a copy, and it then calls updateSentenceMark to build sentBreakList.
 * The sentence methods share the sentenceId index into sentBreakList and cut substrings of
 * bookContentTxt, so they need a successful openBook first; only getNextSentence, and
 * getCurrentSentence through it, check for a missing list. PDF text is cached in a Downloads
 * folder, and EPUB images and stylesheets are written to an app-private folder.
 */
package net.drasalin.ebookspeaker;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;
import android.text.Html;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;
import nl.siegmann.epublib.service.MediatypeService;

import org.apache.pdfbox.io.RandomAccessFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.mozilla.universalchardet.UniversalDetector;

public class BookHelper {
    /**
     * Every character here counts as a sentence break: full-width CJK punctuation, ASCII
     * punctuation and the newline. A space alone never breaks a sentence.
     */
    final static String punctutations = "，！？；：（）【】。「」、![]<>＜＞，。,.?:;()\n";
    static final String epubFilePath = "MyEpub";
    private static final int BUFFER_SIZE = 32 * 0x400;//32k

    /**
     * These three lists run in parallel. Index i holds a chapter's resource id here, its indented
     * title in the next list and its start offset in bookContentTxt in the third.
     * readTableOfContents appends to all three together.
     */
    ArrayList<String> tocChapterResourceIDList = new ArrayList<>();
    ArrayList<String> tocChapterResourceIDListTitle = new ArrayList<>();
    ArrayList<Integer> tocChapterResourceIDListStringPos = new ArrayList<>();
    /**
     * Maps a character offset in bookContentTxt to the resolved path of the image that stood
     * there; filled only for EPUB books.
     */
    HashMap<Integer, String> epubImgList = new HashMap<>();
    /**
     * Index into sentBreakList of the current sentence; it stays -1 until a book is opened, and
     * each navigation method moves it before cutting text.
     */
    int sentenceId = -1;
    public boolean openedBook = false;
    /**
     * Folder for cached PDF text, created by the constructor; each cache file name joins the PDF's
     * file name with its byte length.
     */
    public static String PDF_TXT_FILENAME = Environment.
            getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).
            getAbsolutePath() + "/ebookspeaker/pdftmp";
    int currentSentence;
    String bookContentTxt;
    Context mContext;
    String appTempFilePath;
    public String bookPath;
    Book book;
    /**
     * Length of the loaded text taken before the byte-order mark and carriage returns are removed,
     * so it can exceed getBookLength().
     */
    int bookCharNum = 0;
    Spine mSpine;

    BookHelper(Context context) {
        mContext = context;
        // Creates the PDF cache folder up front so openBook can write cache files into it.
        createFolderFile(PDF_TXT_FILENAME);
    }

    private void createFolderFile(String fileName) {
        File file = new File(fileName);
        if (!file.isDirectory()) {
            // mkdirs also makes any missing parent folders.
            file.mkdirs();
        }
    }

    /**
     * start and end are page numbers, and end -1 means up to the last page. Any exception makes
     * this return null instead of throwing.
     */
    private static String  getPdfText(String path,int start,int end){
        RandomAccessFile scratchFile = null;
        PDDocument doc = null;
        /***** Create a scratch file for the pdf ************/
        try {
            // The scratch file has a fixed name in Downloads; createNewFile leaves an existing
            // file as it is.
            File scratchPath = new File(Environment.
                    getExternalStoragePublicDirectory
                            (Environment.DIRECTORY_DOWNLOADS),
                    "scratchfile");
            //Load the PDF file that we want to extract the text from
            File f = new File(path);

            //  create a new file to save the generated scratch file
            scratchPath.createNewFile();

            //  RandomAccessFile is used for random access reading
            //  of the PDF file and the scratch file
            scratchFile = new RandomAccessFile(scratchPath, "rw");

            //  Create a new instance of PDFTextStripper
            PDFTextStripper stripper = new PDFTextStripper();

            //  Load the pdf file.
            doc =  PDDocument.load(f);
            //  If the end page is -1, extract up to the last page of the file

            if (end==-1) {
                end = doc.getNumberOfPages();
            }
            // Pages outside start..end are left out of the text; openBook passes 0 and -1 to get
            // the whole document.
            stripper.setStartPage(start);
            stripper.setEndPage(end);
            /* Extract the full text*/
            return stripper.getText(doc);
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally {
            // closed on failure too, so a broken PDF leaves no file open
            try {
                if (doc != null) doc.close();
                if (scratchFile != null) scratchFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String getBookString() {
        return bookContentTxt;
    }

    /**
     * Sentence boundaries built by updateSentenceMark; null until a book is opened. Every
     * SentenceInfo is cut between two neighbouring entries.
     */
    ArrayList<Integer> sentBreakList;

    //update the position of period in the content of the Ebook
    private void updateSentenceMark() {
        // Builds sentBreakList: -1 first, then the index of the last character of each run of break
        // characters, then the last index of the text. Sentence k spans break[k]+1 up to
        // break[k+1], exclusive. For example, "Hi. Yo." gives [-1, 2, 6]. It also resets sentenceId
        // to 0.
        if (bookContentTxt == null) return;
        // The list is reused across books and cleared, so boundaries from a previously opened book
        // never linger.
        if (sentBreakList == null) sentBreakList = new ArrayList<>();
        sentBreakList.clear();
        sentenceId = 0;
        String text = bookContentTxt;
        if (!text.isEmpty()) {
            //Update the position of the punctutations
            int last_bp = -1;
            // Sentences start one past each boundary, so this entry makes the first sentence start
            // at index 0.
            sentBreakList.add(-1);
            for (int i = 0; i < text.length(); i++) {
                // A run such as "?!" keeps moving last_bp forward until a non-break character
                // flushes it.
                if (punctutations.contains(Character.toString(text.charAt(i)))) {
                    last_bp = i;
                } else if(last_bp>0){
                    // The test is last_bp > 0, so a run of breaks that ends at index 0 is never
                    // recorded. With "。ab" the first sentence keeps the leading "。".
                    sentBreakList.add(last_bp);
                    last_bp=-1;
                }
            }
            //add the end of the book as the break point
            if(sentBreakList.get(sentBreakList.size()-1)!=text.length()-1){
                // A run of breaks at the very end is never flushed inside the loop, because no
                // later character follows it; this entry covers it and also closes text that ends
                // without a break. "Hi." gets [-1, 2] from this step alone.
                sentBreakList.add(text.length()-1);
            }
        }
    }

    public SentenceInfo getCurrentSentence() {
        // Steps back one so that getNextSentence re-reads the same sentence; when that succeeds,
        // sentenceId ends where it started.
        sentenceId -= 1;
        return getNextSentence();
    }

    public SentenceInfo getNextSentence() {
        // sentenceId is advanced before the bounds check and stays advanced on a null result, so a
        // following getPrevSentence returns the last sentence again.
        sentenceId += 1;
        // Both sentBreakList[sentenceId] and sentBreakList[sentenceId + 1] must exist; with [-1,
        // 2, 6] that allows sentenceId 0 and 1 only.
        if(sentBreakList!=null && (sentenceId+1)<=(sentBreakList.size()-1)) {
            // The end index is exclusive, so the break character at sentBreakList[k+1] belongs to
            // no sentence. For "Hi. Yo." sentence 0 is "Hi" and sentence 1 is " Yo".
            String s = bookContentTxt.substring(sentBreakList.get(sentenceId) + 1, sentBreakList.get(sentenceId + 1));

            // The two offsets passed along are the sentence's start and exclusive end in
            // bookContentTxt.
            return new SentenceInfo(s,sentBreakList.get(sentenceId) + 1,sentBreakList.get(sentenceId + 1));
        }
        else
        {
            return null;
        }
    }

    public SentenceInfo getPrevSentence() {
        sentenceId -= 1;
        // Going back from sentence 0 pins sentenceId at 0 and returns null instead of reading
        // before the text.
        if (sentenceId<0)
        {
            sentenceId=0;
            return null;
        }
        // There is no upper check here, so sentenceId may be at most one past the last valid
        // index, which is where getNextSentence leaves it. This method also needs sentBreakList
        // from a successful openBook.
        String s = bookContentTxt.substring(sentBreakList.get(sentenceId) + 1, sentBreakList.get(sentenceId + 1));

        return new SentenceInfo(s,sentBreakList.get(sentenceId) + 1,sentBreakList.get(sentenceId + 1));

    }

    public int getSentenceId() {
        return sentenceId;
    }

    public SentenceInfo changeSentence(int pos)
    //try to find the position of the input pos in sentence list
    {
        int positionInSentBreakList = -1;
        // Finds k with break[k] <= pos < break[k+1] by linear scan. A pos below -1, or one at or
        // past the last boundary, returns null and leaves sentenceId unchanged.
        for (int k = 0; k < (sentBreakList.size()-1); k++) {
            // A pos equal to a boundary maps to the sentence after it. With [-1, 2, 6], pos 2 (the
            // '.') gives k = 1, and pos 4 also gives k = 1.
            if ((pos >= sentBreakList.get(k)) && (pos < sentBreakList.get(k + 1))) {
                positionInSentBreakList = k;
                break;
            }
        }
        if (positionInSentBreakList==-1)
        {
            return null;
        }
        sentenceId = positionInSentBreakList;
        String s = bookContentTxt.substring(sentBreakList.get(positionInSentBreakList) + 1, sentBreakList.get(sentenceId + 1));

        return new SentenceInfo(s,sentBreakList.get(sentenceId) + 1,sentBreakList.get(sentenceId + 1));
    }

    public SentenceInfo setSentenceId(int i) {
        //clamp the sentence id to the valid range
        if (i>(sentBreakList.size()-1-1))
        {
            i=sentBreakList.size()-2;
        }
        if (i<0) {
            i=0;
        }
        sentenceId = i;
        String s = bookContentTxt.substring(sentBreakList.get(sentenceId) + 1, sentBreakList.get(sentenceId + 1));


        return new SentenceInfo(s,sentBreakList.get(sentenceId) + 1,sentBreakList.get(sentenceId + 1));
    }

    void DeleteRecursive(File fileOrDirectory) {
        // Children are removed first because File.delete does not remove a directory that still
        // has contents.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Flattens the table-of-contents tree depth first, parents before children, indenting each
     * title with one tab per level: a part holding one chapter yields "Part" then "\tChapter". A
     * null list ends that branch.
     */
    private void readTableOfContents(List<TOCReference> tocReferences, int depth) {
        if (tocReferences == null) {
            return;
        }
        for (TOCReference tocReference : tocReferences) {
            StringBuilder tocString = new StringBuilder();
            for (int i = 0; i < depth; i++) {
                tocString.append("\t");
            }
            tocString.append(tocReference.getTitle());
            tocChapterResourceIDListTitle.add(tocString.toString());
            tocChapterResourceIDList.add(tocReference.getResourceId());
            // 0 is a placeholder; openBook overwrites it with the chapter's text offset when the
            // resource appears in the spine.
            tocChapterResourceIDListStringPos.add(0);
            readTableOfContents(tocReference.getChildren(), depth + 1);
        }
    }

    /**
     * Creates each directory along a '/'-separated path one level at a time and leaves out the
     * last segment as the file name. It returns the deepest folder; a path without '/' creates
     * nothing and returns null.
     */
    private File getChildrenFolder(String absoluteFileName) {
        File CurrentFolder = null;
        List<String> items = new ArrayList<String>(Arrays.asList(absoluteFileName.split("/")));

        for (int i = 0; i < items.size() - 1; i++) {
            CurrentFolder = new File(CurrentFolder, items.get(i));
            if (!CurrentFolder.exists()) CurrentFolder.mkdir();
        }
        return CurrentFolder;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The added separator stops
     * base "/a/b" from matching a sibling such as "/a/bc".
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    private void writeResources(Book book, String resourceWriteDirectory) {
        // Loading Resources from the Book
        try {
            // Returns all resources of the book
            Collection<Resource> resourceIds = book.getResources().getAll();
            // Only JPG, PNG, GIF and CSS resources are written, each at its href below the given
            // folder; an href that resolves outside the folder is skipped.
            for (Resource resource : resourceIds) {
                if (resource.getMediaType() == MediatypeService.JPG
                        || resource.getMediaType() == MediatypeService.PNG
                        || resource.getMediaType() == MediatypeService.GIF
                        || resource.getMediaType() == MediatypeService.CSS) {
                    File fl = new File(resourceWriteDirectory + File.separator + resource.getHref());
                    if (!isInsideFolder(new File(resourceWriteDirectory), fl)) {
                        continue;
                    }
                    getChildrenFolder(resourceWriteDirectory + File.separator + resource.getHref());
                    // createNewFile does nothing if the file exists, and FileOutputStream then
                    // overwrites it.
                    fl.createNewFile();
                    FileOutputStream fOut = new FileOutputStream(fl);
                    // write the resource's data
                    fOut.write(resource.getData());
                    fOut.close();
                }
            }
        } catch (IOException e) {
            // The try wraps the whole loop, so the first IOException stops every later resource
            // from being written.
            e.getMessage();
        }
    }

    /**
     * Extracts each entry below location after removing every occurrence of deleteStringInFileName
     * from its name, so entry "OEBPS/a.html" with "OEBPS/" removed lands at location + "a.html".
     */
    public static void unzip(String zipFile,
                             String location, String deleteStringInFileName) throws IOException {
        FileInputStream fileInputStream = null;
        BufferedInputStream inputBuffer = null;
        ZipInputStream zipInputStream=null;
        try {
            int size;
            byte[] buffer = new byte[BUFFER_SIZE];
            if (!location.endsWith("/")) {
                // The trailing slash lets entry names be appended directly to form paths.
                location += "/";
            }
            File f = new File(location);
            if (!f.isDirectory()) {
                f.mkdirs();
            }
            fileInputStream = new FileInputStream(zipFile);
            inputBuffer = new BufferedInputStream(fileInputStream, BUFFER_SIZE);
            zipInputStream = new ZipInputStream(inputBuffer);
            ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {


                String path = location + zipEntry.getName().replace(deleteStringInFileName, "");
                File unzipFile = new File(path);
                // Entries whose path resolves outside location are skipped.
                if (!isInsideFolder(f, unzipFile))
                    continue;
                // A file already on disk is kept, not overwritten; an existing directory is still
                // processed.
                if (unzipFile.exists() && !unzipFile.isDirectory())
                    continue;
                if (zipEntry.isDirectory()) {
                    if (!unzipFile.isDirectory()) {
                        unzipFile.mkdirs();
                    }
                } else {
                    // check for and create parent directories if they don't exist
                    File parentDir = unzipFile.getParentFile();
                    if (null != parentDir) {
                        if (!parentDir.isDirectory()) {
                            parentDir.mkdirs();
                        }
                    }

                    // unzip the file
                    FileOutputStream out = new FileOutputStream(unzipFile, false);
                    BufferedOutputStream fout = new BufferedOutputStream(out, BUFFER_SIZE);
                    try {
                        // Copies the entry in chunks of up to BUFFER_SIZE bytes until read returns
                        // -1 at the end of the entry.
                        while ((size = zipInputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                            fout.write(buffer, 0, size);
                        }

                        zipInputStream.closeEntry();
                    } finally {
                        // The output file is closed even when the copy fails.
                        fout.flush();
                        fout.close();
                        out.close();
                    }
                }
            }
            zipInputStream.close();
            fileInputStream.close();
            inputBuffer.close();

        } catch (Exception e) {
            // close the archive streams if the extraction failed midway
            if (zipInputStream != null) {
                // Failures are not rethrown, so the caller gets a normal return after a partial
                // extraction, and files already written stay on disk.
                try {
                    zipInputStream.close();
                    fileInputStream.close();
                    inputBuffer.close();
                } catch (Exception ignored) {
                }
            }
        } finally {

            System.gc();
        }
    }

    public boolean openBook(String filename) {
        // bookPath is stored before any check, so it keeps the new name even when opening fails.
        bookPath = filename;
        if (bookPath == null || bookPath.isEmpty()) return false;
        File file1 = new File(bookPath);
        if (!file1.exists()) return false;

        // The per-book lists are cleared for every format, and only the EPUB branch refills them,
        // so PDF and text books end up with no chapters or images.
        epubImgList.clear();
        tocChapterResourceIDListStringPos.clear();
        tocChapterResourceIDList.clear();
        tocChapterResourceIDListTitle.clear();
        // The extension is the text after the last '.', compared without case. A path with no '.'
        // yields the whole path and goes to the plain-text branch.
        String ext = bookPath.substring(bookPath.lastIndexOf(".") + 1);

        if (ext.equalsIgnoreCase("epub")) {
            FileInputStream fis = null;
            ContextWrapper cw = new ContextWrapper(mContext);
            // The app-private folder is emptied so resources from a previous book do not mix in,
            // and its path is kept for writeResources.
            DeleteRecursive(cw.getDir(epubFilePath, mContext.MODE_PRIVATE));//clear ebook temp file
            File directory = cw.getDir(epubFilePath, mContext.MODE_PRIVATE);
            appTempFilePath = directory.getPath();
            DeleteRecursive(directory);
            String allXmlData = "";
            try {
                fis = new FileInputStream(new File(bookPath));

                // Create Book from  file
                EpubReader epubReader = new EpubReader();
                book = epubReader.readEpub(fis);
                writeResources(book, appTempFilePath);

                readTableOfContents(book.getTableOfContents().getTocReferences(), 0);


                // Walks the spine in reading order and appends each chapter's plain text to
                // allXmlData, so offsets into it become offsets into the book text.
                mSpine=book.getSpine();
                //load text content of chapters of the epub to allXmlData
                //and get the start position of the epub chapters in allXmlData
                for (int i = 0; i < mSpine.size(); i++) {
                    String resourceId = book.getSpine().getSpineReferences().get(i).getResourceId();

                    // indexOf finds only the first table-of-contents entry for a resource, so a
                    // second entry that points at the same resource keeps offset 0.
                    int tocIndex = tocChapterResourceIDList.indexOf(resourceId);
                    if (tocIndex >= 0) {

                        // The offset is the length of the text collected so far, which is where
                        // this chapter's text will start.
                        tocChapterResourceIDListStringPos.set(tocIndex, allXmlData.length());

                    }

                    // Only XHTML spine items add text; other items still get their
                    // table-of-contents offset but contribute nothing.
                    if (book.getResources().getById(resourceId).getMediaType().equals(MediatypeService.XHTML)) {
                        //get content of chapters
                        String data = new String(book.getResources().getById(resourceId)
                                .getData());
                        String chapterHref = book.getResources().getById(resourceId).getHref();
                        // Each img tag becomes a plain "---img=src---" marker, so its source
                        // survives the HTML-to-text conversion below.
                        data = data.replaceAll("<img.+?src=\"(.+?)\".+?>(</img>)?", "---img=$1---");
                        // Script, style and title blocks are dropped whole so their contents do
                        // not enter the book text.
                        data = data.replaceAll("<(script|SCRIPT)[^+]*?>[^>]*?<(/script|/SCRIPT)>", "");
                        data = data.replaceAll("<(style|STYLE)[^+]*?>[^>]*?<(/style|/STYLE)>", "");
                        data = data.replaceAll("<(title|TITLE)[^+]*?>[^>]*?<(/title|/TITLE)>", "");
                        data = Html.fromHtml(data).toString();

                        //get the list of img in the epub chapter
                        Pattern p = Pattern.compile("---img=(.+?)---");
                        // The matcher keeps scanning the text as it was before the replacements
                        // below, so m.start() is an offset in that text, not in the shrinking
                        // data.
                        Matcher m = p.matcher(data);

                        int tempstrlen = 0;
                        while (m.find()) {
                            // Strips the 7-character "---img=" prefix and the 3-character "---"
                            // suffix: "---img=a.png---" yields "a.png".
                            String imgSrc = m.group().substring(7, m.group().length() - 3);
                            //resolve the img path relative to the chapter's folder
                            File chapterFile = new File(chapterHref);
                            if (chapterFile.getParent() != null) {
                                // The image path is taken relative to the chapter's folder and
                                // made canonical, which resolves ".." and makes the path absolute
                                // against the working directory. Chapter "text/c1.xhtml" with
                                // "../img/a.png" gives a path ending in "img/a.png".
                                imgSrc = new File(new File(chapterFile.getParent()), imgSrc)
                                        .getCanonicalPath();
                            }
                            //replace img text by space in data
                            data = data.replace(m.group(), " ");

                            // tempstrlen is the total shrink from earlier markers, each losing its
                            // length minus one. In "ab---img=x---cd---img=y---" the 11-character
                            // markers sit at 2 and 15, so the images land at 2 and 15 - 10 = 5 in
                            // "ab cd ".
                            epubImgList.put(allXmlData.length() + m.start() - tempstrlen, imgSrc);//record the location
                            tempstrlen = tempstrlen + m.group().length() - 1;//length could not be safely changed due to replace
                        }

                        // The chapter's text is appended only after its images are recorded, so
                        // allXmlData.length() above still gives the chapter's start.
                        allXmlData += data;
                    }


                }
            } catch (IOException e) {
                e.getMessage();
                // An IOException fails the open and may leave the chapter and image lists partly
                // filled.
                return false;
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            bookContentTxt = allXmlData;
        } else if (ext.equalsIgnoreCase("pdf")) {
            File pdffile = new File(bookPath);
            long pdffilelen = pdffile.length();
            String pdfFilePathName = bookPath.substring(bookPath.lastIndexOf("/"));
            // The cache name joins the PDF's name with its size in bytes. "/books/a.pdf" of 1234
            // bytes is cached as PDF_TXT_FILENAME + "/a.pdf1234", so a file with a different size
            // is extracted again.
            String cachedTxtFilename = PDF_TXT_FILENAME + pdfFilePathName + pdffilelen;
            File cachedTxtFile = new File(cachedTxtFilename);
            if (!cachedTxtFile.exists()) {

                bookContentTxt = getPdfText(bookPath, 0, -1);//convert pdf to txt
                // a failed extraction opens nothing and leaves no cache behind
                if (bookContentTxt == null) return false;

                try {
                    // A failed cache write is only logged; the extracted text is still used.
                    cachedTxtFile.createNewFile();
                    FileWriter fstream = new FileWriter(cachedTxtFile);
                    BufferedWriter out = new BufferedWriter(fstream);
                    out.write(bookContentTxt);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                StringBuilder text = new StringBuilder();
                try {
                    BufferedReader br = new BufferedReader(new FileReader(cachedTxtFile));
                    String line;
                    while ((line = br.readLine()) != null) {
                        // readLine drops line terminators, so each line is re-ended with '\n' and
                        // the text always ends in a newline.
                        text.append(line);
                        text.append('\n');
                    }
                    br.close();
                } catch (IOException e) {
                    return false;
                }
                bookContentTxt = new String(text);

            }
        } else {


            StringBuilder text = new StringBuilder();
            File file = new File(bookPath);
            try {
                BufferedReader br;

                    FileInputStream fisTargetFile = new FileInputStream(bookPath);

                    String encoding;
                    // The detector is fed up to 4096 bytes at a time until it reports done or the
                    // file ends; a null charset means it reached no answer.
                    UniversalDetector detector = new UniversalDetector(null);

                    byte[] buf = new byte[4096];

                    int nread;
                    while ((nread = fisTargetFile.read(buf)) > 0 && !detector.isDone()) {
                        detector.handleData(buf, 0, nread);
                    }
                    detector.dataEnd();

                    encoding = detector.getDetectedCharset();
                    detector.reset();

                    fisTargetFile.close();


                    //if text is not utf-8 encoding, the chinese characters will be messy code
                    if ((encoding==null)||(encoding.equalsIgnoreCase("UTF-8"))) {
                        // With no detected charset, or with UTF-8, FileReader decodes using the
                        // platform default charset.
                        br = new BufferedReader(new FileReader(file));
                    } else {
                        //convert to utf-8 encoding str from other encoding such as GBK
                        FileInputStream fis = new FileInputStream(file);
                        // Any other detected charset is passed by name to InputStreamReader.
                        br = new BufferedReader(new InputStreamReader(fis, encoding));
                    }
                    String line;
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                        // As in the PDF cache branch, both CRLF and lone CR line ends come out as
                        // '\n'.
                        text.append('\n');
                    }
                    br.close();

            } catch (IOException e) {
                return false;
            }
            bookContentTxt = new String(text);

        }
        bookCharNum=bookContentTxt.length();

        // Only texts of two or more characters are cleaned and saved; a one-character text goes
        // straight to the sentence marks.
        if (!bookContentTxt.isEmpty()&&bookContentTxt.length()>1) {


            // A leading U+FEFF byte-order mark is dropped so it does not become part of the first
            // sentence.
            if (bookContentTxt.charAt(0)=='\uFEFF') {
                bookContentTxt=bookContentTxt.substring(1);
            }

            // Windows line ends become '\n' first, then any remaining '\r' is removed, so
            // "a\r\nb\rc" becomes "a\nbc".
            bookContentTxt = bookContentTxt.replaceAll("\r\n","\n");
            bookContentTxt = bookContentTxt.replaceAll("\r","");
            try {
                // Writes the cleaned text to the app-private file ebookspeakertmp.txt. If that
                // fails, the open fails without changing openedBook.
                FileOutputStream fos = mContext.openFileOutput("ebookspeakertmp.txt", Context.MODE_PRIVATE);
                OutputStreamWriter out = new OutputStreamWriter(fos);
                out.write(bookContentTxt);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }
        // check the length of ebook content
        // return failure if length of the book is zero
        if (bookContentTxt.length()==0){

            // openedBook is set to false only here; every other failed open leaves it as it was.
            openedBook = false;
            return false;
        }

        // Boundaries are built from the cleaned text, so sentence offsets match bookContentTxt as
        // it now stands.
        updateSentenceMark();

        openedBook = true;
        return true;
    }

    //return the title of book chapters
    public ArrayList<String> getBookChapterTitle() {

        // Returns the live list, which the next openBook clears and refills.
        return tocChapterResourceIDListTitle;
    }

    //return the chapter pos in the string content, matching the chapter of title
    public ArrayList<Integer> getBookChapterPos() {

        // Returns the live list, which openBook also clears; entries line up by index with
        // getBookChapterTitle().
        return tocChapterResourceIDListStringPos;
    }

    //return the position of img
    public HashMap<Integer, String> getBookImgList() {
        return epubImgList;
    }

    public int getBookLength() {
        // Returns the length after cleaning, unlike bookCharNum, and 0 before any text is loaded.
        if (bookContentTxt != null)
            return bookContentTxt.length();
        else
            return 0;
    }
}
