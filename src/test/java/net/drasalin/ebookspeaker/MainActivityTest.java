/*
 * Drives MainActivity and the EbookSpeakerService it starts through Robolectric, checking what
 * ends up in mEditText and which part of it is highlighted. Each test builds the activity with
 * start, optionally answers the open-book dialog with open, and then acts through menu item ids,
 * touches or injected activity results. Books.idle(service) is called after every step so queued
 * work settles before the assertions. The service field holds whichever service the latest start
 * caught, so a second start in the same test can still reach it.
 */
package net.drasalin.ebookspeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Layout;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * NATIVE graphics mode gives real text measurement, which tapMovesToTappedSentence needs to turn a
 * character offset into screen coordinates.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * The sentence indexes used below follow from this text: 0 is "Chapter 1", 1 is " The cat sat"
     * and 2 is " The dog ran far away.".
     */
    static final String BOOK = "Chapter 1. The cat sat. The dog ran far away.\nThe end.\n";
    MainActivity activity;
    EbookSpeakerService service;

    /** Starts the app as Android does, with a VIEW intent when path is given, and the service it asks for. */
    void start(String path, Bundle extras) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (path != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(new File(path)));
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // This is null when the activity started no service, and service then keeps its earlier
        // value, which restartFromNotificationShowsServiceBookWithoutNewStart relies on.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started != null) {
            service = Books.startService(started);
        }
        Books.idle(service);
    }

    void open(String path, int button) throws Exception {
        start(path, null);
        // The VIEW intent raises a confirm dialog: BUTTON_POSITIVE loads the book and
        // BUTTON_NEGATIVE falls back to the help text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Books.idle(service);
    }

    String highlighted() {
        Editable text = activity.mEditText.getText();
        // Takes the first BackgroundColorSpan. With no highlight the array is empty and indexing
        // it throws, which fails the test.
        BackgroundColorSpan span = text.getSpans(0, text.length(), BackgroundColorSpan.class)[0];
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }

    void menu(int id) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        Books.idle(service);
    }

    @Test
    public void startWithoutBookShowsHelpGuide() throws Exception {
        start(null, null);
        assertEquals(activity.getString(R.string.help_guide), activity.mEditText.getText().toString());
        assertNotNull(service);
    }

    @Test
    public void confirmShowsBookCancelShowsHelpMissingFileFails() throws Exception {
        open(Books.txt("b.txt", BOOK).getPath(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(BOOK, activity.mEditText.getText().toString());
        assertEquals("Chapter 1", highlighted());

        open(Books.txt("c.txt", BOOK).getPath(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.help_guide), activity.mEditText.getText().toString());

        // A path that does not exist is confirmed, so a toast reports the failure and the help
        // guide stays.
        open("/sdcard/missing.txt", DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to open the book"));
        assertEquals(activity.getString(R.string.help_guide), activity.mEditText.getText().toString());
    }

    @Test
    public void playMovesHighlightAndStopStops() throws Exception {
        open(Books.txt("p.txt", BOOK).getPath(), DialogInterface.BUTTON_POSITIVE);
        // Item 1 starts playback without idling. This lets the loop below step the main looper one
        // task at a time and catch each move of the highlight.
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        List<String> seen = new ArrayList<>(Arrays.asList(highlighted()));
        // Stops at the first change, from "Chapter 1" to " The cat sat".
        while (seen.size() < 2) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (!seen.get(seen.size() - 1).equals(highlighted())) {
                seen.add(highlighted());
            }
        }
        assertEquals(Arrays.asList("Chapter 1", " The cat sat"), seen);
        // The same item 1 stops playback, and the highlight stays on the sentence it reached.
        menu(1);
        assertFalse(service.bContinueTtsPlay);
        assertEquals(" The cat sat", highlighted());
    }

    @Test
    public void tapMovesToTappedSentence() throws Exception {
        open(Books.txt("t.txt", BOOK).getPath(), DialogInterface.BUTTON_POSITIVE);
        Layout layout = activity.mEditText.getLayout();
        // offset is 28, the "d" of "dog" in sentence 2.
        int offset = BOOK.indexOf("dog");
        // Layout coordinates exclude the view's padding, so it is added here; the extra pixel
        // keeps the point inside the glyph rather than on its edge.
        float x = layout.getPrimaryHorizontal(offset) + activity.mEditText.getTotalPaddingLeft() + 1;
        float y = layout.getLineTop(layout.getLineForOffset(offset)) + activity.mEditText.getTotalPaddingTop() + 1;
        // A DOWN followed by an UP at the same point makes a tap.
        activity.mEditText.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.mEditText.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        Books.idle(service);
        assertEquals(" The dog ran far away.", highlighted());
    }

    @Test
    public void epubChapterPickAndImage() throws Exception {
        open(Books.epub("e.epub").getPath(), DialogInterface.BUTTON_POSITIVE);
        // The EPUB's image must have been extracted under the app's private directory named by
        // BookHelper.epubFilePath.
        File image = new File(activity.getDir(BookHelper.epubFilePath, Activity.MODE_PRIVATE), "images/pic(1).png");
        assertTrue(image.exists());
        // Keys of getBookImgList are text offsets, and the first one must carry exactly one
        // ImageSpan.
        int imagePos = service.bookHelper.getBookImgList().keySet().iterator().next();
        Editable text = activity.mEditText.getText();
        assertEquals(1, text.getSpans(imagePos, imagePos + 1, ImageSpan.class).length);

        menu(4);
        AlertDialog chapters = ShadowAlertDialog.getLatestAlertDialog();
        // Item indexes are zero-based, so 1 picks the second chapter.
        shadowOf(chapters).clickOnItem(1);
        Books.idle(service);
        assertTrue(highlighted().startsWith("Second part begins."));
    }

    @Test
    public void bookmarkPickReopensItsBookAtItsSentence() throws Exception {
        String first = Books.txt("first.txt", BOOK).getPath();
        open(first, DialogInterface.BUTTON_POSITIVE);
        // Sentence 2 is " The dog ran far away.", and item 2 is pressed while there.
        service.bookHelper.setSentenceId(2);
        menu(2);
        // Opening another book means the bookmark result below has to switch books, not just move
        // within one.
        open(Books.txt("other.txt", "Another book.\n").getPath(), DialogInterface.BUTTON_POSITIVE);

        menu(3);
        Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BookmarkList.class.getName(), list.getComponent().getClassName());
        // Delivers the result BookmarkList returns for the first book's bookmark; bookpos is
        // passed as a string.
        shadowOf(activity).receiveResult(list, Activity.RESULT_OK,
                new Intent().putExtra("bookpath", first).putExtra("bookpos", "2"));
        Books.idle(service);
        assertEquals(BOOK, activity.mEditText.getText().toString());
        assertEquals(" The dog ran far away.", highlighted());
    }

    @Test
    public void speedSettingReachesTtsRate() throws Exception {
        start(null, null);
        menu(5);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The preference is written before the settings screen returns, and the result is
        // RESULT_CANCELED with no data, so the new rate can only come from stored preferences.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("ttsSpeedPref", 150).commit();
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Books.idle(service);
        // The shadow keeps the last speech parameters in its private field mParams, read here by
        // reflection; "rate" must equal the stored 150.
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(150, params.getInt("rate"));
    }

    @Test
    public void restartFromNotificationShowsServiceBookWithoutNewStart() throws Exception {
        open(Books.txt("r.txt", BOOK).getPath(), DialogInterface.BUTTON_POSITIVE);
        // Sentence 1, " The cat sat", is saved through saveLastSpeakingforAct before the restart.
        service.bookHelper.setSentenceId(1);
        service.saveLastSpeakingforAct();
        Bundle extras = new Bundle();
        // restartByServ marks a start that must show the running service's book instead of
        // starting the service again.
        extras.putBoolean("restartByServ", true);
        start(null, extras);
        // No new start is recorded, so service still points at the one caught by open.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(BOOK, activity.mEditText.getText().toString());
        assertEquals(" The cat sat", highlighted());
    }
}
