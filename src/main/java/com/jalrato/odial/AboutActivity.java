/*
 * Shows the about screen and acts as a hub. Its buttons send a dialer state report, restart the
 * SIP provider, or load the IVR extension into the main screen's number. Its bottom menu opens the
 * main screen, the contact picker, the call log or options. Numbers picked in the contact picker
 * or call log come back through onActivityResult, are handed to the main activity via
 * updateNumber, and the main screen is brought forward. Most actions reach the dialer through the
 * shared SIPManager instance's mainActivity.
 */
package com.jalrato.odial;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import com.jalrato.odial.sip.SIPManager;
import com.jalrato.odial.util.AppLog;
import com.jalrato.odial.util.DialerState;
import com.jalrato.odial.util.Util;

public class AboutActivity extends Activity {
	ImageButton btnSendReport;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window features must be requested before setContentView, or Android throws, so keep this
		// order.
		Util.GetScreenOrientation(this);
		setContentView(R.layout.activity_about);

		btnSendReport = (ImageButton) findViewById(R.id.btnSendReport);
		// The report button starts hidden and is hidden again after one send.
		btnSendReport.setVisibility(View.GONE);
	}

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btnSendReport:
			Toast.makeText(AboutActivity.this,
					"Dialer report will be sent shortly. It may take some time.",
					Toast.LENGTH_SHORT).show();
			// Submission runs off the UI thread; any exception it throws is caught and dropped, so
			// the user sees only the toast.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						DialerState.getInstance().submitState();
					} catch (Exception ex) {
					}
				}
			});
			t.start();
			btnSendReport.setVisibility(View.GONE);
			break;
		case R.id.btnReconnect:
			// The provider restarts only when an operator code is set; the screen closes either
			// way.
			if (SIPManager.getInstance().mainActivity.getOperatorCode().length() > 0)
				SIPManager.getInstance().mainActivity.restartSipProvider();

			finish();
			break;
		case R.id.btnIvr:
			if (SIPManager.getInstance().mainActivity.sipProvider != null)
				SIPManager
						.getInstance()
						.mainActivity
						.updateNumber(
								SIPManager.getInstance().mainActivity.sipProvider.stunInfo.IVR_EXTENSION
										.toString());
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		if (resCode == RESULT_OK) {
			switch (reqCode) {
			case (0):
				try {
					AppLog.d("contact", "Response: " + data.toString());
					Uri uriContact = data.getData();

					String number = Util.RetrieveContactNumber(uriContact);
					SIPManager.getInstance().mainActivity
							.updateNumber(number);
					startActivity(new Intent(AboutActivity.this,
							MainActivity.class));
					finish();
				} catch (Exception ex) {

				}
				break;
			case (1):
				// CallLogActivity puts the tapped number in the "number" extra; with no number the
				// screen stays open.
				Object num = data.getExtras().get("number");
				if (num != null) {
					SIPManager.getInstance().mainActivity
							.updateNumber(num.toString());
					startActivity(new Intent(AboutActivity.this,
							MainActivity.class));
					finish();
				}
				break;
			}
		}
	}

	public void onBottomMenuClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btnBottomMenuMain:
			startActivity(new Intent(this, MainActivity.class));
			finish();
			break;
		case R.id.btnBottomMenuContacts:
			Intent callContactIntent = new Intent(Intent.ACTION_PICK,
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			startActivityForResult(callContactIntent, 0);

			break;
		case R.id.btnBottomMenuCallLog:
			startActivityForResult(new Intent(this, CallLogActivity.class), 1);
			break;
		case R.id.btnBottomMenuSettings:
			SIPManager.getInstance().mainActivity.fireOptionsIntent();
			finish();
			break;
		default:
			break;
		}
	}

	public void openSocialLink(View v) {
		try {
			String link = (String) v.getTag();
			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			i.addCategory(Intent.CATEGORY_BROWSABLE);
			i.setData(Uri.parse(link));
			
			
			startActivity(i);
			
		} catch (Exception ex) {

		}
	}
}
