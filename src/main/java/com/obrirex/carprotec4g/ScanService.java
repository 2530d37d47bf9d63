/*
 * Keeps a background service alive that runs timed loops, plays alarm sounds and vibrations, and
 * mails alert texts, all driven by shared-preference flags and local broadcasts. Other components
 * trigger it by writing one-shot boolean keys into the app's private preferences file. The
 * listener sets each key back to false before acting, so every write of true works as a single
 * pulse. A "getting_data" broadcast carries alert text, which an AsyncTask mails to the stored
 * notification address, sometimes after starting the alarm sound. Three main-looper Handler loops
 * re-post themselves, and a screen receiver holds a partial wake lock while the screen is off.
 */
package com.obrirex.carprotec4g;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class ScanService extends Service {

	private static final String TAG = ScanService.class.getSimpleName();
	/**
	 * Sender address put into the From field of every alert mail built in sendEMail.
	 */
	private static final String LoginUsername = "alerts@mailer.example";
	
	/**
	 * Gates the screen receiver's logs and the logging of mail send exceptions.
	 */
	boolean DEBUG = false;
	
	//Prefs
	public SharedPreferences prefs;
	/**
	 * Registered in onStartCommand and unregistered at the end of onDestroy.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

	private BroadcastReceiver broadcastReceiver;

	PowerManager pm;
	private Vibrator vib;
	private AudioManager audioManager;
	
	static long vibeVibe[] = new long[] {0,100,100,100 }; 
	
	private Handler timeHandler, timeHandler2, timeHandler3;
	private Runnable timeRunnable, timeRunnable2, timeRunnable3;
	
	private double lastLatitude;
	private double lastLongitude;
	
	private long lastLocationTime = 0;
	
	private LocationManager lm;
	private WifiManager wifiManager;
	private ConnectivityManager connManager;
	
	/**
	 * Used both as the foreground notification id and as the base of the notification's
	 * PendingIntent request code.
	 */
	int notificationID = 101101;
	private NotificationManager manager;	
	private ArrayList<Double> accArray = new ArrayList<Double>();	
	
	private boolean isForeground = false;
	private Notification mainNotification = null;
	
	/**
	 * Each counter records how many times its loop has been scheduled. For checkTime and
	 * checkTime2, only the first call, while the count is still 0, computes an alignment delay.
	 */
	int checkTimeCount = 0;
	int checkTimeCount2 = 0;
	int checkTimeCount3 = 0;
	
	private String appName;
	private KeyguardManager.KeyguardLock keyguardLock;
	private Handler mHandler;
	
	private KeyguardManager kgManager;
	
	PowerManager.WakeLock wakeLock;
	private BroadcastReceiver mReceiverScreen = null;
	/**
	 * One player is shared by setSoundNotify, setSoundAlarm, stopSounds and the focus listener.
	 * Each new sound releases the previous player first, so at most one stays referenced.
	 */
	private MediaPlayer alarmSound = null;
	private MediaPlayer alarmSoundSiren = null;
	private Handler playSoundHandler, playerHandler, playerSirenHandler; 
	private Handler ghostActivityHandler, advertiseHandler;
	public Handler progressHandler;
	private Handler ghostActivityHandler2, advertiseHandler2, ghostActivityHandler3, advertiseHandler3;
	private Handler ghostActivityHandler4, advertiseHandler4; 
	private Handler ppTimerHandler, playSoundSirenHandler; 
	private Runnable playSoundRunnable, playerRunnable, playerSirenRunnable;
	private Runnable ppTimerRunnable, playSoundSirenRunnable; 
	private Runnable ghostActivityRunnable, advertiseRunnable;
	public Runnable progressRunnable;
	private Runnable ghostActivityRunnable2, advertiseRunnable2, ghostActivityRunnable3, advertiseRunnable3;
	private Runnable ghostActivityRunnable4, advertiseRunnable4;
	private AudioManager.OnAudioFocusChangeListener afChangeListener;
	private PendingIntent permissionIntent;
	
	/**
	 * The mail task reads these two fields when it runs, not when it is created, so it sends
	 * whatever the most recent broadcast stored.
	 */
	private String MailBodyText = "";
	private String MailSubjectText = "";
	
	int resendCount = 0;
	
	private static final int ADVERTISE_NO_VOLTAGE = 0;
	private static final int ADVERTISE_POS_ARM_CONFIRM1 = 7;
	private static final int ADVERTISE_POS_ARM_CONFIRM2 = 8;
	private static final int ADVERTISE_POS_DISARM_CONFIRM = 9;
	
	private Intent serviceIntent;
	
	/**
	 * Hands the running service instance to a client that holds this binder.
	 */
	public class LocalBinder extends Binder {
		ScanService getService() {
			// Return this instance of ScanService so clients can call public methods
			return ScanService.this;
		}
	}

	/**
	 * Returns no binder, so a bind request gets no interface. The binding intent is still kept in
	 * serviceIntent.
	 */
	public IBinder onBind(Intent intent) {
		serviceIntent = intent;
		return null;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(TAG, "ScanService creating");
		
		manager = (NotificationManager) this
				.getApplicationContext().getSystemService(
						Context.NOTIFICATION_SERVICE);
		
		prefs = getSharedPreferences("Carprotec4G_Prefs", MODE_PRIVATE);
		
		vib = (Vibrator) this
			.getSystemService(Context.VIBRATOR_SERVICE);
			
		pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// Created once here and never re-created. ScreenReceiver acquires and releases it, and
		// onDestroy releases it if it is still held.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MyWakeLockAIS");
		
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		appName = getApplicationName(this.getApplicationContext());		
		
		// On a permanent focus loss it gives focus back and releases the player. The next sound
		// call then creates a fresh player.
		afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
	        public void onAudioFocusChange(int focusChange) {
	            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
	                audioManager.abandonAudioFocus(afChangeListener);
	                // Stop playback
	                if(alarmSound != null){
	                	alarmSound.release();
	                	alarmSound = null;
	                }
	                
	            }
	        }
	    };	
		
		prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {
						// Check if Service should be killed
						if(key.equals("killService")){
							// A kill request counts only if manualOffTime was written less than
							// 5000 ms earlier. For example, a stamp 3000 ms old stops the service,
							// while one 8000 ms old is ignored, although the flag is still
							// cleared.
							boolean kill = sharedPreferences.getBoolean(key, false);
							if(kill == true){
								// The flag is reset to false before acting, so the next write of
								// true is a real change and fires the listener again. The change
								// to false also reaches this listener, but its value fails the
								// true check.
								prefs.edit().putBoolean(key, false).commit();
								long disarmTime = prefs.getLong("manualOffTime", 0);
								if(System.currentTimeMillis() - disarmTime < 5000){
									killService();
								}
							}
						}
						if(key.equals("PlaySoundAlarm")){
							boolean play = sharedPreferences.getBoolean(key, false);
							if(play == true){
								prefs.edit().putBoolean(key, false).commit();
								// Schedules the alarm sound, which starts after a one-second
								// delay, and vibrates right away.
								playSoundAlarm();
								messageVibe2();
								
								Log.e("New SOS Alarm", "true");
							}
						}
						if(key.equals("NewNotification")){
							boolean play = sharedPreferences.getBoolean(key, false);
							if(play == true){
								prefs.edit().putBoolean(key, false).commit();								
								messageVibe2();
								Log.e("New Notification", "true");
							}
						}
						if(key.equals("StopSounds")){
							boolean play = sharedPreferences.getBoolean(key, false);
							if(play == true){
								prefs.edit().putBoolean(key, false).commit();
								
								stopSounds();
							}
						}
						if(key.equals("ResetRefresh")){
							boolean reset = sharedPreferences.getBoolean(key, false);
							if(reset == true){
								prefs.edit().putBoolean(key, false).commit();
								long actTime = System.currentTimeMillis();
								// Restarts the three-minute window that checkTime3 uses to decide
								// whether to pulse CheckRefresh.
								prefs.edit().putLong("LastLoadRefresh", actTime).commit();
							}
						}
				
			}
		};

		
		broadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				
				Log.e("NewBCAlarm", "true");
				if (intent.getAction().equalsIgnoreCase("getting_data")){
						String AppType = intent.getStringExtra("AppType");
						String recStr = intent.getStringExtra("Content");
						boolean newAlarm = intent.getBooleanExtra("NewAlarm", false);
						
						if(newAlarm){
							Log.e("NewAlarmSound", "true");
							playSoundAlarm();
						}
						
						// An AppType of "freealarm" picks the free-alarm subject, and any other
						// value picks the geofence subject.
						if(AppType.equals("freealarm")){
							MailSubjectText = getString(R.string.mail_subject_freealarm);
						}
						else{
							MailSubjectText = getString(R.string.mail_subject_geofence);
						}
						MailBodyText = recStr;
						// The mail is sent on an AsyncTask worker thread, off the main thread that
						// runs this receiver.
						new sendEMail().execute();
				}
					
			}
			
		};
		
		  IntentFilter iFilter = new IntentFilter();
	      iFilter.addAction("getting_data");
	      // Registered as not exported, so only broadcasts from this app reach it.
	      ContextCompat.registerReceiver(this, broadcastReceiver, iFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		kgManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
		
		// Handler() binds to the looper of the thread running onCreate, which is the main thread;
		// runOnUiThread posts through it.
		mHandler = new Handler();
		
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		registerScreenReceiver();
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e(TAG, "ScanService starting");
		
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);
		
		// ServiceDestroyReceiver restarts the service with startForegroundService in these modes,
		// which Android expects to be answered with startForeground.
		if (prefs.getBoolean("EmergencyEnabled", false) || prefs.getBoolean("FallsensorEnabled", false)) {
			addMainNotification();
			startForeground(notificationID, mainNotification);
		}
		
		// A later start command reschedules this loop with the full 60 s from that moment, because
		// its count is already above 0. The minute alignment is lost from then on.
		checkTime();
		checkTime2();
		checkTime3();
		
		return START_STICKY;
	}


	@SuppressLint("NewApi")
	private void addMainNotification() {

		// The request code changes only every 1,000,000,000 ms. For example, 2,500,000,000,000 ms
		// divided by 1,000,000,000 gives 2500, so the code is 101101 + 2500 = 102601.
		// FLAG_UPDATE_CURRENT then reuses the existing PendingIntent for that code.
		int uniqueID = notificationID+ (int) (System.currentTimeMillis() / 1000000000);
		
        BitmapFactory.decodeResource(getApplicationContext().getResources(),
                R.drawable.notify_icon_easytracking);
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), uniqueID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		// Only releases above O create the channel. API 26 itself takes the Notification.Builder
		// path below.
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
		    String NOTIFICATION_CHANNEL_ID = "my_channel_02";
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
		            "Scan Background Service",
		            NotificationManager.IMPORTANCE_NONE);
		channel.setLightColor(Color.BLUE);
		channel.setShowBadge(false);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		    NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		    // Creating a channel id that already exists does not reset settings the user has
		    // changed, so repeated calls are allowed.
		    service.createNotificationChannel(channel);
			
		    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
		    mainNotification = notificationBuilder.setOngoing(true)
		            .setContentTitle(getString(R.string.running_in_background2))
		            .setPriority(NotificationCompat.PRIORITY_MIN)
		            .setCategory(Notification.CATEGORY_SERVICE)
		            .setSmallIcon(R.drawable.service_icon)
		    		.setContentIntent(contentIntent)
		            .build();

		} else {
			Notification.Builder builder = new Notification.Builder(this);

			mainNotification = builder.setOngoing(true)
					.setContentTitle(getString(R.string.running_in_background2))
					.setPriority(Notification.PRIORITY_MIN)
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(R.drawable.service_icon)
					.setContentIntent(contentIntent).build();
		}

		isForeground = true;


	}
	

	/**
	 * Runs the task on the main thread through mHandler.
	 */
	protected void runOnUiThread(Runnable runnable) { 
	  mHandler.post(runnable); 	  
	}
	
	/**
	 * The first call waits until the next full minute. At second 42, for example, sec becomes
	 * 42000 and the delay is 60000 - 42000 = 18000 ms. Milliseconds within the second are ignored,
	 * so the alignment is accurate only to within one second. Every later run waits 60000 ms.
	 */
	private void checkTime(){

		long delay = 60000;
		if(checkTimeCount <= 0){
			// First time, calculate delay
			Calendar calendar = Calendar.getInstance(); 
			calendar.setTimeZone(TimeZone.getDefault()); 
			int sec = calendar.get(Calendar.SECOND); 

			if(sec > 0){
				sec = sec*1000;
			}
			else {
				sec = 0;
			}
			delay = 60000 - sec;
		}
		
		long timeNow = System.currentTimeMillis();
		
		if(timeHandler == null)timeHandler = new Handler();
		if(timeRunnable == null){
			// The runnable only calls checkTime again, which keeps the loop going. It runs on the
			// main looper because timeHandler was created there.
			timeRunnable = new Runnable(){

				public void run() {
					if(Looper.myLooper() == null){
						Looper.prepare();
					}
					checkTime();
				}

			};
		
		}
	      
		// A later start command replaces the pending run, so only one loop runs.
		timeHandler.removeCallbacks(timeRunnable);
		timeHandler.postDelayed(timeRunnable, delay );			
			
		checkTimeCount++;
		
	}
	
	private void checkTime2(){
		
		long checkTimeDelay = 60000;
		
		if(checkTimeCount2 <= 0){
			// First time, calculate delay
			Calendar calendar = Calendar.getInstance(); 
			calendar.setTimeZone(TimeZone.getDefault()); 
			int sec = calendar.get(Calendar.SECOND); 
			if(sec != 30){
				if(sec < 30){
					checkTimeDelay = (30-sec)*1000;					
				}
				else {
					checkTimeDelay = (90-sec)*1000;
				}
			}
		}
		
		if(timeHandler2 == null)timeHandler2 = new Handler();

		
		if(timeRunnable2 == null){
			timeRunnable2 = new Runnable(){

				public void run() {
					if(Looper.myLooper() == null){
						Looper.prepare();
					}
  				                      
					checkTime2();
				}

			};
		
		}
	      
		timeHandler2.removeCallbacks(timeRunnable2);
		timeHandler2.postDelayed(timeRunnable2, checkTimeDelay );			
		checkTimeCount2++;
	}
	
	private void checkTime3(){
		
		if(timeHandler3 == null)timeHandler3 = new Handler();
		
		String AppMode = prefs.getString("AppMode", "easytracking");
		
		// The check passes when the mode is "easytracking" (also the default) and LastLoadRefresh
		// is more than 180000 ms old. If LastLoadRefresh was never written, it reads as 0, so the
		// check passes on every run until ResetRefresh stamps it.
		if(this.checkLastLoadRefresh(180000) && AppMode.equals("easytracking")){
			// Writing false first makes the following true a real change, so CheckRefresh
			// listeners fire on every pulse even if the stored value was already true.
			prefs.edit().putBoolean("CheckRefresh", false).commit();
			prefs.edit().putBoolean("CheckRefresh", true).commit();
			
		}		
		
		if(timeRunnable3 == null){
			timeRunnable3 = new Runnable(){

				public void run() {
					if(Looper.myLooper() == null){
						Looper.prepare();
					}
  				               					                      
					checkTime3();
				}

			};
		
		}
	      
		timeHandler3.removeCallbacks(timeRunnable3);
		timeHandler3.postDelayed(timeRunnable3, 10000 );			
		checkTimeCount3++;
	}
	
	/**
	 * A labelRes of 0 means the label is a literal string rather than a resource. In that case
	 * nonLocalizedLabel is used instead of a resource lookup.
	 */
	public static String getApplicationName(Context context) {
	    ApplicationInfo applicationInfo = context.getApplicationInfo();
	    int stringId = applicationInfo.labelRes;
	    return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
	}
	
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "ScanService destroyed");
		
		// Announces the shutdown to ServiceDestroyReceiver before the handlers, receivers and
		// player are torn down.
		Intent bi = new Intent();
		bi.setAction("ScanServiceKilled");
		bi.setClass(ScanService.this, ServiceDestroyReceiver.class);
		sendBroadcast(bi);
		
		// isHeld guards the release, because the screen receiver may already have released the
		// lock when the screen turned on.
		if(wakeLock.isHeld()) {
			wakeLock.release();
		}		
		
		if(timeHandler != null){
			timeHandler.removeCallbacks(timeRunnable);
			timeHandler = null;
		}
		
		if(timeHandler2 != null){
			timeHandler2.removeCallbacks(timeRunnable2);
			timeHandler2 = null;
		}
		
		if(timeHandler3 != null){
			timeHandler3.removeCallbacks(timeRunnable3);
			timeHandler3 = null;
		}
		
		if(mReceiverScreen != null){
			unregisterReceiver(mReceiverScreen);
			mReceiverScreen = null;
		}

		if(ghostActivityHandler != null){
			ghostActivityHandler.removeCallbacks(ghostActivityRunnable);
			ghostActivityHandler = null;
		}
		
		if(progressHandler != null){
			progressHandler.removeCallbacks(progressRunnable);
			progressHandler = null;
		}
		
		if(advertiseHandler != null){
			advertiseHandler.removeCallbacks(advertiseRunnable);
			advertiseHandler = null;
		}
		
		if(playSoundHandler != null){
			playSoundHandler.removeCallbacks(playSoundRunnable);
			playSoundHandler = null;
		}
		if(alarmSound != null){
			alarmSound.release();
			alarmSound = null;
		}
		
		// Undoes the registration made in onCreate. The screen receiver is unregistered separately
		// above.
		unregisterReceiver(broadcastReceiver);

		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);

	}

	/**
	 * Each character is drawn independently from the 62-character alphabet using nextInt(62),
	 * which gives 0 to 61. A length of 0 returns an empty string.
	 */
	private String randomPhrase(int length) {
		char[] chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
		
		String phrase = "";
		for(int c = 0; c < length; c++){
			phrase += chars[(new Random()).nextInt(62)];
		}
		return phrase;
	}
	
	
	/**
	 * Returns only the manufacturer, or an empty string when Build reports none.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		if (manufacturer == null) {
			manufacturer = "";
		}
		return manufacturer;
	}

	private String getDate(long actual_date, String format) {

		String langCode = Locale.getDefault().toString();
        boolean de = false;
        
        if(langCode.equals("de") || langCode.equals("de_DE")){
        	de = true;
        }
		if(!de){
			if(format.contains("dd.MM.yyyy")){
				if(langCode.equals("en_GB")){
					format = format.replace("dd.MM.yyyy", "dd/MM/yyyy");
				}
				else{
					format = format.replace("dd.MM.yyyy", "MM/dd/yyyy");
				}
			}
			if(format.contains("HH:")){
				format = format.replace("HH:", "h:");
				format += " aa";
			}
		}
		
		DateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(actual_date);
		
		String time = sdf.format(calendar.getTime());
		
		// This test can only pass for German, since other locales have already had "HH:" replaced.
		// So " Uhr" is added only to German times.
		if((langCode.equals("de") || langCode.equals("de_DE")) && format.contains("HH:")){
			time += " Uhr";
		}
		
		return time;
	}
	
	private void registerScreenReceiver(){
		
		// Any earlier screen receiver is unregistered first, so only one instance receives screen
		// events.
		if(mReceiverScreen != null){
			unregisterReceiver(mReceiverScreen);
			mReceiverScreen = null;
		}
		
	    // Create an IntentFilter instance.
	    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	    intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
	    intentFilter.addAction(Intent.ACTION_USER_PRESENT);

	    // Register the broadcast receiver with the intent filter object.
	    mReceiverScreen = new ScreenReceiver();
	    registerReceiver(mReceiverScreen, intentFilter);
	}
	
	/**
	 * The partial wake lock keeps the CPU running from screen-off until screen-on. The screen-off
	 * time is also stored as screenOffTime. The isHeld checks keep acquire and release paired,
	 * since a wake lock is reference-counted by default. Unlock events are received but trigger
	 * nothing.
	 */
	public class ScreenReceiver extends BroadcastReceiver {  
        @Override  
        public void onReceive(Context context, Intent intent) {
        	
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {   
            	if(DEBUG) Log.e("Screenreceiver", "Screen Off");
            	if(wakeLock.isHeld() == false) {
            		wakeLock.acquire();
            		if(DEBUG) Log.i("WakeLock","Acquired");
            	}
            	long screenTime = System.currentTimeMillis();
            	prefs.edit().putLong("screenOffTime", screenTime).commit();
            	
            	boolean ready2ghost = prefs.getBoolean("TurnOnScreen", false);

           }  
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) { 
            	if(DEBUG) Log.e("Screenreceiver", "Screen On");
            	if(wakeLock.isHeld() == true) {
            		wakeLock.release();
            		if(DEBUG) Log.i("WakeLock","Released");
            	}
				            	
            }
            else {// Unlocked
            	
            	if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {

					
            	}
            }
          }  
    } 
	
	/**
	 * Builds an intent with the same flags as the notification intent, which bring an existing
	 * activity to the front instead of stacking a new one.
	 */
	private static Intent getIntent(Context context, Class<?> cls) {
		Intent intent = new Intent(context, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return intent;
	}
	
	public void playSoundNotify(int thisDuration){	
		
		// Check if new Notify Alarm should be started,
		// if last one is more then 2000ms ago.
		long lastNotifyPlay = prefs.getLong("LastNotifyPlay", 0);
		long actTime = System.currentTimeMillis();
		if(actTime - lastNotifyPlay > 2000) {
			
			prefs.edit().putLong("LastNotifyPlay", actTime).commit();
			audioManager.setMode(AudioManager.MODE_NORMAL);
			AudioSystem.setSpeakerOn(true);
			
			int result = audioManager.requestAudioFocus(afChangeListener,
	                 // Use the music stream.
	                 AudioManager.STREAM_MUSIC,
	                 // Request permanent focus.
	                 AudioManager.AUDIOFOCUS_GAIN);
			// The sound is scheduled 500 ms later only if focus is granted. The debounce timestamp
			// has already been stored either way.
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				
				playSoundHandler = new Handler();
				playSoundRunnable = new Runnable() {					
					public void run() {										
						if (Looper.myLooper() == null) {
							Looper.prepare();
						}
						setSoundNotify(R.raw.alarm, 1, thisDuration);
							
					}

				};
				playSoundHandler.postDelayed(playSoundRunnable, 500);
			}			
		}
	}
	
	public void setSoundNotify(int alarmID, int fadeIn, int thisDuration){
				
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if(alarmSound != null){
			alarmSound.release();
		}
		alarmSound = MediaPlayer.create(getApplicationContext(), alarmID);																							
		alarmSound.start();
		alarmSound.setLooping(false);				
		
		
	}
	

	public void killService(){	
		
		final String myPackage = getApplication().getPackageName();

	    List<ApplicationInfo> packages;
	    PackageManager pm;
	    pm = getPackageManager();
	    //get a list of installed apps.
	    packages = pm.getInstalledApplications(0);

	    ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    
	    for (ApplicationInfo packageInfo : packages) {
	        if((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1)
	            continue;
	        if(packageInfo.packageName.equals(myPackage))
	            continue;
	        mActivityManager.killBackgroundProcesses(packageInfo.packageName);
	    }


		stopSelf();	
		
		
	}
	
	/**
	 * Creates the keyguard lock on first use and returns the same instance afterwards.
	 */
	private KeyguardManager.KeyguardLock getLock() {
		if (keyguardLock == null) {
			keyguardLock = kgManager.newKeyguardLock("AllInLock");
		}
		return keyguardLock;
		

	}	
	
	public boolean checkOnline(){
		
		AppStatus appStatus = AppStatus.getInstance(this);
		return appStatus.isOnline(this);
		
	}
    
	/**
	 * Sends one mail built from the current subject and body fields. A false result from send or a
	 * thrown exception is only logged, and the exception is logged only when DEBUG is set. The
	 * task always returns 0.
	 */
	private class sendEMail extends AsyncTask<Void, Void, Integer> {
	
		@Override
		protected void onPreExecute () {
	
		}
		
		@Override
		protected Integer doInBackground(Void... unused) {
	
			if(Looper.myLooper() == null) {
			    Looper.prepare();
			}
			
			Mail m = new Mail(getApplicationContext(), false, false);
			// The recipient is the address stored for e-mail notifications, "" when none is.
			m.setTo(new String[] {prefs.getString("NotificationMailValue", "") });
			
			m.setFrom(LoginUsername);		
			m.setFromName(getString(R.string.mail_from_carprotec));		
			m.setSubject(MailSubjectText);
			m.setBody(MailBodyText);
			
			try {
			    if (m.send()) {
			    	Log.e("Mail", "Email was sent successfully.");
			    	
			    } else {
			    	Log.e("Mail", "Email was not sent.");
			    }
		    } catch (Exception e) {
		    	
		    	if(DEBUG){
		    		// Something went wrong while sending the email.
		    		Log.e("Mail", "Could not send email", e);
		    	}
		    }
		     		     		
			return 0;
		}
	
		@Override
		protected void onPostExecute(Integer result) {
		}
	}	
	
	/**
	 * loopHandler stays null until run executes on the new thread. Looper.loop then blocks that
	 * thread until its looper quits.
	 */
	public class LooperThread extends Thread {
		public Handler loopHandler;

		@Override
		public void run() {
			if (Looper.myLooper() == null) {
				Looper.prepare();
			}
			loopHandler = new Handler();
			Looper.loop();
		}
	}
	

	/**
	 * Produces a form-encoded string in the map's iteration order, which a HashMap does not tie to
	 * insertion order. For example, a=1 and b="x y" give "a=1&b=x+y", because URLEncoder turns a
	 * space into a plus sign. An empty map gives an empty string.
	 */
	private String postDataStr(HashMap<String, String> params) throws UnsupportedEncodingException{
	    StringBuilder data = new StringBuilder();
	    boolean isFirst = true;
	    for(Map.Entry<String, String> entry : params.entrySet()){
	    	if(isFirst)
	    	   isFirst = false;
	    	else
	    	   data.append("&");
	           data.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
	           data.append("=");
	           data.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
	    
	     }	
	     return data.toString();
	     
	}
	 
	 
	private void messageVibe() {
			
		if(vib == null){
			vib = (Vibrator) getApplicationContext()
			.getSystemService(Context.VIBRATOR_SERVICE);
		}
			
		if(!vib.hasVibrator()){
			return;
		}
		// After the initial 0 ms delay the values alternate between on and off. That gives eight
		// 200 ms pulses in pairs, with 200 ms inside a pair and 500 ms between pairs, for 3900 ms
		// in total.
		long[] pattern = { 0, 200, 200, 200,500,200,200,200,500,200,200,200,500,200,200,200 };
		// Only perform this pattern one time (-1 means "do not repeat")
		 
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			
		    VibrationEffect vibrationEffect;
		    vibrationEffect  = VibrationEffect.createWaveform(pattern, -1);
		
		    AudioAttributes attributes = new AudioAttributes.Builder()
	        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
	        .setUsage(AudioAttributes.USAGE_ALARM)
	        .build();
		    // On O and later the vibration carries alarm-usage audio attributes. Older releases
		    // take the plain pattern call below.
		    vib.vibrate(vibrationEffect, attributes);
		}
		else{		   
			vib.vibrate(pattern, -1);
		}		
		
		
	}
	
	@SuppressLint("NewApi")
	private void messageVibe2_old() {		
		if(vib == null) vib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		// Three pairs of 200 ms pulses with 500 ms pauses between pairs, 2800 ms in total, played
		// once.
		long[] pattern = { 0, 200, 200, 200,500,200,200,200,500,200,200,200 };

		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
		    vib.vibrate(VibrationEffect.createWaveform(pattern, -1));
		}
		else{
		    vib.vibrate(pattern, -1);
		}
		 
	}
	
	private void messageVibe2() {		
		if(vib == null) vib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		// Same 2800 ms pattern as above, but always passed through the long-array vibrate call,
		// whatever the release.
		long[] pattern = { 0, 200, 200, 200,500,200,200,200,500,200,200,200 };
		vib.vibrate(pattern, -1);		 
	}
	

	public void playSoundAlarm(){
		// Each call replaces playSoundHandler and playSoundRunnable. stopSounds can cancel only
		// the ones stored last.
		audioManager.setMode(AudioManager.MODE_NORMAL);
		playSoundHandler = new Handler();
		playSoundRunnable = new Runnable() {					
			public void run() {  												
				if (Looper.myLooper() == null) {
					Looper.prepare();
				}
  				                      
				setSoundAlarm(R.raw.short_alarm2, 1);
					
			}

		};
		playSoundHandler.postDelayed(playSoundRunnable, 1000);
		
	}
	
	public void setSoundAlarm(int alarmID, int fadeIn){
		
		if(audioManager == null){
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int actVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		// Android 9
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
			int minVolume = audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
			int newVolume = (maxVolume - minVolume)/4;			
			newVolume += minVolume;
			if(actVolume < newVolume)actVolume = newVolume;
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, actVolume, 0);			
		if(alarmSound != null){
			alarmSound.release();
		}
		alarmSound = MediaPlayer.create(getApplicationContext(), alarmID);
		alarmSound.start();
		alarmSound.setLooping(false);		
		
	}
	
	private void stopSounds(){
		
		// Stops a sound that is playing; reset() returns the player to its idle state. Pending
		// delayed starts are cancelled as well, also before the first sound has started.
		if(alarmSound != null && alarmSound.isPlaying()){
			// The reset player stays in alarmSound and is released by the next sound call or by
			// onDestroy.
			alarmSound.stop();				
			alarmSound.reset();
		}
		
		if(playSoundHandler != null){				
			playSoundHandler.removeCallbacks(playSoundRunnable);
			playSoundHandler = null;				
		}
		if(playerHandler != null){
			playerHandler.removeCallbacks(playerRunnable);
			playerHandler = null;
		}
		
	}
	
	/**
	 * SharedPreferences has no double type, so the raw IEEE bits are stored as a long. Reading
	 * back needs Double.longBitsToDouble on getLong.
	 */
	public void setPrefDouble(String key, double lat){
		prefs.edit().putLong(key, Double.doubleToLongBits(lat)).commit();
	}
	
	private boolean checkLastLoadRefresh(long timeDif){
		
		long actTime = System.currentTimeMillis();
		long lastLoadRefresh = prefs.getLong("LastLoadRefresh", 0);
		// Strictly greater than. With timeDif 180000, a stamp exactly 180000 ms old still returns
		// false.
		if(actTime - lastLoadRefresh > timeDif){
			return true;
		}
		
		return false;					
	}
	
	private void checkBatteryState() {
		
		int level = getBatteryLevel();
		boolean charging = isBatteryCharging();
		 		
		if(!charging) {
			Log.e("BatteryCharging", "false");
			Log.e("BatteryLevel", "_" + level);
			if(level <= 20) {
				if(prefs.getInt("LastBatteryLevel", 0) > 20){
					sendBatteryWarning();
				}					
			}
		}				
		else{
			Log.e("BatteryCharging", "true");
		}
		prefs.edit().putInt("LastBatteryLevel", level).commit();
	}
	
	private int getBatteryLevel() {
        BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
        
        // BATTERY_PROPERTY_CAPACITY is the remaining charge as a percentage from 0 to 100.
        int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
       
        return batLevel;
       
        }
	
	private boolean isBatteryCharging() {
        // Registering a null receiver registers nothing and only returns the sticky battery
        // intent. Both charging and full count as charging.
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                             status == BatteryManager.BATTERY_STATUS_FULL;

        return isCharging;
    }
	
	private void sendBatteryWarning() {
		
		 
	}
	
	
}
