/*
 * Dialog fragment that shows the app's main menu as an icon list and passes the tapped row's
 * position to the host activity. onAttach requires the host to implement listDialogListener.
 */
package com.jalrato.odial.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jalrato.odial.R;

public class DialogMenuFragment extends DialogFragment {

	/**
	 * Menu entry; the ArrayAdapter shows its toString, which is the text, and hidden entries are
	 * laid out as GONE.
	 */
	public static class Item {
		public final String text;
		public final int icon;
		public final boolean hidden;

		/**
		 * icon is unboxed from Integer, so a null icon throws NullPointerException.
		 */
		public Item(String text, Integer icon) {
			this.text = text;
			this.icon = icon;
			this.hidden = false;
		}
		
		public Item(String text, Integer icon, boolean hidden) {
			this.text = text;
			this.icon = icon;
			this.hidden = hidden;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	public interface listDialogListener {
		public void onClickMenuItem(int item);
	}

	listDialogListener dialogListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Keep the host as listDialogListener so we can send events to
			// the host
			dialogListener = (listDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement listDialogListener");
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction

		Item[] items = { new Item("Settings", R.drawable.menu_settings),
				new Item("Call Log", R.drawable.menu_call_log),
				new Item("About Dialer", R.drawable.icon_about),
				new Item("Rotate", R.drawable.menu_ivr, true),
				new Item("Exit", R.drawable.menu_exit) };

		// Hidden items stay in the adapter, so positions always match the array: the hidden Rotate
		// row is still position 3 and Exit stays 4.
		ListAdapter adapter = new ArrayAdapter<Item>(getActivity(),
				R.layout.item_menu_dialog, android.R.id.text1, items) {
			public View getView(int position, View convertView, ViewGroup parent) {
				// Use super class to create the View
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);

				// Put the image on the TextView
				tv.setCompoundDrawablesWithIntrinsicBounds(v.getContext()
						.getResources().getDrawable(items[position].icon),
						null, null, null);

				// Add margin between image and text (support various screen
				// densities)
				tv.setTextSize(20);
				// Converts 15 dp to pixels with rounding; for example, density 1.5 gives 22.5 plus
				// 0.5, so 23 px.
				int dp15 = (int) (15 * getResources().getDisplayMetrics().density + 0.5f);
				tv.setCompoundDrawablePadding(dp15);
				// GONE hides the row without shifting positions; visible rows are set back to
				// VISIBLE so that a reused view does not stay hidden.
				v.setVisibility((items[position].hidden) ? View.GONE : View.VISIBLE);
				return v;
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.odial_logo)
				.setTitle(R.string.app_name)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// item is the clicked row's position in items, passed on unchanged.
						dialogListener.onClickMenuItem(item);
					}
				});
		AlertDialog ad = builder.create();
		ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ad.setCanceledOnTouchOutside(true);
		return ad;
	}
}
