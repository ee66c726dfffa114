package com.jalrato.odial.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.jalrato.odial.MainActivity;
import com.jalrato.odial.R;

/**
 * Asks before exiting; Yes exits through MainActivity, so the host must be MainActivity.
 */
public class DialogExitFragment extends DialogFragment {
	/**
	 * It has no arguments, so nothing needs saving for recreation.
	 */
	public static DialogExitFragment newInstance() {
		return new DialogExitFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.odial_logo)
				.setTitle(R.string.app_name)
				.setMessage("Exit the dialer?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					// The cast throws ClassCastException under any other host activity.
					public void onClick(DialogInterface dialog, int id) {
						((MainActivity) getActivity()).exit();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dismiss();
					}
				})
				.create();
	}
}
