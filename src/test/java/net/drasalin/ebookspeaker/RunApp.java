/*
 * Runs the app once and prints what it shows, without asserting anything. It builds MainActivity,
 * starts the service the activity asked for, confirms the book named by the book system property
 * if one is given, and prints the start of the shown text. If a book opened, it presses Play and
 * steps the main looper, printing each highlighted sentence until nothing is queued.
 */
package net.drasalin.ebookspeaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.style.BackgroundColorSpan;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric, as the README says: mvn -q test -Dtest=RunApp [-Dbook=FILE].
 * With a book it confirms the VIEW intent, presses Play and prints each sentence as it is spoken.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The empty default means no VIEW intent, so the help text is printed and playback is
        // skipped.
        String book = System.getProperty("book", "");
        Intent intent = new Intent(app, MainActivity.class);
        if (!book.isEmpty()) {
            // getAbsoluteFile turns a relative path, as given on the command line, into a complete
            // file Uri.
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(new File(book).getAbsoluteFile()));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        EbookSpeakerService service = Books.startService(shadowOf(app).getNextStartedService());
        if (!book.isEmpty()) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Books.idle(service);
        Editable text = activity.mEditText.getText();
        String[] lines = text.toString().split("\n");
        // Prints at most the first 12 lines.
        for (int i = 0; i < Math.min(lines.length, 12); i++) {
            System.out.println(lines[i]);
        }
        if (!activity.bBookOpened) {
            return;
        }
        System.out.println("---- Play ----");
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        BackgroundColorSpan span = activity.mHighlight;
        // -1 matches no real span start, so the first highlighted sentence gets printed.
        int start = -1;
        // Runs until the looper has no queued task, which is when playback has nothing left to do.
        while (!looper.isIdle()) {
            looper.runOneTask();
            // A line is printed only when the highlight moves, so several tasks within one
            // sentence give a single line.
            if (text.getSpanStart(span) != start) {
                start = text.getSpanStart(span);
                System.out.println("speaking: " + text.subSequence(start, text.getSpanEnd(span)).toString().trim());
            }
        }
    }
}
