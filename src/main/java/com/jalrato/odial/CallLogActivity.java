/*
 * Lists the stored call log with a date header above each day's calls, built from a cursor
 * returned by the main activity's dataHelper. Tapping a call returns its number to the caller as a
 * result. A long press opens a menu to add the number to contacts or delete that entry, and a
 * confirm dialog clears all entries. Each change calls reloadList, which swaps in a fresh cursor
 * and adapter; the scroll position is saved before and restored after so the list does not jump.
 */
package com.jalrato.odial;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrato.odial.sip.SIPManager;
import com.jalrato.odial.ui.CallLogItemViewHolder;
import com.jalrato.odial.ui.CallLogView;
import com.jalrato.odial.ui.CursorSectionAdapter;
import com.jalrato.odial.ui.ListItemViewHeaderHolder;
import com.jalrato.odial.util.AppLog;
import com.jalrato.odial.util.Util;

import java.util.TreeMap;

public class CallLogActivity extends ListActivity {

	private ListView mListView;
	/**
	 * Owned by this activity: reloadList closes it before each new query and onDestroy closes the
	 * last one.
	 */
	private Cursor callLogs;
	private ImageButton btnDeleteAll;
	private CallLogSectionHeaderAdapter mAdapter;
	/**
	 * Kept distinct from request code 1, which the contact picker in onBottomMenuClick uses.
	 */
	private int ACTIVITY_PICK_CONTACT = 100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		reloadList();

		Util.GetScreenOrientation(this);

		setContentView(R.layout.activity_call_log_list);

		btnDeleteAll = (ImageButton) findViewById(R.id.btnDeleteAll);
		
		// ListActivity have a ListView in place, big white background already
		// set
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setLongClickable(true);

		registerForContextMenu(mListView);
	}

	AdapterView.OnItemLongClickListener mLongClick = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View v,
				int position, long id) {
			return true;
		}
	};

	/**
	 * Returns before building an adapter when the query gives null or no rows, so the list keeps
	 * whatever adapter it already had. The successful moveToFirst is also what guarantees
	 * initializeSections sees at least one row.
	 */
	public void reloadList() {

		if (callLogs != null)
			callLogs.close();

		callLogs = SIPManager.getInstance().mainActivity.dataHelper
				.getCallLogs();
		if (callLogs == null)
			return;

		if (callLogs.moveToFirst())
			mAdapter = new CallLogSectionHeaderAdapter(this, callLogs);
		else
			return;

		setListAdapter(mAdapter);
	}

	/**
	 * Asks for confirmation first; only Yes deletes every log and reloads, and No just dismisses.
	 * Exceptions from the delete or reload are caught and ignored.
	 */
	public void onClick(View v) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				this);

		alertDialogBuilder.setIcon(R.drawable.odial_logo).setTitle(
				"Clear all logs?");

		alertDialogBuilder
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									SIPManager
											.getInstance().mainActivity.dataHelper
											.deleteAllCallLogs();
									mAdapter.notifyDataSetChanged();
									reloadList();
								} catch (Exception ex) {

								}
							}
						}).setNegativeButton("No", null);
		alertDialogBuilder.create();
		alertDialogBuilder.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (callLogs != null)
			callLogs.close();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Intent intent = getIntent();
		CallLogView item = (CallLogView) v;
		String strNumber = item.textNumber.getText().toString();
		strNumber = strNumber.replaceAll("[^+[0-9]]", "");
		intent.putExtra("number", strNumber);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (v.getId() == android.R.id.list) {
			AdapterView.AdapterContextMenuInfo info;
			try {
				info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			} catch (ClassCastException e) {
				return;
			}

			// The adapter's item for this position is cast to a Cursor and read at its current
			// row.
			Cursor c = (Cursor) mAdapter.getItem(info.position);
			String strNumber = c.getString(c
					.getColumnIndex("number"));
			String strName = Util.getContactNameFromNumber(strNumber);
			menu.setHeaderTitle(strName);
			if (strName == "<unknown>")
				menu.add(Menu.NONE, v.getId(), 0, "Add To Contact");
			menu.add(Menu.NONE, v.getId(), 0, "Delete Log");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}

		Cursor c = (Cursor) mAdapter.getItem(info.position);
		int _id = c.getInt(c.getColumnIndex("_id"));
		String strNumber = c.getString(c
				.getColumnIndex("number"));
		String strName = "";
		// Opens the insert-or-edit contact screen with the number prefilled; its result arrives
		// under ACTIVITY_PICK_CONTACT.
		if (item.getTitle() == "Add To Contact") {
			Intent contactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
			contactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
			contactIntent
					.putExtra(ContactsContract.Intents.Insert.NAME, strName);
			contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE,
					strNumber);

			startActivityForResult(contactIntent, ACTIVITY_PICK_CONTACT);
		} else if (item.getTitle() == "Delete Log") {
			// Saves the first visible position and its pixel offset so the list scrolls back after
			// the reload. For example, index 12 with top -30 shows row 12 again, 30 px above the
			// list's top edge.
			int index = mListView.getFirstVisiblePosition();
			View v = mListView.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();
			SIPManager.getInstance().mainActivity.dataHelper
					.deleteCallLog(_id);
			reloadList();
			mListView.setSelectionFromTop(index, top);
		} else {
			// Titles other than the two items return false so other handlers can take the
			// selection.
			return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		if (resCode == RESULT_OK) {
			// After a contact is added the names shown may change, so the list reloads while
			// keeping its scroll position.
			if (reqCode == ACTIVITY_PICK_CONTACT) {
				int index = mListView.getFirstVisiblePosition();
				View v = mListView.getChildAt(0);
				int top = (v == null) ? 0 : v.getTop();
				reloadList();
				mListView.setSelectionFromTop(index, top);
			} else if (reqCode == 1) {
				try {
					AppLog.d("contact", "Response: " + data.toString());
					Uri uriContact = data.getData();
					String number = retrieveContactNumber(uriContact);
					SIPManager.getInstance().mainActivity
							.updateNumber(number);
					startActivity(new Intent(CallLogActivity.this,
							MainActivity.class));
					finish();
				} catch (Exception ex) {

				}
			}

		}
	}

	/**
	 * Returns "" for a null URI or a row-less query; otherwise keeps the first row's number,
	 * limited to digits, +, *, #, | and ^.
	 */
	private String retrieveContactNumber(Uri contactUri) {
		String contactNumber = "";
		// querying contact data store
		if (contactUri != null) {
			Cursor cursor = null;
			try {
				cursor = getContentResolver().query(contactUri,
						new String[] { Phone.NUMBER, Phone.TYPE }, null, null,
						null);

				// The break means this loop runs at most once, reading column 0 (the number) of
				// the first row.
				while (cursor != null && cursor.moveToFirst()) {
					contactNumber = cursor.getString(0);
					break;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		return contactNumber.replaceAll("[^0-9|^\\+|^\\*|^\\#]", "");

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
			// Uses code 1 here, not 0 as in AboutActivity, because this class's onActivityResult
			// handles the picker result under 1.
			startActivityForResult(callContactIntent, 1);

			break;
		case R.id.btnBottomMenuSettings:
			SIPManager.getInstance().mainActivity.fireOptionsIntent();
			finish();
			break;
		case R.id.btnBottomMenuAbout:
			startActivity(new Intent(this, AboutActivity.class));
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * getItemViewType treats each key of the sections map as a header position and every other
	 * position as a call row.
	 */
	private static class CallLogSectionHeaderAdapter extends
			CursorSectionAdapter {

		/**
		 * System call-type icons are looked up by name once per adapter; getIdentifier returns 0
		 * if a name is not found.
		 */
		final int idCallIconMissed = SIPManager
				.getInstance()
				.mainActivity
				.getResources()
				.getIdentifier("android:drawable/sym_call_missed", null, null);
		final int idCallIconIncoming = SIPManager
				.getInstance()
				.mainActivity
				.getResources()
				.getIdentifier("android:drawable/sym_call_incoming", null,
						null);
		final int idCallIconOutgoing = SIPManager
				.getInstance()
				.mainActivity
				.getResources()
				.getIdentifier("android:drawable/sym_call_outgoing", null,
						null);
		private LayoutInflater inflater;

		public CallLogSectionHeaderAdapter(Context context, Cursor c) {
			super(context, c);
			inflater = LayoutInflater.from(context);
		}

		@Override
		protected TreeMap<Integer, Object> initializeSections(Cursor targetCursor) {

			TreeMap<Integer, Object> treeMapGroups = new TreeMap<Integer, Object>();
			targetCursor.moveToFirst();

			int counter = 0;

			int dateIndex = targetCursor
					.getColumnIndex("time");

			do {
				Long time = targetCursor.getLong(dateIndex);
				String headerString = Util.getDate(time).toString();

				// add group item
				// using size of treeMapGroups as index because the size
				// should equal to section header position

				if (!treeMapGroups.containsValue(headerString)) {
					treeMapGroups.put((treeMapGroups.size() + counter),
							headerString);
				}

				counter++;
			} while (targetCursor.moveToNext());

			return treeMapGroups;
		}

		@Override
		public int getItemViewType(int position) {

			int type = 0;
			if (getSections().containsKey(position)) {
				type = 0;
			} else // it is a regular list item view
			{
				type = 1;
			}

			return type;
		}

		@Override
		protected boolean isSection(int position) {
			return getItemViewType(position) == 0;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			CallLogItemViewHolder viewHolder = (CallLogItemViewHolder) view
					.getTag();

			int _idColumn = cursor
					.getColumnIndex("_id");
			int durationColumn = cursor
					.getColumnIndex("duration");
			int numberColumn = cursor
					.getColumnIndex("number");
			int timeColumn = cursor
					.getColumnIndex("time");
			int typeColumn = cursor
					.getColumnIndex("type");

			viewHolder.callLogView._id = cursor.getInt(_idColumn);
			viewHolder.callLogView.textNumber.setText(cursor
					.getString(numberColumn));
			viewHolder.callLogView.textDuration.setText(Util
					.getNumDuration(cursor.getLong(durationColumn)));
			long time = cursor.getLong(timeColumn);
			viewHolder.callLogView.textTime.setText(Util.getTime(time));

			String strName = Util.getContactNameFromNumber(cursor
					.getString(numberColumn));
			viewHolder.callLogView.textName.setText(strName);

			viewHolder.callLogView.icon.setImageLevel(cursor
					.getShort(typeColumn));

			if (cursor.getLong(durationColumn) <= 0)
				viewHolder.callLogView.icon.setImageResource(idCallIconMissed);
			else if (cursor.getInt(typeColumn) == 0)
				viewHolder.callLogView.icon.setImageResource(idCallIconOutgoing);
			else
				viewHolder.callLogView.icon.setImageResource(idCallIconIncoming);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			CallLogItemViewHolder viewHolder = new CallLogItemViewHolder();
			View v = inflater.inflate(R.layout.item_call_log_layout, null);
			v.setTag(viewHolder);
			viewHolder.callLogView = (CallLogView) v;
			return v;
		}

		@Override
		protected void bindSeparatorView(View v, Context context, Object item) {
			ListItemViewHeaderHolder holder = (ListItemViewHeaderHolder) v
					.getTag();
			holder.textHeader.setText((String) item);
			holder.textHeader.setOnClickListener(null);
		}

		@Override
		protected View newSeparatorView(Context context, Object item,
				ViewGroup parent) {
			ListItemViewHeaderHolder holder = new ListItemViewHeaderHolder();
			View v = inflater.inflate(R.layout.item_call_log_header, null);
			v.setTag(holder);
			holder.textHeader = (TextView) v.findViewById(R.id.textHeader);
			return v;
		}

	}
}
