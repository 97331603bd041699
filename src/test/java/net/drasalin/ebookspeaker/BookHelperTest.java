package net.drasalin.ebookspeaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookHelperTest {

    BookHelper helper = new BookHelper(RuntimeEnvironment.getApplication());

    @Test
    public void opensTextInUtf8AndInGbk() throws Exception {
        String text = "第一章 开始。\n他说：你好！\n";
        assertTrue(helper.openBook(Books.txt("utf8.txt", text).getPath()));
        assertEquals(text, helper.getBookString());
        assertTrue(helper.openBook(Books.file("gbk.txt", (text + text + text).getBytes(Charset.forName("GBK"))).getPath()));
        assertEquals(text + text + text, helper.getBookString());
    }

    @Test
    public void opensEpubWithChaptersInSpineOrder() throws Exception {
        assertTrue(helper.openBook(Books.epub("book.epub").getPath()));
        String text = helper.getBookString();
        assertEquals("One", helper.getBookChapterTitle().get(0));
        assertEquals("Two", helper.getBookChapterTitle().get(1));
        assertEquals(0, (int) helper.getBookChapterPos().get(0));
        assertEquals(text.indexOf("Second part"), (int) helper.getBookChapterPos().get(1));
        assertTrue(text.startsWith("First words. More here."));
        assertFalse(text.contains("---img="));
    }

    @Test
    public void opensPdf() throws Exception {
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "book.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 12);
                content.newLineAtOffset(50, 700);
                content.showText("Hello from a PDF book.");
                content.endText();
            }
            doc.save(pdf);
        }
        assertTrue(helper.openBook(pdf.getPath()));
        assertEquals("Hello from a PDF book.", helper.getBookString().trim());
    }

    @Test
    public void missingAndEmptyFilesFail() throws Exception {
        assertFalse(helper.openBook("/no/such/book.txt"));
        assertFalse(helper.openBook(Books.txt("empty.txt", "").getPath()));
        assertFalse(helper.openBook(Books.txt("broken.pdf", "not a pdf\n").getPath()));
        assertFalse(helper.openedBook);
    }

    @Test
    public void stepsThroughSentences() throws Exception {
        helper.openBook(Books.txt("s.txt", "Hi. Yo! Ok\n").getPath());
        assertNull(helper.getPrevSentence());
        assertEquals("Hi", helper.getCurrentSentence().Sentence);
        SentenceInfo next = helper.getNextSentence();
        assertArrayEquals(new Object[]{" Yo", 3, 6}, new Object[]{next.Sentence, next.S, next.E});
        assertEquals(" Ok", helper.changeSentence(8).Sentence);
        assertEquals(2, helper.getSentenceId());
        assertNull(helper.getNextSentence());
        assertEquals(" Ok", helper.setSentenceId(99).Sentence);
        assertEquals("Hi", helper.setSentenceId(-5).Sentence);
    }
}
