/*
 * Collects a demo request form. On submit, the name, Skype id, phone and requested-ports fields
 * must be non-blank, while company is optional. They are checked in that order, so only the first
 * empty field shows an error and the form stays open. Name, company and Skype are then upper-cased
 * and passed with the number and ports to DialerState.submitDemoRequest before the screen closes.
 * Cancel closes without sending.
 */
package com.jalrato.odial;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalrato.odial.util.DialerState;

public class DemoActivity extends Activity {

	private EditText textName;
	private EditText textCompany;
	private EditText textSkype;
	private EditText textNumber;
	private EditText textReqPorts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demo);

		textName = (EditText) findViewById(R.id.textRdName);
		textCompany = (EditText) findViewById(R.id.textRdCompany);
		textSkype = (EditText) findViewById(R.id.textRdSkype);
		textNumber = (EditText) findViewById(R.id.textRdPhone);
		textReqPorts = (EditText) findViewById(R.id.textRdCcr);
	}

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btnRdSubmit:
			if (textName.getText().toString().trim().equals("")) {
				textName.setError("Name is required!");
				break;
			} else if (textSkype.getText().toString().trim().equals("")) {
				textSkype.setError("Skype Id is required!");
				break;
			} else if (textNumber.getText().toString().trim().equals("")) {
				textNumber.setError("Phone No. is required!");
				break;
			} else if (textReqPorts.getText().toString().trim().equals("")) {
				textReqPorts.setError("Switch IP is required!");
				break;
			} else {
				// Number and ports are sent exactly as typed; only the three text fields are
				// upper-cased.
				String strName = textName.getText().toString().toUpperCase();
				String strCompany = textCompany.getText().toString()
						.toUpperCase();
				String strSkype = textSkype.getText().toString().toUpperCase();
				String strNumber = textNumber.getText().toString();
				String strReqPorts = textReqPorts.getText().toString();
				
				DialerState.getInstance().submitDemoRequest(strName, strCompany, strSkype, strNumber, strReqPorts);
				
				finish();
			}
			break;
		case R.id.btnRdCancel:
			finish();
			break;
		}
	}
}
