/*
 * Dialog that asks for a numeric operator code. OK applies and saves the code and restarts the SIP
 * provider, the other button requests a demo, and cancelling exits the app.
 */
package com.jalrato.odial.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;

import com.jalrato.odial.MainActivity;
import com.jalrato.odial.R;

public class DialogOperatorCodeFragment extends DialogFragment {
	public static DialogOperatorCodeFragment newInstance() {
		return new DialogOperatorCodeFragment();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setIcon(R.drawable.odial_logo)
		.setTitle(R.string.operator_code);

		final EditText editText = new EditText(getActivity());
		// Limits the field to numeric input and the number keyboard.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setHint(R.string.operator_code_hint);

		alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The stored op_code is read from the activity's operatorCode after
				// initOperatorCode has run, and commit writes it synchronously before
				// restartSipProvider is called.
				MainActivity.initOperatorCode((MainActivity) getActivity(), editText.getText().toString());
				((MainActivity) getActivity()).preferences.edit().putString("op_code", ((MainActivity) getActivity()).operatorCode).commit();
				((MainActivity) getActivity()).restartSipProvider();
			}
		});

		alertDialogBuilder.setNegativeButton("Request Demo", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				((MainActivity) getActivity()).fireDemoIntent();
			}
		});

		AlertDialog d = alertDialogBuilder.create();
		// Attaches the field with 10 px of spacing on each side.
		d.setView(editText, 10, 10, 10, 10);
		return d;
	}

	/** The fragment is the dialog's cancel listener, so a cancel arrives here; it exits the app. */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		((MainActivity) getActivity()).exit();
	}
}
