/*
 * Runs the reading loop as a foreground service. Broadcasts from the activity, the notification
 * buttons and phone or audio events steer a BookHelper that yields sentences, and each sentence is
 * spoken either by the system TextToSpeech engine or by streaming an online TTS clip into a
 * MediaPlayer. Every finished utterance ends in onDoneSpeaking, which waits the configured pause
 * and then speaks the next sentence, so continuous reading is a chain of completion callbacks
 * gated by bContinueTtsPlay. Sentence ranges go back to the activity as broadcasts. Reading
 * position, the open book and the speaking flag are kept in default SharedPreferences, so a
 * restarted service can resume. Books open on a single-thread executor, and a stored encrypted
 * value decides whether the play-count and one-hour limits apply.
 */
package net.drasalin.ebookspeaker;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves as its own TTS init listener, legacy utterance listener and MediaPlayer prepared
 * listener. onBind returns null, so all control arrives through start intents and broadcasts.
 */
@SuppressLint("NewApi")
public class EbookSpeakerService extends Service implements OnInitListener, OnUtteranceCompletedListener,OnPreparedListener {

	private static final String	TAG				= "eb";
	private static final int REQ_TTS_STATUS_CHECK = 0;
	/**
	 * True while continuous reading is wanted. Both speak methods check it before fetching a
	 * sentence, so clearing it ends the chain at the next completion. It is persisted as
	 * isSpeaking.
	 */
	boolean bContinueTtsPlay = false;
	/**
	 * True from handing text to an engine until its completion. stopSpeaking does nothing while
	 * this is false.
	 */
	boolean bTtsPlaying = false;
	BookHelper bookHelper;
	private TextToSpeech _tts = null;
	float ttsSpeedRate = 1.0f;
	int streamTtsChannel = AudioManager.STREAM_MUSIC;
	boolean bUpdateTtsConfig = false;
	boolean bUseSystemTTS = false;
	boolean bWaitforpageEndCharTxtPosUpdate = false;
	boolean bActivityAtBackground = false;
	int lastViewEndCharTxtPos = 0;
	/**
	 * Set before prepareAsync and cleared in onPrepared.
	 */
	boolean bWaitingMp3Play = false;
	String googleOnlineTtsLang = "en";
	Toast mMesageBox;
	int mp3FailCnt = 0;
	private static final int NOTIFICATION_ID = 1;
	Thread mOpenBookThread;
	String notiPlay = "PLAY", notiStop = "STOP",notiPreNSentence="PREVNSENTENCE";
	/**
	 * How many sentences the notification back button steps back. It is read from settings.
	 */
	int previousSentenceNum = 10;
	/**
	 * Milliseconds slept in onDoneSpeaking before the next sentence starts.
	 */
	long pauseTimeBetweenSpeak = 10;
	boolean readyToSpeak = true;
	private MediaPlayer player;
	String mp3String;//google tts string
	private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    /**
     * Records that a call interrupted active reading, so only reading that the call stopped is
     * resumed when the line goes idle.
     */
    boolean isPausedInCall =false;
    PowerManager.WakeLock wakeLock=null;
    /**
     * Result of loadData. When false, the notification play counter and the one-hour limit apply.
     */
    boolean mIsPremium =false;
    /**
     * Start of the free-use hour checked in onDoneSpeaking. It is reset on every start command.
     */
    Date interestingDate = new Date();
    /**
     * Starts true so the first successful TTS init checks the saved speaking state.
     * checkRestartServAndNeedSpeak clears it after that single check.
     */
    boolean bServRestarted = true;
    /**
     * One Intent is reused for the broadcasts to the activity, except OpenBook's own, so extras
     * from earlier sends are still attached to later ones.
     */
    Intent BcToActIntent;
    Intent ServToActIntent;
	/**
	 * Runs on every start. It registers the receiver and creates the engine only once, replaces
	 * the phone listener, configures the player, refreshes settings and the notification, opens a
	 * book named in the intent, and restarts the free-use hour. START_REDELIVER_INTENT makes the
	 * system resend the last intent after the process is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		IntentFilter myFilter = new IntentFilter("com.ebookspeaker.bcToServ");
		myFilter.addAction("com.ebookspeaker.openbook");
		myFilter.addAction("com.ebookspeaker.findsentence");
		myFilter.addAction("com.ebookspeaker.startspeak");
		myFilter.addAction("com.ebookspeaker.stopspeak");	
		myFilter.addAction("com.ebookspeaker.openbookcancel");
		myFilter.addAction("com.ebookspeaker.createbookmark");
		myFilter.addAction("com.ebookspeaker.loadsentence");
		myFilter.addAction("com.ebookspeaker.updatetts");	
		myFilter.addAction("com.ebookspeaker.reloadprem");
		myFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
		myFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
		myFilter.addAction(notiPlay);
		myFilter.addAction(notiStop);
		myFilter.addAction(notiPreNSentence);
		myFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		// Registered on the first start command only, while _tts is still null: a second
		// registration would deliver every command twice.
		if (_tts == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				// only this app and the system may deliver these commands
				registerReceiver(broadcastReceiver, myFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(broadcastReceiver, myFilter);
			}
		}

		// The channel must exist before showNotification posts to CHANNEL_ID on API 26 and later.
		createNotificationChannel();
		getUserSettings();
		
		// Engine setup is asynchronous. onInit runs later and may then resume reading.
		if (_tts == null)
			_tts = new TextToSpeech(this, this);		
		
		// Get the telephony manager
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only the newest listener stays registered, until onDestroy.
        if (phoneStateListener != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        //Create a new PhoneStateListener
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // OFFHOOK falls through to RINGING, so both stop speech after noting whether
                // reading was on.
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        // 通话中
                    case TelephonyManager.CALL_STATE_RINGING:
                        // 来电
                        if (bContinueTtsPlay){
                        	isPausedInCall = true;
                        }
                        // stopSpeaking clears bContinueTtsPlay when audio is playing, which is why
                        // the flag was copied into isPausedInCall first.
                        stopSpeaking();
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        // 空闲
                        if (isPausedInCall){
                        	isPausedInCall = false;
                        	// The flag is set again before speaking, because
                        	// speakBookCurrentSentence does nothing while it is false.
                        	bContinueTtsPlay = true;
                        	speakBookCurrentSentence();
                         }
                        break;
                }
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		// One player per service instance, so a clip still playing or preparing keeps its player.
		if (player == null)
			player = new MediaPlayer();
		player.setAudioStreamType(streamTtsChannel); // sys voice is AudioManager.STREAM_MUSIC		

		player.setOnPreparedListener(this);
		player.setOnErrorListener(new OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mMesageBox.setText("Failed to use online TTS. Network Error?");
				mMesageBox.show();	
				// Retries the same text while continuous play is on. Returning true then keeps
				// MediaPlayer from calling the completion listener, which would move on.
				if (bContinueTtsPlay){
					playMp3(mp3String);
					return true;
				}
				return false;
			}
		});
		
		// The clip text is passed as the utterance id, and the playing flag is cleared before the
		// chain moves on.
		player.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mp3FailCnt = 0;				
				bTtsPlaying = false;
				onDoneSpeaking(mp3String);
			}
		});

		// One Toast is reused through setText for every message.
		mMesageBox = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		// A fresh shared Intent is made on each start command, which drops extras from earlier
		// sends.
		BcToActIntent = new Intent("com.ebookspeaker.bcToAct");
		
		showNotification(getString(R.string.app_name));
		
		// The book opens synchronously here. A missing sentId of -1 makes OpenBook resume from the
		// saved progress.
		if (intent!=null){
			if (intent.hasExtra("bookPath") == true){
				String openFileName = intent.getStringExtra("bookPath");
				int sentId = intent.getIntExtra("sentId", -1);
				OpenBook(openFileName, sentId);
			}
		}		
		
		// A null intent comes only from a system restart, so the service records this and later
		// resumes speaking if it was saved as on.
		if (intent==null){
			bServRestarted = true;
			showNotification("Restarted by phone.");	
		}
		
		// Premium status is reloaded and the free-use clock restarts on every start command.
		mIsPremium = loadData();
		interestingDate = new Date();
		return Service.START_REDELIVER_INTENT;
	}

	/**
	 * Opens fileName into a new BookHelper and broadcasts openbookdone. The broadcast carries the
	 * result, the chapter titles and positions, the image map and, on success, the range of the
	 * sentence to show. A negative sentId means resume from the progress saved for that path. A
	 * null name returns false without any broadcast.
	 */
	private boolean OpenBook(String fileName, int sentId) {
		if (fileName == null){
			return false;
		}

		showNotification("loading book");
		// This can run on the executor while other threads use the fields, so the book opens in
		// a local that is published when done, and it is announced with an intent of its own.
		BookHelper bookHelper = new BookHelper(this);
		Intent BcToActIntent = new Intent("com.ebookspeaker.bcToAct");
		boolean bOpenResult = bookHelper.openBook(fileName);
		// The helper is published even when opening fails, so later checks see it with openedBook
		// false.
		this.bookHelper = bookHelper;
		BcToActIntent.setAction("com.ebookspeaker.openbookdone");
		BcToActIntent.putExtra("bOpenResult", bOpenResult);
		ArrayList<String> bookCharpterTitle = bookHelper
				.getBookChapterTitle();
		if (bookCharpterTitle != null){
			BcToActIntent.putStringArrayListExtra(
					"bookCharpterTitle", bookCharpterTitle);
		}
		ArrayList<Integer> bookCharpterPos = bookHelper
				.getBookChapterPos();
		if (bookCharpterPos != null){
			BcToActIntent.putIntegerArrayListExtra(
					"bookCharpterPos", bookCharpterPos);
		}
			
		HashMap<Integer,String> epubImgList = bookHelper
				.getBookImgList();
		if (epubImgList != null){
			BcToActIntent.putExtra(
					"epubImgList", epubImgList);
		}
		
		// Only a successful open records the book as readingBook and moves to a sentence.
		if (bOpenResult) {
			// save as reading book
			saveReadingBook();

			// go to last reading point
			int lastProgressSid = sentId;
			if (sentId<0){
				lastProgressSid = getBookProgress();
			}
			
			SentenceInfo sI = bookHelper.setSentenceId(lastProgressSid);
			// A start offset of exactly 1 is sent as 0. findsentence applies the same adjustment.
			if (sI.S==1){
				sI.S=0;
			}
			BcToActIntent.putExtra("S", sI.S);
			BcToActIntent.putExtra("E", sI.E);
		}

		sendBroadcast(BcToActIntent);
		showNotification("loaded book");
		return bOpenResult;
	}

	/**
	 * Advances one sentence, speaks it and tells the activity which range to highlight. Progress
	 * is the sentence start over the book length: for example, S 2500 in a 10000-character book
	 * shows 25.00%. A null sentence speaks nothing, so the completion chain stops there.
	 */
	void speakBookNextSentence() {
		if (bookHelper != null && bContinueTtsPlay) {
			SentenceInfo sI = bookHelper.getNextSentence();
			if (sI != null) {
				float percent = (float)sI.S*100/(float)bookHelper.getBookLength();
				showNotification("Speaking: " + bookHelper.getSentenceId() +" (" + String.format("%.2f%%", percent) + ")");
				SpeakingWord(sI.Sentence);
				BcToActIntent.setAction("com.ebookspeaker.highlightsentence");
				BcToActIntent.putExtra("S", sI.S);
				BcToActIntent.putExtra("E", sI.E);
				sendBroadcast(BcToActIntent);
			}
		}
	}
	
	/**
	 * Same as speakBookNextSentence but repeats the current sentence without advancing. It is used
	 * to start, resume and jump.
	 */
	void speakBookCurrentSentence() {
		if (bookHelper != null && bContinueTtsPlay) {
			SentenceInfo sI = bookHelper.getCurrentSentence();
			if (sI != null) {
				float percent = (float)sI.S*100/(float)bookHelper.getBookLength();
				showNotification("Speaking: " + bookHelper.getSentenceId() +" (" + String.format("%.2f%%", percent) + ")");
				SpeakingWord(sI.Sentence);
				BcToActIntent.setAction("com.ebookspeaker.highlightsentence");
				BcToActIntent.putExtra("S", sI.S);
				BcToActIntent.putExtra("E", sI.E);
				sendBroadcast(BcToActIntent);
			}
		}
	}	

	/**
	 * Acts only while audio is playing. It flushes the engine with an empty utterance or stops the
	 * player, then clears both flags and broadcasts the state. When nothing is playing,
	 * bContinueTtsPlay is left unchanged, so callers that must end reading clear it themselves.
	 */
	@SuppressWarnings("deprecation")
	void stopSpeaking() {
		if (bTtsPlaying) {
			if (bUseSystemTTS == true) {
				showNotification("Stop");
				_tts.speak("", TextToSpeech.QUEUE_FLUSH,
						null);
			} else {
				if (player != null) {
					player.stop();
				}				
			}
			bTtsPlaying = false;
			bContinueTtsPlay = false;
			
			BcToActIntent.setAction("com.ebookspeaker.servspeakstat");
			BcToActIntent.putExtra("servSpeakState", bContinueTtsPlay);
			sendBroadcast(BcToActIntent);
		}
	}

	@SuppressWarnings("deprecation")
	void SpeakingWord(String whatToSay) {
		if (whatToSay.length() == 0) {
			speakBookNextSentence();
			return;
		}
		// strip line breaks before speaking
		whatToSay = whatToSay.replace("\n", "");

		if (bUseSystemTTS == true) {
			// The engine reports completion only for utterances that carry an id, and that
			// completion drives the reading chain. QUEUE_FLUSH drops anything still queued.
			HashMap<String, String> hashMap = new HashMap<String, String>();
	        hashMap.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(streamTtsChannel));
	        hashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "copyclip");
			_tts.speak(whatToSay, TextToSpeech.QUEUE_FLUSH,
					hashMap);
			bTtsPlaying = true;
		}else{
			//use google tts mp3 playing
			playMp3(whatToSay);
			bTtsPlaying = true;
		}
	}

	@Override
	public void onInit(int initStatus) {
		getUserSettings();
		if (initStatus == TextToSpeech.SUCCESS){
			_tts.setSpeechRate(ttsSpeedRate);
			// some device does not have tts engine
			setTts(_tts);			 
			//setting system tts setting would reload app, but the text to speak is cleared
			checkRestartServAndNeedSpeak();			
		}else {
			Toast.makeText(this,"Cannot start Text-to-Speech(TTS) engine. This may due to your device does not have a TTS engine or you have not selected a TTS engine in Setting.", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Sends engine completion to onDoneSpeaking. It uses UtteranceProgressListener on API 15 and
	 * later, and the older completed listener before that. Start and error events are not handled.
	 */
	@SuppressLint("NewApi")
	public void setTts(TextToSpeech ttsIn)
	{
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	  {
	        //only for API 15 and newer versions
	        ttsIn.setOnUtteranceProgressListener(new UtteranceProgressListener()
	        {
	            @Override
	            public void onDone(String utteranceId) {
	            	onDoneSpeaking(utteranceId);
	            }

	            @Override
	            public void onError(String utteranceId) {

	            }

	            @Override
	            public void onStart(String utteranceId) {

	            }
	        });
	    }else
	    {
	        // Old Api
	    	ttsIn.setOnUtteranceCompletedListener(this);
	    }
	}
	
	/**
	 * After a restart, restores the saved speaking flag. If it was on, the method reopens the last
	 * reading book unless one is already open, tells the activity that speaking is on, and resumes
	 * at the current sentence.
	 */
	private void checkRestartServAndNeedSpeak(){
		if (bServRestarted){
			loadIsSpeaking();
			if (bContinueTtsPlay){					
				if (bookHelper == null || bookHelper.openedBook == false){
					// This opens the book synchronously, not on the executor.
					OpenBook(loadReadingBook(),-1);
				}
				bContinueTtsPlay = true;
				BcToActIntent.setAction("com.ebookspeaker.servspeakstat");
				BcToActIntent.putExtra("servSpeakState", bContinueTtsPlay);
				sendBroadcast(BcToActIntent);
				speakBookCurrentSentence();
			}
		}
		bServRestarted = false;
	}

	/**
	 * Completion callback used before API 15.
	 */
	@Override
	public void onUtteranceCompleted(String uttId) {
		//Invoked by TTS playback thread after a speech item has been spoken		
		onDoneSpeaking(uttId);
	}

	boolean bUserPressedSpeak = false;
	// Receives commands from the activity, the notification and system audio events
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// The path and sentence are handed to openBookRunnable through fields. An open still
			// pending or running is cancelled with interruption before the new one is queued.
			if (action.equalsIgnoreCase("com.ebookspeaker.openbook")) {
				runnabletoReadFileName = intent.getStringExtra("bookPath");
				runnablesid = intent.getIntExtra("sentId",-1);
				if (openbookTaskFuture != null && !openbookTaskFuture.isDone())
						openbookTaskFuture.cancel(true);
				openbookTaskFuture = threadPoolExecutor.submit(openBookRunnable);
			} else if (action.equals("com.ebookspeaker.findsentence")) {
				int pressedCharPos = intent.getIntExtra("pressedCharPos", -1);
				boolean bAddOne = intent.getBooleanExtra("addOne", false);
				// Maps a tapped character offset to its sentence. With addOne set, the following
				// sentence is taken instead.
				SentenceInfo sI = bookHelper.changeSentence(pressedCharPos);
				if (bAddOne==true) {
					sI = bookHelper.getNextSentence();
				}

				if (sI != null) {
					BcToActIntent.setAction("com.ebookspeaker.highlightsentence");
					if (sI.S== 1){
						sI.S = 0;
					}
					BcToActIntent.putExtra("S", sI.S);
					BcToActIntent.putExtra("E", sI.E);
					sendBroadcast(BcToActIntent);
					
					// write progress
					saveBookProgress();
				}
			}else if (action.equals("com.ebookspeaker.loadsentence")) {
				// Jumps to a sentence by id and reports its range for highlighting.
				int sId = intent.getIntExtra("sentId", -1);
				SentenceInfo sI = bookHelper.setSentenceId(sId);

				if (sI != null) {
					
					BcToActIntent.setAction("com.ebookspeaker.highlightsentence");
					BcToActIntent.putExtra("S", sI.S);
					BcToActIntent.putExtra("E", sI.E);
					sendBroadcast(BcToActIntent);
					
					// write progress
					saveBookProgress();
				}
			}else if (action.equals("com.ebookspeaker.updatetts")) {
				// This local shadows the field, so only the engine gets the new rate. The next
				// getUserSettings applies the stored preference again.
				float ttsSpeedRate = intent.getFloatExtra("ttsSpeedRate", 1.0f);
				if (_tts != null) {
					_tts.setSpeechRate(ttsSpeedRate);					
				}
			}else if (action.equals("com.ebookspeaker.reloadprem")){
				mIsPremium = loadData();
			}else if (action.equals("com.ebookspeaker.startspeak")) {
				bContinueTtsPlay = true;
				// restart speaking if a book is opened
				speakBookCurrentSentence();
			}else if (action.equals("com.ebookspeaker.openbookcancel")) {
				// no action taken for this command
			}else if (action.equals("com.ebookspeaker.createbookmark")) {
				createBookmark();
			}else if (action.equals("com.ebookspeaker.stopspeak")) {
				bContinueTtsPlay = false;
				// The flag is cleared and broadcast here because stopSpeaking broadcasts only when
				// audio is playing.
				BcToActIntent.setAction("com.ebookspeaker.servspeakstat");
				BcToActIntent.putExtra("servSpeakState", bContinueTtsPlay);
				sendBroadcast(BcToActIntent);
				stopSpeaking();
			}else if (action.equals(notiPlay)) {
				// free version limits the number of plays from the notification
				if (mIsPremium==false){
					SharedPreferences settings = PreferenceManager
							.getDefaultSharedPreferences(EbookSpeakerService.this);
					Editor editor = settings.edit();
					// The count starts at 1 and is raised before the test. A fresh counter stores
					// 2 on the first press, so the 200th press stores 201 and is the first one
					// refused.
					int usedNotiNum = settings.getInt("usedNotiNum", 1);
					usedNotiNum++;
					editor.putInt("usedNotiNum", usedNotiNum);
					editor.commit();
					
					if (usedNotiNum>200){
						showNotification("Sorry, you used the apps for many times, I hope you do not mind to pay a little to update the app, many thanks for support!");
						return;
					}
				}
				// Toggles reading. Starting reopens the saved reading book if none is open.
				if (bContinueTtsPlay == false){
					if (bookHelper == null || bookHelper.openedBook == false){
						OpenBook(loadReadingBook(),-1);
					}					
				
					bContinueTtsPlay = true;
					BcToActIntent.setAction("com.ebookspeaker.servspeakstat");
					BcToActIntent.putExtra("servSpeakState", bContinueTtsPlay);
					sendBroadcast(BcToActIntent);
					speakBookCurrentSentence();
				}else{
					// Cleared before stopSpeaking, which leaves the flag unchanged when nothing is
					// playing.
					bContinueTtsPlay = false;
					stopSpeaking();
				}
			}else if (action.equals(notiPreNSentence)) {
				if (bookHelper != null){
					//stop current first
					if(bUseSystemTTS){
						_tts.speak("", TextToSpeech.QUEUE_FLUSH,
								null);
					}else{
						if (player!= null){
							player.stop();
						}
					}
					
					// Goes back previousSentenceNum sentences, e.g. from 25 with the default 10 to
					// 15. setSentenceId clamps it at 0. Reading, if on, goes on from there.
					int sentId = bookHelper.getSentenceId();
					sentId = sentId - previousSentenceNum;
					bookHelper.setSentenceId(sentId);
					showNotification("Sentence: "+bookHelper.getSentenceId());
					speakBookCurrentSentence();
				}
			}else if (action.equals("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED") ||
					action.equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
				// Losing a Bluetooth link stops reading.
				if (bContinueTtsPlay){
					stopSpeaking();
					bContinueTtsPlay = false;
				}
			}else if(action.equals(Intent.ACTION_HEADSET_PLUG)){
			    // Only state 0, unplugged, stops reading. A plug-in (1) or a missing extra (-1)
			    // does nothing.
			    int state = intent.getIntExtra("state", -1);
			    switch (state) {
			    case 0:
			        // headset unplugged
			        if (bContinueTtsPlay){
						stopSpeaking();
						bContinueTtsPlay = false;
					}
			        break;
			    }
			}			
			// Every command persists bContinueTtsPlay, so a restarted service resumes in the last
			// known state.
			saveIsSpeaking();
		}
	};
	
	/**
	 * Arguments for openBookRunnable, written on the receiver's thread just before submit.
	 */
	String runnabletoReadFileName;
	int runnablesid;
	Runnable openBookRunnable = new Runnable() {
	    @Override
	    public void run() {
	      //openbook here
	    	OpenBook(runnabletoReadFileName, runnablesid);
	    }
	};
	/**
	 * A single thread runs opens one at a time, in submit order.
	 */
	ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor(); 
	Future openbookTaskFuture = null;
	
	/**
	 * Runs on the thread that reports completion. It sleeps pauseTimeBetweenSpeak milliseconds
	 * there (10 by default), then either ends a free session or speaks the next sentence. A free
	 * session ends when more than 3600000 ms (one hour) have passed since the last start command.
	 * Progress and the last-speaking data are saved in both cases.
	 */
	public void onDoneSpeaking(String utteranceId) {
		try {
			Thread.sleep(pauseTimeBetweenSpeak);
			bTtsPlaying = false;
			readyToSpeak = true;
			Date date = new Date();
			if (mIsPremium == false && date.getTime()-interestingDate.getTime()>3600000){//1 hour
				stopSpeaking();
				showNotification("Sorry, 1 hour passed. Please restart the app or upgrade the app to premium. Many thx for rewarding my work!");
				BcToActIntent.setAction("com.ebookspeaker.speaktimeexpire");
				sendBroadcast(BcToActIntent);
			}else{
				speakBookNextSentence();
			}
			// write progress
			saveBookProgress();
			saveLastSpeakingforAct();
		} catch (InterruptedException e1) {
			e1.printStackTrace();			
		}
	}
	
	/**
	 * Streams the text as an online TTS clip. stop and reset return the player to idle so
	 * setDataSource is allowed. The text is URL-encoded as UTF-8, so "Hi there" is sent as
	 * Hi+there, and the language code from settings goes in tl.
	 */
	void playMp3(String textToSpeak){
		mp3String = textToSpeak.trim();
		try {	
			player.stop();
			player.reset();
			bWaitingMp3Play = true;
			String encodedText = URLEncoder.encode(mp3String,"utf-8");

			player.setDataSource("http://translate.google.com/translate_tts?ie=UTF-8&tl="+googleOnlineTtsLang+"&q="+encodedText+"&client=tw-ob");
			// Returns at once. onPrepared starts playback, and completion or an error arrives
			// through the listeners.
			player.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void onPrepared(MediaPlayer player) {
		this.player.start(); 
		readyToSpeak = true;
		bWaitingMp3Play = false;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The speaking flag is cleared before it is saved, so a normal destroy does not resume later.
	 * A kill that skips onDestroy keeps the last saved value. The receiver and phone listener are
	 * removed and the executor stops taking new work.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		bContinueTtsPlay = false;
		saveIsSpeaking();
		cancelNotification();
		unregisterReceiver(broadcastReceiver);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		threadPoolExecutor.shutdown();
		
		if (_tts != null) {
			_tts.shutdown();
		}
		player.release();
		player = null;
	}

	/**
	 * Progress is stored under the book path as key, with the sentence id as value. A book helper
	 * must be open.
	 */
	public void saveBookProgress() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(EbookSpeakerService.this);
		Editor editor = settings.edit();
		editor.putInt(bookHelper.bookPath,
				bookHelper.getSentenceId());
		editor.commit();		
	}
	
	/**
	 * Records the book, sentence id and, when present, the sentence range under fixed keys.
	 */
	public void saveLastSpeakingforAct() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(EbookSpeakerService.this);
		Editor editor = settings.edit();
		editor.putString("lastspeakingbook",
				bookHelper.bookPath);
		editor.putInt("lastspeakingsentence",
				bookHelper.getSentenceId());
		SentenceInfo sI = bookHelper.getCurrentSentence();
		if (sI != null) { // null past the book's last sentence
		editor.putInt("lastspeakingsentenceS",
				sI.S);
		editor.putInt("lastspeakingsentenceE",
				sI.E);
		}
		editor.commit();		
	}

	/**
	 * Returns 0 for a book with no saved progress, so it starts at the first sentence.
	 */
	public int getBookProgress() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(EbookSpeakerService.this);
		return settings.getInt(bookHelper.bookPath,
				0);
	}
	
	private void saveReadingBook() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(EbookSpeakerService.this);
		Editor editor = settings.edit();
		editor.putString("readingBook", bookHelper.bookPath);
		editor.commit();
	}
	
	/**
	 * Returns null if no book was saved, and OpenBook then returns false.
	 */
	private String loadReadingBook(){
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(EbookSpeakerService.this);
		return settings.getString("readingBook", null);		
	}
	
	private void saveIsSpeaking() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(EbookSpeakerService.this);
		Editor editor = settings.edit();
		editor.putBoolean("isSpeaking", bContinueTtsPlay);
		editor.commit();
	}
	
	private void loadIsSpeaking(){
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(EbookSpeakerService.this);
		// Keeps the current value when nothing was saved.
		bContinueTtsPlay = settings.getBoolean("isSpeaking", bContinueTtsPlay);
	}

	/**
	 * List preferences are stored as text and parsed to ints, so non-numeric text throws
	 * NumberFormatException. The default "3" equals AudioManager.STREAM_MUSIC. Online TTS is on
	 * only when UseOnlineTts is true.
	 */
	public void getUserSettings() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(EbookSpeakerService.this);
		ttsSpeedRate = settings.getFloat("ttsSpeedRate", 1.0f);		
		streamTtsChannel = Integer.parseInt(settings.getString("volumesChannelPref", "3"));
		pauseTimeBetweenSpeak = Integer.parseInt(settings.getString("pauseTimeBetweenSpeakPref", "10"));
		previousSentenceNum = Integer.parseInt(settings.getString("ttsBackwardPref", "10"));
		boolean UseOnlineTts = settings.getBoolean("UseOnlineTts",false);
		bUseSystemTTS = !UseOnlineTts;
	
		
		
		googleOnlineTtsLang = settings.getString("googleTtsLang", "en");
		
		if (_tts != null) {
			_tts.setSpeechRate(ttsSpeedRate);
		}

		bUpdateTtsConfig = false;
	}
	
	 /**
	  * Shared by the channel and every notification built in showNotification.
	  */
	 String CHANNEL_ID = "ebs";
	 private void createNotificationChannel() {
	        // Create the NotificationChannel, but only on API 26+ because
	        // the NotificationChannel class is new and not in the support library
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	            CharSequence name = getString(R.string.app_name);
	            String description = getString(R.string.app_name);
	            int importance = NotificationManager.IMPORTANCE_DEFAULT;
	            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
	            channel.setDescription(description);
	            // The notification is rebuilt for every sentence, so the channel plays no sound.
	            channel.setSound(null, null);
	            channel.setShowBadge(false);
	            // Register the channel with the system; you can't change the importance
	            // or other notification behaviors after this
	            NotificationManager notificationManager = getSystemService(NotificationManager.class);
	            notificationManager.createNotificationChannel(channel);
	        }
	    }
	 
	 int notificationID = 0;
	 
	/**
	 * Rebuilds the whole notification and posts it again through startForeground under one id.
	 * Each call replaces the text and keeps the service in the foreground. FLAG_UPDATE_CURRENT
	 * reuses the same PendingIntents across calls. Tapping the body opens MainActivity with
	 * restartByServ set.
	 */
	private void showNotification(String updateWhat){
		Intent btnNotiPlayIntent = new Intent();
		btnNotiPlayIntent.setAction(notiPlay);
		PendingIntent pendingNotiOnOrOffIntent = PendingIntent.getBroadcast(this, 1235, btnNotiPlayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
		Intent btnNotifPrevNSentenceIntent = new Intent();
		btnNotifPrevNSentenceIntent.setAction(notiPreNSentence);
		PendingIntent pendingNotifPrevNSentenceIntent = PendingIntent.getBroadcast(this, 1236, btnNotifPrevNSentenceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setSound(null)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentTitle(getString(R.string.app_name))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

		RemoteViews contentView = new RemoteViews(this.getPackageName(),
		R.layout.notification_bar);
		contentView.setTextViewText(R.id.textViewNotifPlaylist, updateWhat);// raw content
		
		// The button shows stop while continuous reading is on, and play otherwise.
		if (bContinueTtsPlay == false){
			contentView.setImageViewResource(R.id.imgBtnNotiPlay, R.drawable.menu_play);			
		}else{
			contentView.setImageViewResource(R.id.imgBtnNotiPlay, R.drawable.menu_stop);			
		}
		// add btn click
		contentView.setOnClickPendingIntent(R.id.imgBtnNotiPlay, pendingNotiOnOrOffIntent);		
		// The button with id imgBtnNotifNext sends the step-back action.
		contentView.setOnClickPendingIntent(R.id.imgBtnNotifNext, pendingNotifPrevNSentenceIntent);		
		
		Intent intent = new Intent(getBaseContext(), MainActivity.class);
		intent.putExtra("restartByServ", true);
		PendingIntent p_intent = PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		contentView.setOnClickPendingIntent(R.id.mLL, p_intent);
		builder.setContent(contentView);
		startForeground(NOTIFICATION_ID, builder.build());
	}
	
	private void cancelNotification(){
	    String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager =(NotificationManager) getSystemService(ns);
		mNotificationManager.cancel(R.string.app_name);		
	}
	
	/**
	 * Stores the current sentence as a bookmark. The position is S*100 over the book's character
	 * count: for example, S 500 of 2000 gives 25.0. The title is the sentence text without line
	 * breaks. The Toast appears even when there is no current sentence.
	 */
	private void createBookmark(){
		SentenceInfo ssInfo = bookHelper.getCurrentSentence();
		if (ssInfo != null) {
			// save bookmark
			BookmarkDbAdapter mBookmarkDbAdapter = new BookmarkDbAdapter(
					this);
			mBookmarkDbAdapter.open();
			String bookmarktitle = ssInfo.Sentence;
			bookmarktitle = bookmarktitle.replace("\n", "");
			bookmarktitle = bookmarktitle.replace("\r", "");

			mBookmarkDbAdapter
					.createBookmark(
							bookHelper.bookPath,
							bookHelper.getSentenceId(), (double)ssInfo.S * 100 /(double)(bookHelper.bookCharNum),
							bookmarktitle, "cool");
			mBookmarkDbAdapter.close();
		}
		Toast.makeText(this, "Added", Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Returns the MAC address reported by the current Wi-Fi connection info.
	 */
	String getUerEmail() {
		WifiManager manager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		String macId = manager.getConnectionInfo().getMacAddress();
		return macId;
	}
	
	/**
	 * Decrypts the stored byte array with a key made from the address returned by getUerEmail, and
	 * compares the text with a fixed value, ignoring case. A missing value or any caught crypto
	 * exception leaves the result false.
	 */
	boolean loadData(){
		boolean bisPremium = false;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		// stored as the text form of a byte array, e.g. "[1, 2, 3]"
		String myByteArrayString = settings.getString("myByteArray", null);
		if (myByteArrayString != null) {
			// Drops the enclosing brackets, then splits the list on comma-space.
			String[] myByteArraySplit = myByteArrayString.substring(1,
					myByteArrayString.length() - 1).split(", ");
			byte[] myByteArray = new byte[myByteArraySplit.length];
			for (int ii = 0; ii < myByteArraySplit.length; ii++) {
				myByteArray[ii] = Byte.parseByte(myByteArraySplit[ii]);
			}

			String userEmail = getUerEmail();
			String DecryptedString = "";
			try {
				// key is derived from the device's wifi MAC address
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(userEmail.getBytes());
				byte[] key = md.digest();
				// SHA resolves to SHA-1, whose 20-byte digest is cut to its first 16 bytes for an
				// AES-128 key.
				SecretKeySpec sks = new SecretKeySpec(key, 0, 16, "AES");
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, sks);
				byte[] decrypted = cipher.doFinal(myByteArray);
				DecryptedString = new String(decrypted);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			}
			if (DecryptedString.equalsIgnoreCase("my cleartext 4fhe84j")) {
				bisPremium = true;
			}
		}
		return bisPremium;
	}
}
