/*
 * This activity is the dialer's home screen. It keeps the typed number in a StringBuilder mirrored
 * into a DialpadEditText, turns dial pad presses into edits and DTMF tones, and starts or answers
 * calls through the shared SIPProvider before opening CallScreenActivity. Other threads and
 * classes set fields such as status, info, balance, number and duration, then post one of the
 * reusable inner Runnables to the handler, which runs them on the thread that created it in
 * onCreate. onCreate takes locks, registers with SIPManager, starts MainService and posts
 * LayoutRunnable, which builds the views, restarts the SIP provider and starts listening to
 * cellular call state. MyPhoneStateListener holds or ends the SIP call around cellular calls.
 */
package com.jalrato.odial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.jalrato.odial.media.ChannelSelector;
import com.jalrato.odial.media.MohProvider;
import com.jalrato.odial.sip.SIPManager;
import com.jalrato.odial.sip.SIPProvider;
import com.jalrato.odial.ui.AutoResizeTextView;
import com.jalrato.odial.ui.DialogExitFragment;
import com.jalrato.odial.ui.DialogMenuFragment;
import com.jalrato.odial.ui.DialogOperatorCodeFragment;
import com.jalrato.odial.ui.DialpadEditText;
import com.jalrato.odial.util.AppLog;
import com.jalrato.odial.util.ByteArray;
import com.jalrato.odial.util.CallState;
import com.jalrato.odial.util.DbHelper;
import com.jalrato.odial.util.DialerState;
import com.jalrato.odial.util.NetUtil;
import com.jalrato.odial.util.Ringer;
import com.jalrato.odial.util.Util;

import java.util.UUID;

public class MainActivity extends FragmentActivity implements SensorEventListener, DialogMenuFragment.listDialogListener {
	
	/**
	 * Acts only while SIPManager has a call screen. RINGING with voice running pauses outgoing
	 * media, discards incoming audio, starts music on hold and marks the call held; without voice
	 * it ends the SIP call. OFFHOOK only pauses and discards. IDLE stops music on hold, resumes
	 * media, stops discarding and clears the hold mark, or ends the call when voice is not
	 * running.
	 */
	private class MyPhoneStateListener extends PhoneStateListener {
		/**
		 * Kept between callbacks so the IDLE branch can stop the player that RINGING started; null
		 * while none is running.
		 */
		private MohProvider mohProvider = null;
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				if (SIPManager.getInstance().callScreen != null) {
					if (SIPManager.getInstance().sipProvider.voiceRunning) {
						try {
							if (mohProvider != null) {
								mohProvider.StopMoh();
								// Cleared after stopping, so a later IDLE does not call StopMoh on
								// the same provider again.
								mohProvider = null;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						// Reached even if StopMoh threw, because the catch only prints the trace,
						// so media is resumed in either case.
						SIPManager.getInstance().sipProvider.iMediaDataSend.resumeMedia();
						ChannelSelector.getInstance().setDiscardBuffer(false);
						SIPManager.getInstance().callScreen.updateCallHoldStatus(false);
					} else
						SIPManager.getInstance().callScreen.endCall();
				}
				AppLog.e("CallState", "Idle");
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (SIPManager.getInstance().callScreen != null) {
					if (SIPManager.getInstance().sipProvider.voiceRunning) {
						// No music on hold or hold mark here; a call that rang first keeps the
						// player started in RINGING until IDLE.
						SIPManager.getInstance().sipProvider.iMediaDataSend.pause();
						ChannelSelector.getInstance().setDiscardBuffer(true);
					}
				}
				AppLog.e("CallState", "Offhook");
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				if (SIPManager.getInstance().callScreen != null) {
					if (SIPManager.getInstance().sipProvider.voiceRunning) {
						SIPManager.getInstance().sipProvider.iMediaDataSend.pause();
						ChannelSelector.getInstance().setDiscardBuffer(true);
						try {
							// The reference is cleared before construction, so if the constructor
							// throws, mohProvider stays null and IDLE skips StopMoh.
							mohProvider = null;
							mohProvider = new MohProvider(SIPManager.getInstance().sipProvider);
							mohProvider.StartMoh();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						SIPManager.getInstance().callScreen.updateCallHoldStatus(true);
						Log.e("CallState", "Media Paused");
					} else {
						SIPManager.getInstance().callScreen.endCall();
						Log.e("CallState", "Media Ended");
					}
				}
				AppLog.e("CallState", "Ringing");
				break;
			default:
				break;
			}
		}
	}

	
	
	/**
	 * Partial wake lock taken in onCreate and held until onDestroy.
	 */
	private PowerManager.WakeLock cpuLock;
	/**
	 * Created in onCreate but acquired only by acquireLocksInCall while proximity is true;
	 * releaseLocksInCall releases it.
	 */
	private PowerManager.WakeLock proximityLock;
	/**
	 * Dim screen lock taken in onCreate, released by releaseLocksInCall on pause and taken again
	 * by acquireLocksInCall on resume.
	 */
	private PowerManager.WakeLock screenLock;
	private WifiManager.WifiLock wifiLock;
	private SensorManager sensorManager;

	/**
	 * Set true once a call is placed, accepted or resumed from onResume; every edit through
	 * appendToNumber or deleteNumber sets it back to false.
	 */
	private boolean numberLocked;
	/**
	 * Digits being dialled. ResetTextsRunnable replaces it with a fresh builder, so references to
	 * an earlier builder stop being shown. appendToNumber only adds while it is shorter than 30
	 * characters.
	 */
	private StringBuilder number;
	/**
	 * Shown after the number, separated by one space, whenever it is not empty.
	 */
	private StringBuilder duration;
	/**
	 * When non-empty, DisplayInfoRunnable shows this instead of the balance.
	 */
	private String info;
	private String balance;
	private String operatorName;
	private String operatorWebsite;
	/**
	 * Written only through initOperatorCode; getOperatorCode reads preferences instead of this
	 * field.
	 */
	public String operatorCode;
	private String status;

	private Sensor proximitySensor;

	private Handler handler;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int ACTIVITY_CONTACT_PICKER = 0;
	private static final int ACTIVITY_SETTINGS = 1;
	private static final int ACTIVITY_CALL_LOG = 2;
	/**
	 * Ids understood by ShowDialog; DIALOG_OPTIONS opens the settings activity rather than a
	 * dialog.
	 */
	private static final int DIALOG_OPTIONS = 1;
	private static final int DIALOG_OPERATOR_CODE = 3;
	private static final int DIALOG_EXIT = 7;
	private static final int DIALOG_MENU = 10;
	/**
	 * Used as the level argument to PowerManager.newWakeLock when creating proximityLock.
	 */
	private final int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 0x00000020;

	private View callImageButton;
	private View callendImageButton;
	private View btnBackspace;
	private View btnNumber0;
	private View btnOptions;

	private AutoResizeTextView operatorNameView;
	private AutoResizeTextView statusView;
	private AutoResizeTextView numberView;
	private DialpadEditText dialNumberView;
	/**
	 * Insertion point within number, in characters, used by appendToNumber and deleteNumber and
	 * applied to the edit field by the TextWatcher.
	 */
	private int dialNumberViewCursorPosition;
	private AutoResizeTextView operatorWebsiteView;
	private AutoResizeTextView infoView;
	/**
	 * While true, onDialButtonClick ignores presses unless the provider is READY, and
	 * acquireLocksInCall also takes proximityLock. releaseLocksInCall resets it to false.
	 */
	private boolean proximity;
	private Intent intentService;
	/**
	 * Set from the "background" extra in onCreate and consumed once by LayoutRunnable, which sends
	 * the task back instead of showing the splash screen.
	 */
	private boolean onBackground = false;

	/**
	 * Same object as SIPManager's sipProvider. It is created lazily by RestartSipProviderRunnable
	 * on a worker thread, so it can be null until that thread has run.
	 */
	public SIPProvider sipProvider;
	public DbHelper dataHelper;

	private Ringer ringer;

	/**
	 * Private "MobileDialer" preferences holding op_code, username, password, phone, session_id
	 * and autoservice.
	 */
	public SharedPreferences preferences;
	/**
	 * Each runnable is created once in the constructor and reused for every post. It reads the
	 * activity's fields when it runs, so if several posts are pending they all show the latest
	 * values.
	 */
	private DisplayNumberRunnable displayNumberRunnable;
	private DisplayInfoRunnable displayInfoRunnable;
	private GetOperatorCodeRunnable getOperatorCodeRunnable;
	private DisplayStatusRunnable displayStatusRunnable;
	private OperatorNameRunnable operatorNameRunnable;
	private OperatorWebsiteRunnable operatorWebsiteRunnable;
	private CallButtonsRunnable callButtonsRunnable;
	private EndCallButtonsRunnable endcallButtonsRunnable;
	private ResetTextsRunnable resetTextsRunnable;
	public RestartSipProviderRunnable restartSipProviderRunnable;
	private LayoutRunnable layoutRunnable;
	private MyPhoneStateListener phoneStateListener;
	
	
	/**
	 * These static init helpers only assign fields; LayoutRunnable and ResetTextsRunnable call
	 * them after the layout is set.
	 */
	private static void initOperatorNameView(
			final MainActivity mainActivity,
			final AutoResizeTextView operatorNameView) {
		mainActivity.operatorNameView = operatorNameView;
	}

	private static void initBalance(final MainActivity mainActivity,
			final String balance) {
		mainActivity.balance = balance;
	}

	private static void initDuration(final MainActivity mainActivity,
			final StringBuilder duration) {
		mainActivity.duration = duration;
	}

	private static void initNumber(final MainActivity mainActivity,
			final StringBuilder number) {
		mainActivity.number = number;
	}

	private static void initInfo(final MainActivity mainActivity,
			final String info) {
		mainActivity.info = info;
	}

	private static void initBtnCall(final MainActivity mainActivity,
			final View callImageButton) {
		mainActivity.callImageButton = callImageButton;
	}

	private static void initBtnEndCall(final MainActivity mainActivity,
			final View callendImageButton) {
		mainActivity.callendImageButton = callendImageButton;
	}

	private static void initBtnBackspace(final MainActivity mainActivity,
			final ImageButton backspaceImageButton) {
		mainActivity.btnBackspace = backspaceImageButton;

		// A long press on backspace empties the whole number instead of deleting one character.
		mainActivity.btnBackspace.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					mainActivity.clearNumber();
					return true;
				}
		});
	}

	private static void initStatusView(final MainActivity mainActivity,
			final AutoResizeTextView statusView) {
		mainActivity.statusView = statusView;
	}

	private static void initNumberView(final MainActivity mainActivity,
			final AutoResizeTextView numberView) {
		mainActivity.numberView = numberView;
	}

	private static void initDialNumberView(final MainActivity mainActivity,
			DialpadEditText dialNumberView) {
		mainActivity.dialNumberView = dialNumberView;

		// keeps the stored number and the cursor position in step with the edited text
		mainActivity.dialNumberView.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Works out the length change and shifts the cursor by it. For example, number "123"
			// with cursor 3 and text now "12345" gives cps 2 and cursor 5. Number "12345" with
			// cursor 5 and text "123" gives cursor 3, and a negative result is clamped to 0. When
			// appendToNumber or deleteNumber calls setText with number, the lengths already match,
			// so neither branch runs and the cursor they set is kept.
			public void afterTextChanged(Editable s) {
				int cps = 0;
				if (mainActivity.number.toString() != s.toString()
						&& mainActivity.number.length() < s.length()) {
					cps = s.length() - mainActivity.number.length();
					mainActivity.number.setLength(0);
					mainActivity.number.append(s.toString());
					mainActivity.dialNumberViewCursorPosition += cps;
				} else if (mainActivity.number.toString() != s.toString()
						&& mainActivity.number.length() > s.length()) {
					cps = mainActivity.number.length() - s.length();
					mainActivity.number.setLength(0);
					mainActivity.number.append(s.toString());
					cps = mainActivity.dialNumberViewCursorPosition - cps;
					mainActivity.dialNumberViewCursorPosition = cps < 0 ? 0
							: cps;
				}
				// setSelection throws when the position is past the end of the text; the fallback
				// moves the cursor to the end instead.
				try {
					mainActivity.dialNumberView
							.setSelection(mainActivity.dialNumberViewCursorPosition);
				} catch (Exception ex) {
					mainActivity.dialNumberViewCursorPosition = s.length();
					mainActivity.dialNumberView
							.setSelection(mainActivity.dialNumberViewCursorPosition);
				}
			}
		});

		mainActivity.dialNumberView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Remembers where the user tapped, so the next digit is inserted there.
				mainActivity.dialNumberViewCursorPosition = mainActivity.dialNumberView
						.getSelectionStart();
			}
		});

		// On API level 10 and below, the input type is cleared while the touch is handled and then
		// restored. The touch still moves the cursor, but a TYPE_NULL field does not bring up the
		// soft keyboard.
		if (Build.VERSION.SDK_INT <= 10)
		{
			mainActivity.dialNumberView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					DialpadEditText edittext = (DialpadEditText) v;
					int inType = edittext.getInputType();
					edittext.setInputType(0);
					edittext.onTouchEvent(event);
					edittext.setInputType(inType);
					return true;

				}
			});
		}
	}

	private static void initWebsiteView(final MainActivity mainActivity,
			final AutoResizeTextView operatorWebsiteView) {
		mainActivity.operatorWebsiteView = operatorWebsiteView;
	}

	private static void initInfoView(final MainActivity mainActivity,
			final AutoResizeTextView infoView) {
		mainActivity.infoView = infoView;
	}

	/**
	 * Runnables are built here, before onCreate, so posts from other classes never find them null.
	 * onCreate renames the thread again.
	 */
	public MainActivity() {
		displayNumberRunnable = new DisplayNumberRunnable();
		displayInfoRunnable = new DisplayInfoRunnable();
		getOperatorCodeRunnable = new GetOperatorCodeRunnable();
		displayStatusRunnable = new DisplayStatusRunnable();
		operatorNameRunnable = new OperatorNameRunnable();
		operatorWebsiteRunnable = new OperatorWebsiteRunnable();
		callButtonsRunnable = new CallButtonsRunnable();
		endcallButtonsRunnable = new EndCallButtonsRunnable();
		resetTextsRunnable = new ResetTextsRunnable();
		restartSipProviderRunnable = new RestartSipProviderRunnable();
		layoutRunnable = new LayoutRunnable();
		phoneStateListener = new MyPhoneStateListener();
		proximity = false;
		Thread.currentThread().setName("MainActivityThread");
	}

	/**
	 * Only RESULT_OK is acted on. The call log returns the number in its "number" extra. The
	 * contact picker returns a URI that Util.RetrieveContactNumber resolves, and any failure there
	 * is swallowed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		String number;
		switch (resultCode) {
		case Activity.RESULT_OK:
			final Uri data;
			final Object numberExtra;
			switch (requestCode) {
			case ACTIVITY_CALL_LOG:
				numberExtra = intent.getExtras().get("number");
				if (numberExtra != null) {
					updateNumber(numberExtra.toString());
				}
				break;
			case ACTIVITY_CONTACT_PICKER:
				try {
					AppLog.d("contact", "Response: " + intent.toString());

					data = intent.getData();
					number = Util.RetrieveContactNumber(data);
					updateNumber(number);

				} catch (Exception e) {
				}
				break;
			}

			break;
		case Activity.RESULT_CANCELED:
			break;
		}

	}

	public static void initOperatorCode(final MainActivity mainActivity,
			final String operatorCode) {
		mainActivity.operatorCode = operatorCode;
	}

	/**
	 * Stops the service and finishes at once, while SIP shutdown runs on its own thread holding
	 * the activity's monitor, the same lock restartSipProvider takes. bye and stop are each
	 * guarded separately, so stop still runs when bye throws.
	 */
	public void exit() {

		stopService(intentService);
		new Thread() {
			public void run() {
				synchronized (MainActivity.this) {
					if (sipProvider != null) {
						sipProvider.exit();
						sipProvider.closeAuthRequest(true);
						SIPManager.getInstance().dialerSession = "";
						DialerState.getInstance().reportSubmitted = false;

						try {
							sipProvider.bye();
						} catch (Exception ex) {
							AppLog.e("MainActivity",
									"Bye Exception: " + ex.getMessage());
						}

						try {
							sipProvider.stop();
						} catch (Exception ex) {
							AppLog.e("MainActivity",
									"Stop Exception: " + ex.getMessage());
						}
					}
				}
			}
		}.start();

		finish();
	}

	/**
	 * Instead of adapting the layout in place, the activity is finished and restarted with its own
	 * intent. Its "background" extra is "false", so onCreate keeps the restarted activity in front.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Intent intent = getIntent();
		intent.putExtra("background", "false");
		finish();
		startActivity(intent);
	}

	/**
	 * Tasks started with "background" set to "true" are sent to the back at once; the layout, which
	 * LayoutRunnable builds later on the handler, checks the same flag.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		onBackground = false;
		Bundle data = getIntent().getExtras();
		if (data != null) {
			if ("true".equals(data.getString("background"))) {
				moveTaskToBack(true);
				onBackground = true;
			}
		}

		Thread.currentThread().setName("GUI Thread");
		handler = new Handler();

		preferences = this.getApplicationContext().getSharedPreferences(
				"MobileDialer", Context.MODE_PRIVATE);
		dataHelper = new DbHelper(this);
		// Called right after the database helper opens, before anything else in onCreate uses it.
		dataHelper.keepLast50Logs();

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		try {
			screenLock = powerManager.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK, "MobileDialer");
			// Held from here until the first onPause; onResume takes it again.
			screenLock.acquire();
		} catch (Exception ex) {
			AppLog.e("MobileDialer", "ScreenLock: ", ex);
		}

		try {
			proximityLock = powerManager.newWakeLock(
					PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MobileDialer");
		} catch (Exception ex) {
			AppLog.e("MobileDialer", "ProximityLock: ", ex);
		}

		try {
			cpuLock = powerManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "MobileDialer");
			cpuLock.acquire();
		} catch (Exception ex) {
			AppLog.e("MobileDialer", "CpuLock: ", ex);
		}

		try {
			wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(
					WifiManager.WIFI_MODE_FULL, "MobileDialer");
		} catch (Exception ex) {
			AppLog.e("MobileDialer", "WifiLock: ", ex);
		}

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		// requestWindowFeature must come before setContentView. That call happens later in
		// LayoutRunnable, so this order holds.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Registers this activity with SIPManager. State 1 marks it as alive; onDestroy sets 0,
		// and onResume relaunches the app when it reads 0.
		SIPManager.getInstance().mainActivity = this;
		SIPManager.getInstance().MainActivityState = 1;
		DialerState.getInstance().reportSubmitted = false;

		intentService = new Intent(this, MainService.class);
		startService(intentService);

		// Volume keys change the ring stream while this activity is in front.
		setVolumeControlStream(android.media.AudioManager.STREAM_RING);

		Util.setLastNetworkType(this);
		DialerState.getInstance().setDialerStartTime();

		ringer = new Ringer(this);
		// Building the layout is deferred to the handler queue. Runnables posted to the same
		// handler afterwards run after it, so they find the views bound.
		handler.post(layoutRunnable);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if ("true".equals(bundle.getString("background"))) {
				moveTaskToBack(true);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Releases locks, stops the telephony listener and detaches from SIPManager before
		// System.exit ends the process, so nothing after it runs.
		super.onDestroy();
		AppLog.e("OnDestroy", "Activity is destroying.");

		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}

		if (cpuLock != null && cpuLock.isHeld()) {
			cpuLock.release();
		}

		try {
			releaseLocksInCall();
		} catch (Exception ex) {
		}

		handler.removeCallbacks(layoutRunnable);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(
				phoneStateListener, PhoneStateListener.LISTEN_NONE);

		SIPManager.getInstance().MainActivityState = 0;
		SIPManager.getInstance().mainActivity = null;

		dataHelper.close();
		System.exit(0);
	}

	/**
	 * Opens fragment dialogs by id; unknown ids do nothing.
	 */
	protected void ShowDialog(int id) {
		switch (id) {
		case DIALOG_EXIT:
			DialogFragment newFragment = DialogExitFragment.newInstance();
		    newFragment.show(getSupportFragmentManager(), "dialog_exit");
			break;
			
		case DIALOG_OPTIONS:
			fireOptionsIntent();
			break;
		case DIALOG_MENU:
			DialogMenuFragment menuFragment = new DialogMenuFragment();
			menuFragment.show(getSupportFragmentManager(), "DialogMenuFragment");
			break;
		case DIALOG_OPERATOR_CODE:
			
			DialogOperatorCodeFragment opCodeFragment = DialogOperatorCodeFragment.newInstance();
					opCodeFragment.show(getSupportFragmentManager(),"dialog_op_code");
			
			return;
			
		}

	}

	private static void initNumberLocked(final MainActivity mainActivity,
			final boolean numberLocked) {
		mainActivity.numberLocked = numberLocked;
	}

	/**
	 * CALL and BUTTON_A do their work and then fall through to super. With autoservice enabled,
	 * BACK moves the task behind others so the activity and SIP provider keep running; otherwise
	 * it opens the exit dialog. Unlisted keys return false without calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_CALL:
			makeCall();
			break;
		case KeyEvent.KEYCODE_BUTTON_A:
			makeCall2();
			break;
		case KeyEvent.KEYCODE_ENDCALL:
			break;
		case KeyEvent.KEYCODE_MENU:
			ShowDialog(DIALOG_MENU);
			break;
		case KeyEvent.KEYCODE_BACK:
			if (preferences.contains("autoservice")) {
				if (preferences.getBoolean("autoservice", false)) {
					moveTaskToBack(true);
					return true;
				}
			}
			ShowDialog(DIALOG_EXIT);
			return true;
		default:
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Removes the character left of the view's cursor. For example, "1234" with the cursor at 2
	 * deletes index 1 and gives "134" with the cursor at 1. At position 0 nothing is removed.
	 */
	private void deleteNumber() {
		if (number.length() > 0) {
			numberLocked = false;

			dialNumberViewCursorPosition = dialNumberView.getSelectionStart();

			if (dialNumberViewCursorPosition != 0) {
				dialNumberViewCursorPosition--;

				number.deleteCharAt(dialNumberViewCursorPosition);
				dialNumberView.setText(number);
			}
		}
	}

	public void clearNumber() {

		number.setLength(0);
		number.append("");
		// The cursor is reset before setText, so the TextWatcher's setSelection uses 0.
		dialNumberViewCursorPosition = 0;
		dialNumberView.setText("");
	}
	
	/**
	 * Sends an invite for a fixed digit string on a worker thread. Unlike makeCall, it checks
	 * neither call state nor connectivity.
	 */
	private void makeCall2() {
		new Thread() {
			public void run() {
				sipProvider.sendInviteMessage(new ByteArray("786"));
			}
		}.start();
	}

	/**
	 * Needs a READY provider and a network connection; otherwise it shows a toast. A pending
	 * incoming call (acceptIncomingCall returning 1) is answered instead of dialling. An empty
	 * number loads the last dialled number without calling, so a second press dials it.
	 */
	private void makeCall() {
		if (sipProvider != null
				&& sipProvider.callState == CallState.READY
				&& NetUtil.getInstance(this).isOnline()) {

			AppLog.d("MobileDialer", "Make Call to: " + number.toString()
					+ " Incoming: " + sipProvider.acceptIncomingCall());
		
			switch (sipProvider.acceptIncomingCall()) {
			case 1:
				new Thread() {
					public void run() {
						sipProvider.acceptCall();
						initNumberLocked(MainActivity.this, true);

						Intent intent = new Intent(MainActivity.this,
								CallScreenActivity.class);
						intent.putExtra("dialedNumber", number.toString());

						startActivity(intent);
					};
				}.start();

				break;

			default:

				// Numbers over 30 characters only set the info text; updateInfo does not redraw,
				// so it shows on the next updateDisplayInfo.
				if (number.length() > 30) {

					updateInfo("Dialled number too long.");
					break;
				}else if(number.length() == 0){
						String lastDialerNumber = dataHelper.getLastDialerNumber();
						AppLog.d("MobileDialer", "lastDialerNumber: " + lastDialerNumber);
						updateNumber(lastDialerNumber);
						
					
					break;
				}
				// The number is captured before the field is cleared below, so the worker thread
				// dials the digits as they were.
				final ByteArray dialNumber = new ByteArray(number.toString());
				new Thread() {
					public void run() {
						sipProvider.invite(dialNumber);
						initNumberLocked(MainActivity.this, true);
					}
				}.start();

				Intent intent = new Intent(this, CallScreenActivity.class);
				intent.putExtra("dialedNumber", number.toString());

				startActivity(intent);
				// Clearing the field triggers the TextWatcher first. For number "12345" with
				// cursor 5 it computes cps 5, sets number to "" and moves the cursor to 0.
				this.dialNumberView.setText("");
				number.setLength(0);
			break;
			}
		} else 
		{
			Toast.makeText(getApplicationContext(), "Please check your net and registration.", Toast.LENGTH_SHORT).show();
			AppLog.e("makeCall", "Net State: "	+ NetUtil.getInstance(this).isOnline() + " "
					+ (sipProvider != null ? sipProvider.callState : null));
			AppLog.d("MobileDialer", "Call failed to: " + number);
		}

	}

	/**
	 * Opens the call screen with the caller's number and the "incoming" extra set to "true".
	 */
	public void fireIncomingCallScreen(String dialedNumber) {
		Intent intent = new Intent(this, CallScreenActivity.class);
		intent.putExtra("dialedNumber", dialedNumber);
		intent.putExtra("incoming", "true");
		startActivity(intent);
	}
	 
	/**
	 * Handles the menu dialog's item positions. Item 3 changes orientation through Util and then
	 * hides and shows the window again.
	 */
	@Override
	public void onClickMenuItem(int menuItemId){
		switch (menuItemId) {
		case 0: // settings
			fireOptionsIntent();
			break;
		case 1: // call log
			startActivityForResult(new Intent(getApplicationContext(),
					CallLogActivity.class), ACTIVITY_CALL_LOG);

			break;
		case 2: // about
			startActivity(new Intent(getApplicationContext(),
					AboutActivity.class));
			break;
		case 3:
			Util.RotateScreenOrientation();
			setVisible(false);
			setVisible(true);
			break;
		case 4: // menu exit
			ShowDialog(DIALOG_EXIT);
			break;
		default:
			break;
	  }

	}
	
	public void onClick(View button) {

		switch (button.getId()) {

		case R.id.btnContact:
			// The contact editor opens, prefilled with the number, only when a number has been
			// typed.
			if (!number.toString().isEmpty()) {

				Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
				intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, number
						.toString());
				this.startActivity(intent);
			}
			break;
		case R.id.btnCall:
			makeCall();
			break;
		case R.id.btnOptions:
			ShowDialog(DIALOG_MENU);
			break;
		case R.id.btnCallEnd:
			updateEndCallButton(false);
			// Hangs up on a worker thread and ignores any exception from bye.
			new Thread() {
				public void run() {
					try {
						if (sipProvider != null) {
							sipProvider.bye();
						}
					} catch (Exception ex) {
					}
				}
			}.start();
			break;
		case R.id.imageView1: // the operator code dialog is only offered in debug builds
			if (this.getResources().getInteger(R.integer.app_debuggeble) == 1) {
				ShowDialog(DIALOG_OPERATOR_CODE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Each digit key inserts its own label at the cursor and plays the matching DTMF tone for 100
	 * ms; hash uses TONE_DTMF_P. Backspace plays no tone.
	 */
	public void onDialButtonClick(View button) {

		if (proximity && sipProvider.callState != CallState.READY)
			return;
		switch (button.getId()) {
		case R.id.btn1:
			appendToNumber(((Button) button).getText().toString());
			Ringer.playTone(ToneGenerator.TONE_DTMF_1, 100);
			break;
		case R.id.btn2:
			appendToNumber(((Button) button).getText().toString());
			Ringer.playTone(ToneGenerator.TONE_DTMF_2, 100);
			break;
		case R.id.btn3:
			appendToNumber(((Button) button).getText().toString());
			Ringer.playTone(ToneGenerator.TONE_DTMF_3, 100);
			break;
		case R.id.btn4:
			appendToNumber(((Button) button).getText().toString());
			Ringer.playTone(ToneGenerator.TONE_DTMF_4, 100);
			break;
		case R.id.btn5:
			appendToNumber(((Button) button).getText().toString());
			Ringer.playTone(ToneGenerator.TONE_DTMF_5, 100);
			break;
		case R.id.btn6:
			appendToNumber(((Button) button).getText().toString());
			Ringer.playTone(ToneGenerator.TONE_DTMF_6, 100);
			break;
		case R.id.btn7:
			appendToNumber(((Button) button).getText().toString());
			Ringer.playTone(ToneGenerator.TONE_DTMF_7, 100);
			break;
		case R.id.btn8:
			appendToNumber(((Button) button).getText().toString());
			Ringer.playTone(ToneGenerator.TONE_DTMF_8, 100);
			break;
		case R.id.btn9:
			appendToNumber(((Button) button).getText().toString());
			Ringer.playTone(ToneGenerator.TONE_DTMF_9, 100);
			break;
		case R.id.btnStar:
			appendToNumber(((Button) button).getText().toString());
			Ringer.playTone(ToneGenerator.TONE_DTMF_S, 100);
			break;
		case R.id.btn0:
			appendToNumber(((Button) button).getText().toString());
			Ringer.playTone(ToneGenerator.TONE_DTMF_0, 100);
			break;
		case R.id.btnHash:
			appendToNumber(((Button) button).getText().toString());
			Ringer.playTone(ToneGenerator.TONE_DTMF_P, 100);
			break;
		case R.id.btnBackspace:
			deleteNumber();
			break;
		default:
			return;
		}
	}

	public void resetTexts() {
		handler.post(resetTextsRunnable);
	}

	/**
	 * Restarts only when operator code, username and password are all non-empty; otherwise it
	 * opens settings. The restart runs on a new thread, so this returns at once.
	 */
	public synchronized void restartSipProvider() {
		AppLog.e("SipProvider", "Restarting ...");

		String operatorCode = getOperatorCode();
		String username = getUsername();
		String password = getPassword();

		if (operatorCode != null && operatorCode.length() != 0
				&& username != null && username.length() != 0 && password != null
				&& password.length() != 0) {

			new Thread(this.restartSipProviderRunnable).start();

		} else {
			fireOptionsIntent();
		}
	}

	public void fireOptionsIntent() {
		startActivityForResult(new Intent(getApplicationContext(),
				SettingsActivity.class), ACTIVITY_SETTINGS);
	}

	private void fireSplashIntent() {
		Intent intent = new Intent(this, SplashActivity.class);
		startActivity(intent);
	}

	public void fireDemoIntent() {
		Intent intent = new Intent(this, DemoActivity.class);
		startActivity(intent);
	}

	public void updateInfo(String info) {
		this.info = info;
	}
	
	/**
	 * Plays the system default ringtone through RingtoneManager.
	 */
	public void playIncomingTone(){
		Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
		ringtone.play();
	}

	public void updateDisplayInfo() {
		this.handler.post(this.displayInfoRunnable);
	}

	public void updateDisplayStatus(String text) {
		updateDisplayStatus(text, false);
	}

	/**
	 * With isConcat, text is appended to the current status; for example, "Registering" plus "..."
	 * gives "Registering...". Otherwise status is replaced. Either way the redraw is posted.
	 */
	public void updateDisplayStatus(String text, boolean isConcat) {
		if (isConcat)
			this.status += text;
		else
			this.status = text;
		this.handler.post(this.displayStatusRunnable);
	}

	/**
	 * Keeps the caller's builder instead of copying it, so later changes the caller makes show on
	 * the next redraw.
	 */
	public void updateDuration(StringBuilder duration) {
		this.duration = duration;
		this.updateDisplayNumber();
	}

	public void updateDisplayNumber() {
		this.handler.post(this.displayNumberRunnable);
	}

	/**
	 * Copies into the existing builders in place, so references to them stay valid.
	 */
	public void updateDisplayNumber(String number, String duration) {
		this.number.setLength(0);
		this.number.append(number);

		this.duration.setLength(0);
		this.duration.append(duration);
		this.handler.post(this.displayNumberRunnable);

	}

	public void resetDialNumber() {
		this.handler.post(new ResetDialNumberRunnable());
	}

	/**
	 * The flag is stored on the shared runnable before posting, so quick successive calls all
	 * apply the last state.
	 */
	public void enableCallButtons(boolean state) {
		this.callButtonsRunnable.setEnabled(state);
		this.handler.post(this.callButtonsRunnable);
	}

	public void updateEndCallButton(boolean show) {
	}

	/**
	 * Clears number and then inserts s through appendToNumber. With an empty builder every path in
	 * appendToNumber leaves number equal to s and the cursor at s.length(). Exceptions are
	 * swallowed.
	 */
	public void updateNumber(String s) {
		try {
			this.number.setLength(0);
			appendToNumber(s);
		} catch (Exception ex) {
		}
	}

	/**
	 * Redraws the numberView label (lblBalance), not the edit field.
	 */
	public void updateNumberRunnable(String s) {
		this.number.setLength(0);
		this.number.append(s);
		this.updateDisplayNumber();
	}

	/**
	 * Inserts text at the cursor while number is shorter than 30. For example, "1234" with cursor
	 * 2 plus "9" gives "12934" with cursor 3. Multi-character text puts the cursor at
	 * text.length(), which is the end only when number was empty. A cursor outside the number
	 * makes substring throw, and the catch appends at the end.
	 */
	private void appendToNumber(String text) {
		numberLocked = false;
		if (number.length() < 30) {

			try {

				String dialNumber = number.toString();
				dialNumber = dialNumber.substring(0,
						dialNumberViewCursorPosition)
						+ text
						+ dialNumber.substring(dialNumberViewCursorPosition,
								this.number.length());

				if (text.length() > 1) {
					number.setLength(0);
					number.append(dialNumber);
					dialNumberViewCursorPosition = text.length();
				} else {
					number.insert(dialNumberViewCursorPosition, text);
					dialNumberViewCursorPosition++;

				}

			} catch (Exception ex) {
				number.append(text);
				dialNumberViewCursorPosition = text.length();
			}

			dialNumberView.setText(number);
		}
	}

	public String getOperatorCode() {
		return preferences.getString("op_code", "");
	}

	/**
	 * A missing id is replaced by a random UUID with its dashes removed (32 hex characters).
	 * commit writes it synchronously, so later calls read the same value back.
	 */
	public String getSessionID() {
		AppLog.e("SessionID",
				"SessionID: from "
						+ preferences.getString("session_id", ""));
		String sessionID = preferences.getString("session_id", "");

		if (sessionID == "") {
			AppLog.e("SessionID", "SessionID: failed to get from preferences");
			sessionID = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString("session_id", sessionID).commit();
		}

		AppLog.e("SessionID", "SessionID: " + sessionID);
		return sessionID;
	}

	public void getOperatorCodeFromUser() {
		this.handler.post(this.getOperatorCodeRunnable);
	}

	public void updateOperatorWebsite(String operatorWebsite) {
		this.operatorWebsite = operatorWebsite;
		this.handler.post(this.operatorWebsiteRunnable);
	}

	public void updateOperatorName(String operatorName) {
		this.operatorName = operatorName;
		this.handler.post(this.operatorNameRunnable);
	}

	@Override
	public void onPause() {
		super.onPause();
		releaseLocksInCall();
	}

	@Override
	protected void onResume() {
		super.onResume();
		acquireLocksInCall();

		// State 0 means onDestroy has run for the registered activity, so the app's launch
		// activity is started again.
		if (SIPManager.getInstance().MainActivityState == 0) {
			Intent intent = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(
							getBaseContext().getPackageName());
			startActivity(intent);
		}

		// when in idle screen - any net change that relates with the
		// sip status change
		if (SIPManager.getInstance().callScreen == null
				&& SIPManager.getInstance().RegisterForNetworkChange) {
			// Only when no call screen is active; the flag is cleared so the next resume does not
			// restart again.
			restartSipProvider();
			// prevent relaunch
			SIPManager.getInstance().RegisterForNetworkChange = false;
		}
		// go back to the call screen while a call is still running
		if (SIPManager.getInstance().callScreen != null
				&& SIPManager.getInstance().CallScreenActivityState == 2) {
			// A call screen in state 2 brings the user back to that call instead of staying on the
			// dialer.
			initNumberLocked(MainActivity.this, true);

			Intent intent = new Intent(this, CallScreenActivity.class);
			intent.putExtra("dialedNumber", number.toString());

			startActivity(intent);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		sensorManager.unregisterListener(this);
	}

	/**
	 * Undoes acquireLocksInCall; called from onPause and onDestroy. It also clears proximity.
	 */
	public void releaseLocksInCall() {
		try {
			sensorManager.unregisterListener(this);
		} catch (Exception ex) {
		}
		proximity = false;

		if (screenLock != null && screenLock.isHeld()) {
			screenLock.release();
		}

		if (proximityLock != null && proximityLock.isHeld()) {
			proximityLock.release();
		}
	}

	public void acquireLocksInCall() {
		try {
			// Sensor events are delivered on the handler's thread.
			sensorManager.registerListener(this, proximitySensor,
					SensorManager.SENSOR_DELAY_NORMAL, handler);

			if (screenLock != null && !screenLock.isHeld()) {
				screenLock.acquire();
			}

			// proximityLock is acquired only while proximity is true.
			if (proximity && proximityLock != null && !proximityLock.isHeld()) {
				proximityLock.acquire();
			}
		} catch (Exception ex) {
			AppLog.e("MobileDialer",
					"MainActivity: Exception in acquireLocksInCall");

		}
	}

	public String getUsername() {
		return preferences.getString("username", "");
	}

	public String getPassword() {
		return preferences.getString("password", "");
	}

	/**
	 * Caller id is the trimmed "phone" preference, or the username when that is blank.
	 */
	public String getPhone() {
		String callerId = preferences.getString("phone", "");
		callerId = callerId.trim();
		return (callerId.isEmpty() ? getUsername() : callerId);
	}

	/**
	 * The balance is shown only while info is empty.
	 */
	public void updateBalance(String balance) {
		this.balance = balance;
		this.updateDisplayInfo();
	}

	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {

	}

	public void onBottomMenuClick(View button) {
		switch (button.getId()) {
		case R.id.btnBottomMenuCallLog:
			startActivityForResult(new Intent(this, CallLogActivity.class),
					ACTIVITY_CALL_LOG);
			break;
		case R.id.btnBottomMenuContacts:
			// Picks from phone entries only; onActivityResult turns the returned URI into a
			// number.
			Uri uri = Uri.parse("content://contacts");
			Intent intent = new Intent(Intent.ACTION_PICK, uri);
			intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
			startActivityForResult(intent, ACTIVITY_CONTACT_PICKER);
			break;
		case R.id.btnBottomMenuSettings:
			fireOptionsIntent();
			break;
		case R.id.btnBottomMenuAbout:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * Enables or disables only the call button; the flag is read when the runnable runs.
	 */
	private final class CallButtonsRunnable implements Runnable {
		private boolean enabled;

		private void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public void run() {
			callImageButton.setEnabled(this.enabled);
		}
	}

	private final class DisplayInfoRunnable implements Runnable {
		public void run() {
			// Exceptions, such as info still being null before updateInfo, are ignored and the
			// view keeps its text.
			try {
				if (info.length() == 0) {

					infoView.setText(balance);

				} else {
					infoView.setText(info);
				}
			} catch (Exception ex) {

			}
		}
	}

	private final class DisplayNumberRunnable implements Runnable {
		public void run() {
			// With number "123" and duration "12", the view shows "123 12".
			if (duration.length() == 0) {
				numberView.setText(number);
			} else {
				numberView.setText(number);
				numberView.append(" ");
				numberView.append(duration);
			}
		}
	}

	private final class DisplayStatusRunnable implements Runnable {
		public void run() {
			statusView.setText(status);
		}
	}

	private final class EndCallButtonsRunnable implements Runnable {
		private boolean is_visible = false;

		private void setVisible(boolean isVisible) {
			is_visible = isVisible;
		}

		public void run() {
			if (is_visible)
				callendImageButton.setVisibility(View.VISIBLE);
			else
				callendImageButton.setVisibility(View.GONE);
		}
	}

	private final class GetOperatorCodeRunnable implements Runnable {
		public void run() {
			ShowDialog(DIALOG_OPERATOR_CODE);
		}
	}

	/**
	 * Binds the views, keeps the call button disabled until enableCallButtons, hides the end
	 * button and maps a long press on 0 to "+". It then queues the text reset, restarts SIP,
	 * listens for cellular call state, and finally sends the task back or shows the splash screen.
	 */
	private final class LayoutRunnable implements Runnable {
		public void run() {

			Thread.currentThread().setName("Main GUI Thread Runnable");
			Util.GetScreenOrientation(MainActivity.this);
			setContentView(R.layout.activity_main);

			initBtnCall(MainActivity.this, findViewById(R.id.btnCall));
			callImageButton.setEnabled(false);

			initBtnEndCall(MainActivity.this, findViewById(R.id.btnCallEnd));
			callendImageButton.setVisibility(View.GONE);

			initBtnBackspace(MainActivity.this,
					(ImageButton) (findViewById(R.id.btnBackspace)));

			initOperatorNameView(MainActivity.this,
					(AutoResizeTextView) findViewById(R.id.lblTitle));
			initStatusView(MainActivity.this,
					(AutoResizeTextView) findViewById(R.id.lblStatus1));
			initInfoView(MainActivity.this,
					(AutoResizeTextView) findViewById(R.id.lblStatus2));
			initNumberView(MainActivity.this,
					((AutoResizeTextView) findViewById(R.id.lblBalance)));
			initDialNumberView(MainActivity.this,
					(DialpadEditText) findViewById(R.id.txtDialNumber));

			initWebsiteView(MainActivity.this,
					(AutoResizeTextView) findViewById(R.id.lblFooter));

			btnNumber0 = findViewById(R.id.btn0);
			btnNumber0
					.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							appendToNumber("+");
							return true;
						}
					});

			btnOptions = findViewById(R.id.btnOptions);
			registerForContextMenu(btnOptions);

			// Posted, so it runs after this runnable returns, when every view is already bound.
			resetTexts();
			// Opens settings instead when credentials or operator code are missing.
			restartSipProvider();

			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
					.listen(phoneStateListener,
							PhoneStateListener.LISTEN_CALL_STATE);

			if (onBackground) {
				moveTaskToBack(true);
				onBackground = false;
			} else {
				fireSplashIntent();
			}
		}
	}

	private final class OperatorNameRunnable implements Runnable {
		public void run() {
			operatorNameView.setText(operatorName);
		}
	}

	private final class OperatorWebsiteRunnable implements Runnable {
		public void run() {
			operatorWebsiteView.setText(operatorWebsite);
		}
	}

	private final class ResetDialNumberRunnable implements Runnable {
		public void run() {
			// reset a number text and the dnumberview text
			number.setLength(0);
			dialNumberView.setText("");
		}
	}

	private final class ResetTextsRunnable implements Runnable {
		public void run() {
			// Shows the old balance before balance is reset to empty.
			infoView.setText(balance);
			statusView.setText("Initializing Dialer");
			initBalance(MainActivity.this, "");
			// Fresh builders replace number and duration, so builders passed in earlier through
			// updateDuration stop being shown.
			initNumber(MainActivity.this, new StringBuilder());
			initDuration(MainActivity.this, new StringBuilder());
			initOperatorNameView(MainActivity.this,
					(AutoResizeTextView) findViewById(R.id.lblTitle));
			initStatusView(MainActivity.this,
					(AutoResizeTextView) findViewById(R.id.lblStatus1));
			initInfoView(MainActivity.this,
					(AutoResizeTextView) findViewById(R.id.lblStatus2));
			initNumberView(MainActivity.this,
					((AutoResizeTextView) findViewById(R.id.lblBalance)));
			initDialNumberView(MainActivity.this,
					(DialpadEditText) findViewById(R.id.txtDialNumber));
			initWebsiteView(MainActivity.this,
					(AutoResizeTextView) findViewById(R.id.lblFooter));
			// Shows the new empty number in the field, which fires the TextWatcher.
			dialNumberView.setText(number);
		}
	}

	/**
	 * On first run it creates the provider and stores it in both SIPManager and the field, then
	 * resets texts and restarts the provider. Failures are only logged.
	 */
	private class RestartSipProviderRunnable implements Runnable {
		public void run() {
			try {
				if (sipProvider == null) {
					SIPManager.getInstance().sipProvider = new SIPProvider(
							MainActivity.this);
					sipProvider = SIPManager.getInstance().sipProvider;
				}
				
				resetTexts();
				sipProvider.restart();
			} catch (Exception ex) {
				AppLog.e("SipRestart", "Exception occured.");
				ex.printStackTrace();
			}
		}
	}

}
