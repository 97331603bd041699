package net.drasalin.ebookspeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EbookSpeakerServiceTest {

    static final String BOOK = "Chapter 1 begins. It was late! The end.\n";
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
    EbookSpeakerService service;
    String path;
    List<String> replies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        path = Books.txt("book.txt", BOOK).getPath();
        IntentFilter filter = new IntentFilter("com.ebookspeaker.highlightsentence");
        filter.addAction("com.ebookspeaker.speaktimeexpire");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction().endsWith("expire") ? "expire"
                        : BOOK.substring(intent.getIntExtra("S", 0), intent.getIntExtra("E", 0)));
            }
        }, filter);
    }

    /** Starts the service as MainActivity does, with the book to open or with none. */
    void start(String bookPath) throws Exception {
        Intent intent = new Intent(app, EbookSpeakerService.class);
        service = Books.startService(bookPath == null ? intent : intent.putExtra("bookPath", bookPath));
    }

    void send(Intent... intents) throws Exception {
        for (Intent intent : intents) {
            app.sendBroadcast(intent);
        }
        Books.idle(service);
    }

    void send(String... actions) throws Exception {
        Intent[] intents = new Intent[actions.length];
        for (int i = 0; i < actions.length; i++) {
            intents[i] = new Intent(actions[i]);
        }
        send(intents);
    }

    List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    @Test
    public void readsBookToItsEndSentenceBySentence() throws Exception {
        start(path);
        send("com.ebookspeaker.startspeak");
        assertEquals(Arrays.asList("Chapter 1 begins", " It was late", " The end."), spoken());
        assertEquals(Arrays.asList("Chapter 1 begins", " It was late", " The end."), replies);
        assertEquals(path, settings.getString("lastspeakingbook", null));
        assertEquals(BOOK.indexOf(" The end."), settings.getInt("lastspeakingsentenceS", -1));
        assertEquals(3, settings.getInt(path, -1));
    }

    /** Turns on online TTS and gives each sentence's clip a length of one second. */
    List<DataSource> onlineTts() throws Exception {
        settings.edit().putBoolean("UseOnlineTts", true).commit();
        List<DataSource> urls = new ArrayList<>();
        for (String sentence : new String[]{"Chapter 1 begins", "It was late", "The end."}) {
            urls.add(DataSource.toDataSource("http://translate.google.com/translate_tts?ie=UTF-8&tl=en&q="
                    + URLEncoder.encode(sentence, "utf-8") + "&client=tw-ob"));
            ShadowMediaPlayer.addMediaInfo(urls.get(urls.size() - 1), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        return urls;
    }

    @Test
    public void onlineTtsPlaysMp3AndAdvancesOnCompletion() throws Exception {
        List<DataSource> urls = onlineTts();
        start(path);
        send("com.ebookspeaker.startspeak");
        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        assertEquals(urls.get(0), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        Books.idle(service);
        assertEquals(urls.get(0), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(urls.get(1), shadowOf(player).getDataSource());
        assertTrue(spoken().isEmpty());
    }

    @Test
    public void stopSpeakStops() throws Exception {
        start(path);
        send("com.ebookspeaker.startspeak", "com.ebookspeaker.stopspeak");
        assertEquals(Arrays.asList("Chapter 1 begins", ""), spoken());
        assertFalse(settings.getBoolean("isSpeaking", true));
    }

    @Test
    public void notificationPlayReopensSavedBookAndTogglesAndGoesBack() throws Exception {
        settings.edit().putString("readingBook", path).putInt(path, 1).putString("ttsBackwardPref", "2").commit();
        start(null);
        send("PLAY", "PLAY");
        assertEquals(Arrays.asList(" It was late", ""), spoken());
        assertFalse(service.bContinueTtsPlay);
        send(new Intent("com.ebookspeaker.loadsentence").putExtra("sentId", 2));
        send("PREVNSENTENCE");
        assertEquals(0, service.bookHelper.getSentenceId());
    }

    @Test
    public void goingBackWhileReadingReadsOnFromThere() throws Exception {
        start(path);
        send(new Intent("com.ebookspeaker.loadsentence").putExtra("sentId", 2));
        app.sendBroadcast(new Intent("com.ebookspeaker.startspeak"));
        app.sendBroadcast(new Intent("PREVNSENTENCE"));
        Books.idle(service);
        assertEquals(Arrays.asList(" The end.", "", "Chapter 1 begins", " It was late", " The end."), spoken());
    }

    @Test
    public void secondStartCommandKeepsOneReceiverAndPlayer() throws Exception {
        onlineTts();
        start(path);
        app.sendBroadcast(new Intent("com.ebookspeaker.startspeak"));
        shadowOf(Looper.getMainLooper()).runOneTask();
        service.onStartCommand(new Intent(app, EbookSpeakerService.class), 0, 2);
        Books.idle(service);
        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        assertTrue(player.isPlaying());
        send("PLAY");
        assertFalse(service.bContinueTtsPlay);
        assertFalse(player.isPlaying());
    }

    @Test
    public void phoneCallPausesAndResumes() throws Exception {
        start(path);
        app.sendBroadcast(new Intent("com.ebookspeaker.startspeak"));
        shadowOf(Looper.getMainLooper()).runOneTask();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Books.idle(service);
        assertEquals(Arrays.asList("Chapter 1 begins", ""), spoken());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Books.idle(service);
        assertEquals(Arrays.asList("Chapter 1 begins", "", "Chapter 1 begins", " It was late", " The end."), spoken());
    }

    @Test
    public void headsetUnplugAndBluetoothDisconnectStop() throws Exception {
        start(path);
        send(new Intent("com.ebookspeaker.startspeak"), new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertEquals(Arrays.asList("Chapter 1 begins", ""), spoken());
        send("com.ebookspeaker.startspeak", "android.bluetooth.device.action.ACL_DISCONNECTED");
        assertEquals(Arrays.asList("Chapter 1 begins", "", "Chapter 1 begins", ""), spoken());
        assertFalse(service.bContinueTtsPlay);
    }

    @Test
    public void serviceRestartedWithNullIntentResumesReading() throws Exception {
        settings.edit().putString("readingBook", path).putInt(path, 2).putBoolean("isSpeaking", true).commit();
        service = Books.startService(null);
        Books.idle(service);
        assertEquals(Arrays.asList(" The end."), spoken());
    }

    @Test
    public void createBookmarkStoresCurrentSentence() throws Exception {
        start(path);
        send(new Intent("com.ebookspeaker.loadsentence").putExtra("sentId", 1));
        send("com.ebookspeaker.createbookmark");
        Cursor rows = new BookmarkDbAdapter(app).open().fetchAllBookmark();
        assertEquals(1, rows.getCount());
        assertEquals(path, rows.getString(1));
        assertEquals(1, rows.getInt(2));
        assertEquals(" It was late", rows.getString(4));
    }

    @Test
    public void freeVersionStaysLimited() throws Exception {
        start(path);
        service.interestingDate = new Date(System.currentTimeMillis() - 3600001);
        send("com.ebookspeaker.startspeak");
        assertEquals(Arrays.asList("Chapter 1 begins"), spoken());
        assertEquals(Arrays.asList("Chapter 1 begins", "expire"), replies);

        settings.edit().putString("readingBook", path).putInt("usedNotiNum", 200).putString("myByteArray", "[1, 2, 3, 4]")
                .putBoolean("isSpeaking", false).commit();
        start(null);
        send("com.ebookspeaker.reloadprem", "PLAY");
        assertFalse(service.mIsPremium);
        assertNull(service.bookHelper);
        assertTrue(spoken().isEmpty());
    }
}
