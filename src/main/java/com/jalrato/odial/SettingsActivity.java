/*
 * Settings screen that loads account, caller ID and feature toggles from the "MobileDialer" shared
 * preferences into its views, and on confirmation checks them and writes them back before telling
 * the SIP layer how much to reinitialize. onOk compares the stored values with the edited ones to
 * pick a change mode, commits the preferences, then reinitializes channels, re-registers
 * credentials or restarts the SIP provider to match. onCancel, the bottom menu and key presses are
 * blocked with a toast until the stored username, password and operator code are all non-empty.
 * The call log and contact picker return here through onActivityResult, which hands the chosen
 * number to the main activity.
 */
package com.jalrato.odial;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrato.odial.media.ChannelSelector;
import com.jalrato.odial.sip.SIPManager;
import com.jalrato.odial.sip.SipSelector;
import com.jalrato.odial.util.AppLog;
import com.jalrato.odial.util.Branding;
import com.jalrato.odial.util.Util;

public class SettingsActivity extends Activity {

	/**
	 * Every key below is read from and written to this file; it is opened in onCreate, so all
	 * other handlers rely on onCreate having run.
	 */
	private SharedPreferences preferences;
	private TextView opcodeTextView, userNameTextView, passwordTextView, phoneTextView;
	private CheckBox autoStartCheckBox, autoServiceCheckBox, doNotDisturb, getSocialBox,
			advanceAudioModeCheckBox, enableGainCheckBox, lowBandwidthCheckBox;
	private LinearLayout layoutOpCode;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Util.GetScreenOrientation(this);

		// The layout must be set before the findViewById lookups below, which would otherwise
		// return null.
		setContentView(R.layout.activity_settings);

		preferences = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);

		layoutOpCode = (LinearLayout) findViewById(R.id.layout_opcode);
		opcodeTextView = (TextView) findViewById(R.id.opcode);
		userNameTextView = (TextView) findViewById(R.id.username);
		passwordTextView = (TextView) findViewById(R.id.password);
		phoneTextView = (TextView) findViewById(R.id.phone);
		autoStartCheckBox = (CheckBox) findViewById(R.id.autostart);
		autoServiceCheckBox = (CheckBox) findViewById(R.id.autoservice);
		doNotDisturb = (CheckBox) findViewById(R.id.donotdisturb);
		getSocialBox = (CheckBox) findViewById(R.id.getsocial);
		advanceAudioModeCheckBox = (CheckBox) findViewById(R.id.advanceaudio);
		enableGainCheckBox = (CheckBox) findViewById(R.id.enablegain);
		lowBandwidthCheckBox = (CheckBox) findViewById(R.id.lowbandwidth);

		// Missing keys fall back to empty text and unchecked boxes, the first-run state that
		// onCancel and the bottom menu refuse to leave.
		opcodeTextView.setText(preferences.getString("op_code", ""));
		userNameTextView.setText(preferences.getString("username", ""));
		passwordTextView.setText(preferences.getString("password", ""));
		phoneTextView.setText(preferences.getString("phone", ""));
		autoStartCheckBox.setChecked(preferences.getBoolean("autostart", false));
		autoServiceCheckBox.setChecked(preferences.getBoolean("autoservice", false));
		doNotDisturb.setChecked(preferences.getBoolean("donotdisturb", false));
		getSocialBox.setChecked(preferences.getBoolean("getsocialdata", false));
		enableGainCheckBox.setChecked(preferences.getBoolean("enablegain", false));
		lowBandwidthCheckBox.setChecked(preferences.getBoolean("lowbandwidth", false));

		// Focus goes to the operator code field only when the app_debuggeble resource integer
		// equals 1.
		if (oDial.getAppContext().getResources().getInteger(R.integer.app_debuggeble) ==  1)
			opcodeTextView.requestFocus();

		// With branding on, the stored operator code is replaced by the branded one and its row is
		// hidden, so onOk saves Branding.Op_Code.
		if (Branding.Enabled) {
			opcodeTextView.setText(Branding.Op_Code);
			layoutOpCode.setVisibility(View.GONE);
		}

		// Unlike the other boxes, this one is read through Util rather than from preferences, and
		// it is hidden when the device is not capable; onOk still saves its state under
		// "advanceaudio".
		advanceAudioModeCheckBox.setChecked(Util.isAdvanceAudioModeEnabled(SettingsActivity.this));
		advanceAudioModeCheckBox.setVisibility(Util.isAdvanceAudioModeCapable() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Called from the layout's OK button and from the call key in onKeyDown, which passes a null
	 * view; v is not used.
	 */
	public void onOk(View v) {

		// Only operator code, username and password are required; an empty phone falls back to the
		// username below.
		if (opcodeTextView.getText().toString().compareToIgnoreCase("") == 0
				|| userNameTextView.getText().toString().compareToIgnoreCase("") == 0
				|| passwordTextView.getText().toString().compareToIgnoreCase("") == 0) {
			Toast.makeText(getApplicationContext(), "Please provide required information.",
					Toast.LENGTH_SHORT).show();
			return;
		}

		// The flag is set on every input that passes the check above, whatever change mode
		// follows.
		SIPManager.getInstance().requestAuth = true;

		String callerId = phoneTextView.getText().toString();

		if (callerId.isEmpty())
			callerId = userNameTextView.getText().toString();

		// Each check below overwrites the mode, so the last match wins: a changed password plus a
		// changed opcode gives 3, and an empty stored opcode gives 4 whatever else was edited.
		// With nothing changed the mode stays 1.
		int settingChangeMode = 1; // 1: GS, 2: Cred, 3: OpCode, 4: no previous OpCode; later checks win

		// These are the values stored before the commit below; they must be read first or the
		// comparisons would see the new values.
		String username = preferences.getString("username", "");
		String password = preferences.getString("password", "");
		String opCode = preferences.getString("op_code", "");
		boolean isSocialEnable = preferences.getBoolean("getsocialdata", true);

		if (isSocialEnable != getSocialBox.isChecked())
			settingChangeMode = 1;
		if (username.compareTo(userNameTextView.getText().toString()) != 0 ||
				password.compareTo(passwordTextView.getText().toString()) != 0)
			settingChangeMode = 2;
		if (opCode.compareTo(opcodeTextView.getText().toString()) != 0)
			settingChangeMode = 3;
		if (opCode.compareTo("") == 0)
			settingChangeMode = 4;

		AppLog.e("Settings", "Settings change mode: " + settingChangeMode);

		// commit() writes synchronously, so the new values are stored before any reinitialization
		// below starts.
		preferences.edit().putString("op_code", opcodeTextView.getText().toString()).
				putString("username", userNameTextView.getText().toString()).
				putString("password", passwordTextView.getText().toString()).
				putString("phone", callerId).
				putBoolean("getsocialdata", getSocialBox.isChecked()).
				putBoolean("advanceaudio", advanceAudioModeCheckBox.isChecked()).
				putBoolean("enablegain", enableGainCheckBox.isChecked()).
				putBoolean("lowbandwidth", lowBandwidthCheckBox.isChecked()).
				putBoolean("autostart", autoStartCheckBox.isChecked()).
				putBoolean("autoservice", autoServiceCheckBox.isChecked()).
				putBoolean("donotdisturb", doNotDisturb.isChecked()).
				commit();

		// Case 1 has no break and falls into case 2, so mode 1 also re-registers credentials; case
		// 3 falls into case 4, so an opcode change sets the bypass flag and then restarts the
		// provider.
		switch (settingChangeMode) {
			case 1:
				AppLog.e("Settings", "GetSocial option changed");
				SipSelector.getInstance().InitChannels(SIPManager.getInstance().sipProvider);
				ChannelSelector.getInstance().InitChannels(SIPManager.getInstance().sipProvider);
				if (SIPManager.getInstance().mainActivity != null) {
					SIPManager.getInstance().mainActivity.updateDisplayStatus("Applying changes ...");
					SIPManager.getInstance().mainActivity.updateBalance("");
				}
			case 2:
				AppLog.e("Settings", "Credentials changed");
				// Credentials are reinitialized and registration is sent again on a background
				// thread, so finish() below runs without waiting for them.
				new Thread() {
					public void run() {
						SIPManager.getInstance().sipProvider.reinitCredentials();
						SIPManager.getInstance().sipProvider.registration(60, true);
					}
				}.start();
				break;
			case 3:
				AppLog.e("Settings", "Opcode changed");
				SIPManager.getInstance().bypassAuthDetect = true;
			case 4:
				SIPManager.getInstance().mainActivity.restartSipProvider();
				break;
			default:
				break;
		}

		finish();
	}

	/**
	 * Cancel only leaves once all three required values are already stored; edits in the views are
	 * dropped because nothing is written here.
	 */
	public void onCancel(View v) {

		String username = preferences.getString("username", "");
		String password = preferences.getString("password", "");
		String opCode = preferences.getString("op_code", "");

		if (username.compareToIgnoreCase("") == 0
				|| password.compareToIgnoreCase("") == 0
				|| opCode.compareToIgnoreCase("") == 0) {
			Toast.makeText(getApplicationContext(), "Please provide required information.",
					Toast.LENGTH_SHORT).show();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		String phoneNumber = "";

		// Request code 1 is the call log, 0 is the contact picker started from the bottom menu.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1: {
					// The call log returns the number as the "number" extra; when it is absent
					// this screen stays open.
					Object number = data.getExtras().get("number");
					if (number != null) {
						SIPManager.getInstance().mainActivity.updateNumber(number.toString());
						Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
						startActivity(intent);
						finish();
					}
					break;
				}
				case 0:
					// Any exception while reading the picked contact is swallowed and the screen
					// stays open.
					try {
						AppLog.d("contact", "Response: " + data.toString());
						Uri uriContact = data.getData();
						phoneNumber = retrieveContactNumber(uriContact);
						SIPManager.getInstance().mainActivity.updateNumber(phoneNumber);
						Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
						startActivity(intent);
						finish();
					} catch (Exception e1) {
						break;
					}
					break;
			}
		}
	}

	/**
	 * Queries the picked phone URI for its number column and returns an empty string when the URI
	 * is null or the cursor has no rows; the finally block closes the cursor even if the read
	 * throws.
	 */
	private String retrieveContactNumber(Uri contactUri) {

		String number = "";
		if (contactUri != null) {
			Cursor cursor = null;
			try {
				cursor = getContentResolver().query(
						contactUri,
						new String[] {
								Phone.NUMBER,
								Phone.TYPE
						}, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					number = cursor.getString(0);
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		// Removes every character other than digits and '+', '*', '#', '|' and '^', which all sit
		// inside the class; for example "+1 (555) 010-9999" becomes "+15550109999".
		return number.replaceAll("[^0-9|^\\+|^\\*|^\\#]", "");
	}

	/**
	 * Navigation is refused with a toast until the three required values are stored, so on first
	 * run the user must save with OK before leaving.
	 */
	public void onBottomMenuClick(View v) {

		String username = preferences.getString("username", "");
		String password = preferences.getString("password", "");
		String opCode = preferences.getString("op_code", "");

		if (username.compareToIgnoreCase("") == 0 ||
				password.compareToIgnoreCase("") == 0 ||
				opCode.compareToIgnoreCase("") == 0) {
			Toast.makeText(getApplicationContext(), "Please provide required information.",
					Toast.LENGTH_SHORT).show();
			return;
		}

		switch (v.getId()) {
			case R.id.btnBottomMenuMain:
				startActivity(new Intent(SettingsActivity.this, MainActivity.class));
				finish();
				break;
			// Started for a result so that onActivityResult receives the number under request code
			// 1; the main and about screens are started plainly and this one finishes.
			case R.id.btnBottomMenuCallLog:
				startActivityForResult(new Intent(SettingsActivity.this, CallLogActivity.class), 1);
				break;
			case R.id.btnBottomMenuAbout:
				startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
				finish();
				break;
			case R.id.btnBottomMenuContacts:
				Intent intent = new Intent(Intent.ACTION_PICK,
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
				startActivityForResult(intent, 0);
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The call key acts as OK; while any required stored value is empty, every other key, back
		// included, is consumed with a toast, and otherwise gets default handling.
		if (keyCode == KeyEvent.KEYCODE_CALL) {
			onOk(null);
			return true;
		} else {

			String username = preferences.getString("username", "");
			String password = preferences.getString("password", "");
			String opCode = preferences.getString("op_code", "");

			if (username.compareToIgnoreCase("") == 0 ||
					password.compareToIgnoreCase("") == 0 ||
					opCode.compareToIgnoreCase("") == 0) {
				Toast.makeText(getApplicationContext(), "Please provide required information.",
						Toast.LENGTH_SHORT).show();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
}
