/*
 * Runs the in-call screen for a SIP call held by the SIPManager singleton's provider. onCreate
 * either sends the user back to MainActivity when the provider has no live call, or sets up the
 * audio mode, proximity wake lock, Bluetooth receiver, ringer and views. Other code pushes status,
 * duration and hold changes through the public update methods. Each of those stores the value in a
 * field and posts a small Runnable to the handler made in onCreate, so the view change runs on the
 * UI thread. Button clicks go through onClick, typed dialpad characters become tones and DTMF, and
 * endCall tears down audio, listeners and SIPManager's link to this screen before finishing.
 */
package com.jalrato.odial;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrato.odial.media.ChannelSelector;
import com.jalrato.odial.sip.SIPManager;
import com.jalrato.odial.sip.SIPProvider;
import com.jalrato.odial.ui.DialpadEditText;
import com.jalrato.odial.util.AppLog;
import com.jalrato.odial.util.CallState;
import com.jalrato.odial.util.Ringer;
import com.jalrato.odial.util.Util;

/**
 * Implements SensorEventListener itself, so this object is registered with the proximity sensor in
 * onCreate and onResume and removed in onPause, onStop and endCall.
 */
public class CallScreenActivity extends Activity implements SensorEventListener {

	/**
	 * Request code for the system enable-Bluetooth dialog; onActivityResult compares it to
	 * recognise that dialog's result.
	 */
	private static final int REQUEST_ENABLE_BT = 1;

	/**
	 * Stores the accept button and its separator and shows both. The separator field must be set
	 * here because CallAcceptButtonsRunnable, posted right after, toggles it along with the
	 * button.
	 */
	private static void initBtnCallAccept(final CallScreenActivity callScreenActivity, View callAcceptImageButton) {
		callScreenActivity.btnCallAccept = (ImageButton) callAcceptImageButton;
		callScreenActivity.btnCallAccept.setVisibility(View.VISIBLE);
		callScreenActivity.btnSeperator = (LinearLayout) callScreenActivity.findViewById(R.id.btnSeperator);
		callScreenActivity.btnSeperator.setVisibility(View.VISIBLE);
	}

	/**
	 * Colours the Bluetooth button from adapter and routing state. With no adapter it is hidden
	 * and disabled; with the adapter off it is gray; with the adapter on it is red when neither
	 * A2DP nor SCO audio is active and green when one is. mAudioManager and mBluetoothAdapter must
	 * already be set, which onCreate does first. The method runs again from
	 * CallBluetoothButtonRunnable once Bluetooth audio appears.
	 */
	private static void initBtnCallBluetooth(final CallScreenActivity callScreenActivity, View btnCallBluetooth) {
		callScreenActivity.btnCallBluetooth = (ImageButton) btnCallBluetooth;
		if (callScreenActivity.mAudioManager.isBluetoothA2dpOn() || callScreenActivity.mAudioManager.isBluetoothScoOn()) {
			AppLog.e("Bluetooth", "Audio enable");
		}
		if (callScreenActivity.mBluetoothAdapter == null) {
			callScreenActivity.btnCallBluetooth.setVisibility(View.GONE);
			callScreenActivity.btnCallBluetooth.setEnabled(false);
		} else {
			if (callScreenActivity.mBluetoothAdapter.isEnabled()) {
				if (!callScreenActivity.mAudioManager.isBluetoothA2dpOn() && !callScreenActivity.mAudioManager.isBluetoothScoOn()) {
					// setBackground exists from API 16 (Jelly Bean); older releases fall back to
					// setBackgroundDrawable. The same split is repeated for every button
					// background in this class.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						callScreenActivity.btnCallBluetooth.setBackground(callScreenActivity.getResources().getDrawable(R.drawable.rb__button_inverse_red_pressed));
					else
						callScreenActivity.btnCallBluetooth.setBackgroundDrawable(callScreenActivity.getResources().getDrawable(R.drawable.rb__button_inverse_red_pressed));
					Toast.makeText(callScreenActivity, "Bluetooth audio disabled", Toast.LENGTH_SHORT).show();
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						callScreenActivity.btnCallBluetooth.setBackground(callScreenActivity.getResources().getDrawable(R.drawable.rb__button_inverse_green_pressed));
					else
						callScreenActivity.btnCallBluetooth.setBackgroundDrawable(callScreenActivity.getResources().getDrawable(R.drawable.rb__button_inverse_green_pressed));
					// With the advanced audio setting on, the mode drops to MODE_NORMAL while
					// Bluetooth audio is active; the receiver's STATE_OFF branch puts
					// callAudioMode back.
					if (Util.isAdvanceAudioModeEnabled(SIPManager.getInstance().mainActivity)) {
						callScreenActivity.mAudioManager.setMode(AudioManager.MODE_NORMAL);
						AppLog.e("AudioMode", "Normal");
					}
					Toast.makeText(callScreenActivity, "Bluetooth audio enabled", Toast.LENGTH_SHORT).show();
				}
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					callScreenActivity.btnCallBluetooth.setBackground(callScreenActivity.getResources().getDrawable(R.drawable.rb__button_inverse_gray));
				else
					callScreenActivity.btnCallBluetooth.setBackgroundDrawable(callScreenActivity.getResources().getDrawable(R.drawable.rb__button_inverse_gray));
			}
			// Scale type and vertical padding are reapplied after each background change so the
			// icon stays centred and fitted.
			callScreenActivity.btnCallBluetooth.setScaleType(ScaleType.CENTER_INSIDE);
			callScreenActivity.btnCallBluetooth.setPadding(0, 10, 0, 10);
		}
	}

	private static void initBtnCallEnd(CallScreenActivity callScreenActivity, View callImageButton) {
		callScreenActivity.btnCallEnd = (ImageButton) callImageButton;
		callScreenActivity.btnCallEnd.setVisibility(View.VISIBLE);
	}

	private static void initBtnCallMute(CallScreenActivity callScreenActivity, View btnCallMute) {
		callScreenActivity.btnCallMute = (ImageButton) btnCallMute;
	}

	private static void initBtnCallSpeaker(CallScreenActivity callScreenActivity, View btnCallSpeaker) {
		callScreenActivity.btnCallSpeaker = (ImageButton) btnCallSpeaker;
	}

	private static void initBtnKeyPad(CallScreenActivity callScreenActivity, View btnKeyPad) {
		callScreenActivity.btnKeyPad = (ImageButton) btnKeyPad;
	}

	private static void initCallDurationView(final CallScreenActivity callScreenActivity, TextView callDurationView) {
		callScreenActivity.callDurationView = callDurationView;
	}

	private static void initCallStatusView(final CallScreenActivity callScreenActivity, TextView callStatusView) {
		callScreenActivity.callStatusView = callStatusView;
	}

	/**
	 * Resolves the contact name from dialNumber, so dialNumber must already be read from the
	 * intent extras before this runs.
	 */
	private static void initDialNameView(final CallScreenActivity callScreenActivity, TextView dialNameView) {
		callScreenActivity.dialNameView = dialNameView;
		String dialName = Util.getContactNameFromNumber(callScreenActivity.dialNumber);
		callScreenActivity.dialNameView.setText(dialName);
	}

	private static void initDialNumberView(final CallScreenActivity callScreenActivity, TextView dialNumberView) {
		callScreenActivity.dialNumberView = dialNumberView;
		callScreenActivity.dialNumberView.setText(callScreenActivity.dialNumber);
	}

	/**
	 * Prepares the DTMF entry field. It uses the 12-key keyboard constant as raw input type and
	 * hides the cursor. The caret is pinned to the end on click and after each edit. Delete is
	 * swallowed and the end-call key is routed to endCall.
	 */
	private static void initDtmfNumberView(final CallScreenActivity callScreenActivity, DialpadEditText dtmfNumberView) {
		callScreenActivity.dtmfNumberView = dtmfNumberView;
		callScreenActivity.dtmfNumberView.setRawInputType(Configuration.KEYBOARD_12KEY);
		callScreenActivity.dtmfNumberView.setSelected(false);
		callScreenActivity.dtmfNumberView.setCursorVisible(false);
		callScreenActivity.dtmfNumberView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callScreenActivity.dtmfNumberView.setSelection(callScreenActivity.dtmfNumberView.getText().length());
			}
		});
		callScreenActivity.dtmfNumberView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_ENDCALL:
					callScreenActivity.endCall();
					// Returning false leaves the key event for other handlers after endCall has
					// run.
					return false;
				case KeyEvent.KEYCODE_DEL:
					// Consuming delete blocks backspace, so the field only grows and its last
					// character is always the one just typed, which onTextChanged relies on.
					return true;
				}
				return false;
			}
		});
		callScreenActivity.dtmfNumberView.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				callScreenActivity.dtmfNumberView.setSelection(callScreenActivity.dtmfNumberView.getText().length());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Nothing is played or sent while the provider is READY (no call set up) or when
				// the text is empty; otherwise only the last character, the newest key, is
				// handled.
				if (SIPManager.getInstance().sipProvider.callState == CallState.READY || s.length() == 0)
					return;
				char ch = s.charAt(s.length() - 1);
				int code = ch;
				try {
					// Codes 48–57 are '0'–'9', so code % 48 is the digit itself, which equals
					// ToneGenerator's DTMF tone for that digit. For example, '7' is 55 and 55 % 48
					// = 7. Code 35 is '#' (pound tone) and 42 is '*' (star tone); each tone lasts
					// 100 ms, and any failure is swallowed.
					if (code >= 48 && code <= 57)
						Ringer.playTone(code % 48, 100);
					else if (code == 35)
						Ringer.playTone(ToneGenerator.TONE_DTMF_P, 100);
					else if (code == 42)
						Ringer.playTone(ToneGenerator.TONE_DTMF_S, 100);
				} catch (Exception e) {
				}
				// The character is sent as DTMF whether or not a tone branch matched or the tone
				// call threw.
				SIPManager.getInstance().sipProvider.iMediaDataSend.sendDTMF(ch);
			}
		});
	}

	/**
	 * Set only when the intent carries an "incoming" extra; decides whether the accept button
	 * stays visible, here and after a LayoutRunnable rebuild.
	 */
	private boolean is_incoming = false;
	/**
	 * Mode read back in onCreate after communication or in-call mode is set, before an incoming
	 * call switches to ringtone mode. acceptCall and the Bluetooth-off branch restore it.
	 */
	private int callAudioMode = 0;
	/**
	 * Follows Bluetooth adapter on/off changes while the screen is open. It is registered in
	 * onCreate only when an adapter exists, and unregistered in endCall or onDestroy.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_ON:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						btnCallBluetooth.setBackground(getResources().getDrawable(R.drawable.rb__button_inverse_red_pressed));
					else
						btnCallBluetooth.setBackgroundDrawable(getResources().getDrawable(R.drawable.rb__button_inverse_red_pressed));
					btnCallBluetooth.setScaleType(ScaleType.CENTER_INSIDE);
					btnCallBluetooth.setPadding(0, 10, 0, 10);
					Toast.makeText(callScreenActivity, "Bluetooth audio disabled", Toast.LENGTH_SHORT).show();
					// Instead of a single check, a background thread polls for A2DP or SCO once a
					// second. It checks at most nine times, since ++iTry < 10 stops when iTry
					// reaches 10. On the first hit it posts the button refresh to the UI thread
					// through updateBtnCallBluetooth.
					new Thread(new Runnable() {
						public void run() {
							int iTry = 0;
							while (++iTry < 10) {
								if (mAudioManager.isBluetoothA2dpOn() || mAudioManager.isBluetoothScoOn()) {
									updateBtnCallBluetooth();
									break;
								} else {
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}).start();
					break;
				// Adapter off grays the button. With the advanced audio setting on, it also
				// restores callAudioMode, undoing the MODE_NORMAL switch made when Bluetooth audio
				// was active.
				case BluetoothAdapter.STATE_OFF:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						btnCallBluetooth.setBackground(getResources().getDrawable(R.drawable.rb__button_inverse_gray));
					else
						btnCallBluetooth.setBackgroundDrawable(getResources().getDrawable(R.drawable.rb__button_inverse_gray));
					btnCallBluetooth.setScaleType(ScaleType.CENTER_INSIDE);
					btnCallBluetooth.setPadding(0, 10, 0, 10);
					if (Util.isAdvanceAudioModeEnabled(SIPManager.getInstance().mainActivity)) {
						mAudioManager.setMode(callAudioMode);
						AppLog.e("AudioMode", callAudioMode + "");
					}
					break;
				}
			}
		}
	};
	/**
	 * Status text to restore when a hold ends. updateCallStatus keeps it equal to the latest
	 * status, so only updateCallHoldStatus makes the two differ.
	 */
	String oldCallStatus = "";
	private MyPhoneStateListener phoneStateListener = new MyPhoneStateListener();
	/**
	 * Each Runnable is built once and reposted through handler. It reads the activity's fields
	 * when it runs, not when it was posted, so it shows the latest value.
	 */
	private DialNumberRunnable dialNumberRunnable = new DialNumberRunnable();
	private DialNameRunnable dialNameRunnable = new DialNameRunnable();
	private DtmfNumberRunnable dtmfNumberRunnable = new DtmfNumberRunnable();
	private CallStatusRunnable callStatusRunnable = new CallStatusRunnable();
	private CallDurationRunnable callDurationRunnable = new CallDurationRunnable();
	private CallMuteButtonRunnable callMuteButtonRunnable = new CallMuteButtonRunnable();
	private CallBluetoothButtonRunnable callBluetoothButtonRunnable = new CallBluetoothButtonRunnable();
	private CallSpeakerOnButtonRunnable callSpeakerOnButtonRunnable = new CallSpeakerOnButtonRunnable();
	private CallEndButtonsRunnable callEndButtonRunnable = new CallEndButtonsRunnable();
	private CallAcceptButtonsRunnable callAcceptButtonRunnable = new CallAcceptButtonsRunnable();
	/**
	 * Tracks the speakerphone state the speaker button last set; endCall turns the speaker off
	 * without resetting this flag.
	 */
	private boolean callSpeakerOn = false;
	/**
	 * True while the mute button has paused the provider's media sender; it flips only after pause
	 * or resumeMedia returns without throwing.
	 */
	public boolean callMute = false;
	private String dtmfNumber = "";
	/**
	 * Set true by every proximity event before the wake-lock checks run.
	 */
	private boolean proximity = false;
	private AudioManager mAudioManager = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Rebuilds the whole layout when posted; endCall removes any pending post before finishing.
	 */
	private LayoutRunnable layoutRunnable = new LayoutRunnable();

	/**
	 * Answers an incoming call. It swaps the ringtone mode for the saved call mode, stops the ring
	 * and hides the accept button. Then it calls the provider's acceptCall on a new thread after a
	 * 10 ms pause, so the caller's thread never waits on SIP work.
	 */
	public void acceptCall() {
		// Restore audio mode
		mAudioManager.setMode(callAudioMode);
		// Stop Ringing Sound
		ringer.stopRinging();
		// Update the Accept Button Status
		updateCallAcceptButton(false);
		// Accept Call
		new Thread() {
			public void run() {
				try {
					Thread.sleep(10);
				} catch (InterruptedException ie) {

				}
				SIPManager.getInstance().sipProvider.acceptCall();
			}
		}.start();
	}

	/**
	 * Tears the call down in a fixed order. It shows a disconnecting status and stops ringing,
	 * then sends BYE and resets channels on a worker thread. It restores normal audio with speaker
	 * off and microphone unmuted, and drops the sensor, receiver and telephony listener. Last, it
	 * clears SIPManager's link and any queued rebuild, then finishes after a 200 ms pause on the
	 * calling thread.
	 */
	public void endCall() {
		updateCallStatus("Disconnecting ...");
		// Stop Ringing Sound
		ringer.stopRinging();
		new Thread() {
			@Override
			public void run() {
				try {
					if (sipProvider != null)
						sipProvider.bye();
					// Channels are reset even when sipProvider is null; any exception from BYE or
					// the reset is swallowed so the screen still closes.
					ChannelSelector.getInstance().InitChannels(sipProvider);
				} catch (Exception e) {

				}
			}
		}.start();
		// set audio mode to normal
		if (Util.isAdvanceAudioModeEnabled(SIPManager.getInstance().mainActivity)) {
			AppLog.e("ModeSet", "MODE_NORMAL is set");
		}
		mAudioManager.setMode(AudioManager.MODE_NORMAL);
		// turn off speaker and unmute microphone
		mAudioManager.setSpeakerphoneOn(false);
		mAudioManager.setMicrophoneMute(false);
		// unregister sensor & receiver
		try {
			sensorManager.unregisterListener(this);
			// unregisterReceiver throws when the receiver was never registered, as on devices
			// without a Bluetooth adapter, and on a second call; the catch absorbs both.
			unregisterReceiver(mReceiver);
		} catch (Exception e) {

		}
		// unregister phone state listener
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		// set call activity status
		SIPManager.getInstance().CallScreenActivityState = 0;
		SIPManager.getInstance().callScreen = null;
		// Removing the queued rebuild stops it from calling setContentView on an activity that is
		// finishing.
		handler.removeCallbacks(layoutRunnable);
		try {
			Thread.sleep(200);
		} catch (Exception e) {

		}
		// finish Call Activity
		this.finish();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Dispatches clicks by view id; any other id, such as the keypad button, opens the soft
	 * keyboard on the DTMF field. The 200 ms sleeps before ending, speaker and mute run on the UI
	 * thread and block it for that time.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCall:
			acceptCall();
			break;
		case R.id.btnCallEnd:
			// wait for 200ms before ending the call
			try {
				Thread.sleep(200);
			} catch (InterruptedException ie) {

			}
			endCall();
			break;
		case R.id.btnCallBluetooth:
			try {
				// If the adapter is off, the system enable dialog is started and onActivityResult
				// handles its answer; if it is on, the adapter is disabled directly. In both cases
				// the state broadcast then recolours the button through mReceiver.
				if (!mBluetoothAdapter.isEnabled()) {
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				} else {
					mBluetoothAdapter.disable();
				}
				btnCallBluetooth.setScaleType(ScaleType.CENTER_INSIDE);
				btnCallBluetooth.setPadding(0, 10, 0, 10);
			} catch (Exception e) {

			}
			break;
		case R.id.btnCallSpeaker:
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
			try {
				// The background shows the new state: gray when the speaker is being turned off,
				// green when turned on. The flag flips after the AudioManager call, so a throw
				// there leaves it unchanged.
				if (callSpeakerOn) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						btnCallSpeaker.setBackground(getResources().getDrawable(R.drawable.rb__button_inverse_gray));
					else
						btnCallSpeaker.setBackgroundDrawable(getResources().getDrawable(R.drawable.rb__button_inverse_gray));
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						btnCallSpeaker.setBackground(getResources().getDrawable(R.drawable.rb__button_inverse_green_pressed));
					else
						btnCallSpeaker.setBackgroundDrawable(getResources().getDrawable(R.drawable.rb__button_inverse_green_pressed));
				}
				btnCallSpeaker.setScaleType(ScaleType.CENTER_INSIDE);
				btnCallSpeaker.setPadding(0, 10, 0, 10);
				mAudioManager.setSpeakerphoneOn(!callSpeakerOn);
				callSpeakerOn = !callSpeakerOn;
			} catch (Exception e) {
				AppLog.e("CallScreen", "Failed to work with Speaker Phone");
			}
			break;
		case R.id.btnCallMute:
			// Mute acts only while the provider reports voice running; otherwise the click does
			// nothing. Muting calls pause on the media sender and turns the button red; unmuting
			// calls resumeMedia and turns it gray.
			if (sipProvider.voiceRunning) {
				try {
					Thread.sleep(200);
				} catch (Exception e) {
				}
				try {
					if (callMute) {
						SIPManager.getInstance().sipProvider.iMediaDataSend.resumeMedia();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							btnCallMute.setBackground(getResources().getDrawable(R.drawable.rb__button_inverse_gray));
						else
							btnCallMute.setBackgroundDrawable(getResources().getDrawable(R.drawable.rb__button_inverse_gray));
					} else {
						SIPManager.getInstance().sipProvider.iMediaDataSend.pause();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
							btnCallMute.setBackground(getResources().getDrawable(R.drawable.rb__button_inverse_red_pressed));
						else
							btnCallMute.setBackgroundDrawable(getResources().getDrawable(R.drawable.rb__button_inverse_red_pressed));
					}
					btnCallMute.setScaleType(ScaleType.CENTER_INSIDE);
					btnCallMute.setPadding(0, 10, 0, 10);
					callMute = !callMute;
				} catch (Exception e) {
					AppLog.e("CallScreen", "Failed to work with Speaker Phone");
				}
			}
			break;
		default:
			showSoftKeyboard(dtmfNumberView);
			break;
		}
	}

	/**
	 * Goes back to MainActivity when callState is READY, INITIATING or BYE. Otherwise it lets the
	 * window show over the lock screen and turn the screen on, then sets up state in an order
	 * later steps depend on: handler and provider link first, then sensor, audio mode and
	 * receiver, ringer and extras, and views last, because the init helpers read dialNumber and
	 * mAudioManager.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// go back to the main screen if there is no active call
		if (SIPManager.getInstance().sipProvider.callState == CallState.READY
				|| SIPManager.getInstance().sipProvider.callState == CallState.INITIATING || SIPManager.getInstance().sipProvider.callState == CallState.BYE) {
			Intent dialogIntent = new Intent(this, MainActivity.class);
			dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(dialogIntent);
			this.finish();
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			// Initialize Variables
			handler = new Handler();
			sipProvider = SIPManager.getInstance().sipProvider;
			SIPManager.getInstance().callScreen = this;
			callSpeakerOn = false;
			callMute = false;
			dtmfNumber = "";
			// Create Proximity Lock
			PowerManager pm = ((PowerManager) getSystemService(Context.POWER_SERVICE));
			try {
				// This wake-lock level lets the proximity sensor switch the screen off; the lock
				// is only acquired and released in onSensorChanged. If creation throws,
				// proximityLock stays null, and every later use checks for that.
				proximityLock = pm.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MobileDialer");
			} catch (Exception e) {
				AppLog.e("MobileDialer", "ProximityLock: ", e);
			}
			// Register Proximity Sensor
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (Util.isAdvanceAudioModeEnabled(SIPManager.getInstance().mainActivity)) {
				AppLog.e("ModeSet", "MODE_IN_COMMUNICATION is set");
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			} else {
				AppLog.e("ModeSet", "MODE_IN_CALL is set");
				mAudioManager.setMode(AudioManager.MODE_IN_CALL);
			}

			// Reading the mode back stores what the system now reports, captured before an
			// incoming call changes it to ringtone mode.
			callAudioMode = mAudioManager.getMode();

			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter != null) {
				IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
				this.registerReceiver(mReceiver, filter);
			}
			ringer = new Ringer(this);

			// read the dialed number and the incoming flag from the extras
			Bundle extras = getIntent().getExtras();
			if (extras != null && extras.containsKey("dialedNumber")) {
				dialNumber = extras.getString("dialedNumber");
				extras.remove("dialedNumber");
			}
			// Only the presence of the "incoming" key matters, not its value.
			if (extras != null && extras.containsKey("incoming")) {
				is_incoming = true;
				extras.remove("incoming");
				// ring for the incoming call
				mAudioManager.setMode(AudioManager.MODE_RINGTONE);
				ringer.ring();
			}
			callScreenActivity = this;
			// Update the Status Variables
			SIPManager.getInstance().CallScreenActivityState = 1;
			// Layout of Call Screen
			Util.GetScreenOrientation(this);
			setContentView(R.layout.activity_call_screen);
			initCallStatusView(this, (TextView) findViewById(R.id.call_screen_call_status));
			initCallDurationView(this, (TextView) findViewById(R.id.call_screen_call_duration));
			initDialNumberView(this, (TextView) findViewById(R.id.call_screen_dial_number));
			initDialNameView(this, (TextView) findViewById(R.id.txtTC));
			initDtmfNumberView(this, (DialpadEditText) findViewById(R.id.call_screen_dtmf_number));
			initBtnKeyPad(this, findViewById(R.id.call_screen_dtmf_keypad));
			initBtnCallEnd(this, findViewById(R.id.btnCallEnd));
			initBtnCallAccept(this, findViewById(R.id.btnCall));
			// update accept call button
			updateCallAcceptButton(is_incoming);
			initBtnCallMute(this, findViewById(R.id.btnCallMute));
			initBtnCallBluetooth(this, findViewById(R.id.btnCallBluetooth));
			initBtnCallSpeaker(this, findViewById(R.id.btnCallSpeaker));
			// Register Phone State Listener
			TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
			// The listener only logs when the device's own telephony goes off-hook; endCall and
			// onDestroy stop it.
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	/**
	 * Catches what endCall may not have reached. The proximity lock is released only if held,
	 * since releasing an unheld wake lock throws.
	 */
	public void onDestroy() {
		super.onDestroy();
		// endCall has done this already unless the screen closes without it
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		if (proximityLock != null && proximityLock.isHeld())
			proximityLock.release();
	}

	/**
	 * Proximity events stop while the screen is not in the foreground; onResume registers the
	 * listener again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
		// Update the Variables
		SIPManager.getInstance().CallScreenActivityState = 2;
	}

	public void onResume() {
		super.onResume();
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		// Update the Variables
		SIPManager.getInstance().CallScreenActivityState = 1;
	}

	public void onStop() {
		super.onStop();
		sensorManager.unregisterListener(this);
		SIPManager.getInstance().CallScreenActivityState = 2;
	}

	/**
	 * values[0] is the proximity reading. Below 0.5 the lock is acquired to switch the screen off;
	 * at or above it the lock is released. For example, a reading of 0 acquires and a reading of 5
	 * releases. The isHeld checks make repeated readings on the same side do nothing.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.values[0] < 0.5f) {
		}
		proximity = true;
		if (event.values[0] < 0.50) {
			if (proximity && proximityLock != null && !proximityLock.isHeld())
				proximityLock.acquire();
		} else {
			if (proximity && proximityLock != null && proximityLock.isHeld())
				proximityLock.release();
		}
	}

	/**
	 * The view is made focusable first because requestFocus fails on a non-focusable view; the
	 * keyboard appears only when focus was obtained. hideKeypad reverses this.
	 */
	public void showSoftKeyboard(View view) {
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		if (view.requestFocus()) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
		}
	}

	/**
	 * Hold saves the current text and shows "On Hold"; unhold puts the saved text back. Example:
	 * "Connected", hold true shows "On Hold" with oldCallStatus "Connected"; hold false shows
	 * "Connected" again.
	 */
	public void updateCallHoldStatus(boolean hold) {
		if (hold) {
			oldCallStatus = callStatus;
			callStatus = "On Hold";
		} else {
			callStatus = oldCallStatus;
		}
		handler.post(callStatusRunnable);
	}

	/**
	 * Created on the UI thread in onCreate; every update method posts through it, so none may be
	 * called before onCreate has set up a live call.
	 */
	private Handler handler;
	private TextView dialNumberView;
	private TextView dialNameView;
	private TextView callDurationView;
	private TextView callStatusView;
	private LinearLayout btnSeperator;
	private ImageButton btnCallEnd;
	private ImageButton btnCallAccept;
	private ImageButton btnCallMute;
	private ImageButton btnCallSpeaker;
	private ImageButton btnCallBluetooth;
	private ImageButton btnKeyPad;
	private DialpadEditText dtmfNumberView;
	/**
	 * Created in onCreate and started only for incoming calls. Accept, end and the volume keys
	 * before voice starts stop it.
	 */
	public Ringer ringer;
	private String dialNumber;
	/**
	 * Latest status and duration text handed in by callers on any thread; CallStatusRunnable and
	 * CallDurationRunnable copy them into the views on the UI thread.
	 */
	private String callStatus;
	private String callDuration;
	private SIPProvider sipProvider;
	private SensorManager sensorManager;
	private Sensor proximitySensor;
	private PowerManager.WakeLock proximityLock;
	/**
	 * Set to this in onCreate; the Bluetooth receiver uses it as the Toast context.
	 */
	private CallScreenActivity callScreenActivity;

	/**
	 * Hides the soft keyboard for the view's window and makes the view unfocusable again,
	 * reversing showSoftKeyboard.
	 */
	private void hideKeypad(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		v.setFocusable(false);
		v.setFocusableInTouchMode(false);
	}

	/**
	 * Sets the Bluetooth SCO flag and then starts or stops the SCO connection to match it.
	 */
	private void SetRouteSco(Context context, boolean enable) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setBluetoothScoOn(enable);
		if (enable) {
			audioManager.startBluetoothSco();
		} else {
			audioManager.stopBluetoothSco();
		}

	}

	/**
	 * On RESULT_OK from the enable dialog, also calls enable on the adapter; the resulting state
	 * change reaches mReceiver, which recolours the button.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		if (requestCode == REQUEST_ENABLE_BT) {
			// Make sure the request was successful
			if (resultCode == RESULT_OK) {
				boolean isSuccess = mBluetoothAdapter.enable();
				if (isSuccess) {
					mBluetoothAdapter.getState();
				}

			}
		}
	}

	/**
	 * Returns true for every key except Back, so the default handler never sees them. Volume keys
	 * adjust the main activity's volume stream with the system volume UI while voice runs, and
	 * before that they only stop the ringer. Digits, '#', '*' and delete are consumed with no
	 * action, and the Call key accepts the call.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		char character;
		int deviceId = event.getDeviceId();
		KeyCharacterMap keyCharacterMap = KeyCharacterMap.load(deviceId);
		// getNumber returns the number or symbol the key carries in the device's key map, so a key
		// labelled '5' counts as a digit even if it is not KEYCODE_5.
		character = keyCharacterMap.getNumber(keyCode);
		if ((character >= '0' && character <= '9') || character == '#' || character == '*' || keyCode == KeyEvent.KEYCODE_DEL) {
			// dial pad keys: nothing to do here
		} else if (keyCode == KeyEvent.KEYCODE_CALL) {
			// answer call to pickup receiver via remote
			acceptCall();
		} else if (keyCode == KeyEvent.KEYCODE_ENDCALL) {
			// end call key is ignored
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (sipProvider.voiceRunning) {
				mAudioManager.adjustStreamVolume(SIPManager.getInstance().mainActivity.getVolumeControlStream(), AudioManager.ADJUST_LOWER,
						AudioManager.FLAG_SHOW_UI);
			} else {
				ringer.stopRinging();
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (sipProvider.voiceRunning) {
				mAudioManager.adjustStreamVolume(SIPManager.getInstance().mainActivity.getVolumeControlStream(), AudioManager.ADJUST_RAISE,
						AudioManager.FLAG_SHOW_UI);
			} else {
				ringer.stopRinging();
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return true;
	}

	/**
	 * Sets both the shown status and the saved hold status, so ending a hold after a status change
	 * shows the newest status, not an older one.
	 */
	public void updateCallStatus(String callStatus) {
		this.callStatus = callStatus;
		this.oldCallStatus = this.callStatus;
		handler.post(callStatusRunnable);
	}

	/**
	 * Posted rather than run directly because the Bluetooth polling thread calls it.
	 */
	private void updateBtnCallBluetooth() {
		handler.post(callBluetoothButtonRunnable);
	}

	/**
	 * The builder's text is copied now, so later edits to the caller's builder do not change what
	 * the runnable shows.
	 */
	public void updateCallDuration(StringBuilder callDuration) {
		this.callDuration = callDuration.toString();
		updateCallDurationView();
	}

	private void updateCallDurationView() {
		handler.post(callDurationRunnable);
	}

	/**
	 * The flag lives on the one shared runnable; if two calls queue it before it runs, each queued
	 * run uses the value from the later call.
	 */
	private void updateCallAcceptButton(boolean visible) {
		this.callAcceptButtonRunnable.setVisible(visible);
		this.handler.post(callAcceptButtonRunnable);
	}

	private final class CallAcceptButtonsRunnable implements Runnable {
		boolean is_visible = false;

		private void setVisible(boolean visible) {
			is_visible = visible;
		}

		@Override
		public void run() {
			if (is_visible) {
				btnCallAccept.setVisibility(View.VISIBLE);
				btnSeperator.setVisibility(View.VISIBLE);
			} else {
				btnCallAccept.setVisibility(View.GONE);
				btnSeperator.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reruns the full Bluetooth button setup on the UI thread, reading adapter and audio state
	 * afresh.
	 */
	private final class CallBluetoothButtonRunnable implements Runnable {
		@Override
		public void run() {
			initBtnCallBluetooth(CallScreenActivity.this, findViewById(R.id.btnCallBluetooth));
		}
	}

	private class CallDurationRunnable implements Runnable {
		@Override
		public void run() {
			callDurationView.setText(callDuration);
		}
	}

	/**
	 * End, mute and speaker runnables only re-enable their button; none of them disables it.
	 */
	private final class CallEndButtonsRunnable implements Runnable {
		@Override
		public void run() {
			btnCallEnd.setEnabled(true);
		}
	}

	private final class CallMuteButtonRunnable implements Runnable {
		@Override
		public void run() {
			btnCallMute.setEnabled(true);
		}
	}

	private final class CallSpeakerOnButtonRunnable implements Runnable {
		@Override
		public void run() {
			btnCallSpeaker.setEnabled(true);
		}
	}

	private class CallStatusRunnable implements Runnable {
		@Override
		public void run() {
			callStatusView.setText(callStatus);
		}
	}

	/**
	 * Looks the contact name up again on each run and writes it into dialNumberView.
	 */
	private class DialNameRunnable implements Runnable {
		@Override
		public void run() {
			String dialName = Util.getContactNameFromNumber(dialNumber);
			dialNumberView.setText(dialName);
		}
	}

	private class DialNumberRunnable implements Runnable {
		@Override
		public void run() {
			dialNumberView.setText(dialNumber);
		}
	}

	private class DtmfNumberRunnable implements Runnable {
		@Override
		public void run() {
			dtmfNumberView.setText(dtmfNumber);
		}
	}

	/**
	 * Repeats onCreate's view setup. When posted through handler it runs on the UI thread, so that
	 * thread is renamed and set to display priority. It reinflates the layout, rebinds view fields
	 * through the init helpers and registers the telephony listener again; unlike onCreate it does
	 * not call initDialNameView.
	 */
	private class LayoutRunnable implements Runnable {
		@Override
		public void run() {
			Thread.currentThread().setName("CallScreen Thread Runnable");
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
			setContentView(R.layout.activity_call_screen);
			initCallStatusView(CallScreenActivity.this, (TextView) findViewById(R.id.call_screen_call_status));
			initCallDurationView(CallScreenActivity.this, (TextView) findViewById(R.id.call_screen_call_duration));
			initDialNumberView(CallScreenActivity.this, (TextView) findViewById(R.id.call_screen_dial_number));
			initDtmfNumberView(CallScreenActivity.this, (DialpadEditText) findViewById(R.id.call_screen_dtmf_number));
			initBtnKeyPad(CallScreenActivity.this, findViewById(R.id.call_screen_dtmf_keypad));
			initBtnCallEnd(CallScreenActivity.this, findViewById(R.id.btnCallEnd));
			initBtnCallAccept(CallScreenActivity.this, findViewById(R.id.btnCall));
			// update accept call button
			updateCallAcceptButton(is_incoming);
			initBtnCallMute(CallScreenActivity.this, findViewById(R.id.btnCallMute));
			initBtnCallBluetooth(CallScreenActivity.this, findViewById(R.id.btnCallBluetooth));
			initBtnCallSpeaker(CallScreenActivity.this, findViewById(R.id.btnCallSpeaker));
			// Register Phone State Listener
			TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	/**
	 * Watches the device's own telephony; going off-hook is only logged and the SIP call is left
	 * untouched.
	 */
	private class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			// check call state
			if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				AppLog.e("CallScreen CallState", "Another call interrupted");
			}
		}
	}

	/**
	 * Passed as the wake-lock level to newWakeLock in onCreate.
	 */
	private static final int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;
}
