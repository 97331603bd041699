package net.drasalin.ebookspeaker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Books written for the tests, and the host's part in starting the app's service. */
class Books {

    static File file(String name, byte[] data) throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    static File txt(String name, String text) throws IOException {
        return file(name, text.getBytes(StandardCharsets.UTF_8));
    }

    /** An EPUB whose chapters "One" and "Two" stand beside the OPF; chapter One shows a PNG whose name has regex characters. */
    static File epub(String name) throws IOException {
        String chapter = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head><body><p>%s</p></body></html>";
        String[][] entries = {
                {"mimetype", "application/epub+zip"},
                {"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
                {"OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>T</dc:title><dc:identifier id=\"id\">b1</dc:identifier></metadata><manifest>"
                        + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/><item id=\"c1\" href=\"one.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"c2\" href=\"two.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"p\" href=\"images/pic(1).png\" media-type=\"image/png\"/>"
                        + "</manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>"},
                {"OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>T</text></docTitle><navMap>"
                        + "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>One</text></navLabel><content src=\"one.xhtml\"/></navPoint>"
                        + "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Two</text></navLabel><content src=\"two.xhtml\"/></navPoint></navMap></ncx>"},
                {"OEBPS/one.xhtml", String.format(chapter, "First words. More here.</p><img src=\"images/pic(1).png\" alt=\"pic\"/><p>After it.")},
                {"OEBPS/two.xhtml", String.format(chapter, "Second part begins.")},
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String[] e : entries) {
                zip.putNextEntry(new ZipEntry(e[0]));
                zip.write(e[1].getBytes(StandardCharsets.UTF_8));
            }
            zip.putNextEntry(new ZipEntry("OEBPS/images/pic(1).png"));
            zip.write(Files.readAllBytes(Paths.get("src/main/res/drawable/menu_stop.png")));
        }
        return file(name, bytes.toByteArray());
    }

    /** Creates the service that the app asked for with startService, and does the TTS engine's init. */
    static EbookSpeakerService startService(Intent started) throws Exception {
        EbookSpeakerService service = Robolectric.buildService(EbookSpeakerService.class, started).create().get();
        service.onStartCommand(started, 0, 1);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return service;
    }

    /** Runs the main looper and waits for the service's book opening, until both are done. */
    static void idle(EbookSpeakerService service) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        if (service.openbookTaskFuture != null) {
            service.openbookTaskFuture.get();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
