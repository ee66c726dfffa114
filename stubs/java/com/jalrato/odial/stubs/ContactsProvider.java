/* Stand-in for the phone's contacts app: answers PhoneLookup and picked-contact data queries from stubs/contacts.properties. */
package com.jalrato.odial.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {
	static final String CONFIG = "stubs/contacts.properties";

	/** {name, number}; a contact's data id is its index + 1 */
	private static List<String[]> contacts;

	private static synchronized List<String[]> contacts() {
		if (contacts == null) {
			contacts = new ArrayList<>();
			try {
				for (String line : Files.readAllLines(Paths.get(CONFIG), StandardCharsets.UTF_8)) {
					int eq = line.lastIndexOf('=');
					if (!line.startsWith("#") && eq > 0)
						contacts.add(new String[] { line.substring(0, eq).trim(), line.substring(eq + 1).trim() });
				}
			} catch (IOException e) {
				throw new IllegalStateException("cannot read " + CONFIG, e);
			}
		}
		return contacts;
	}

	/** @return the data uri a contact pick returns for this name, or null if there is no such contact */
	public static Uri pickUri(String name) {
		List<String[]> list = contacts();
		for (int i = 0; i < list.size(); i++)
			if (list.get(i)[0].equals(name))
				return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, i + 1);
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Selection, its arguments and the sort order are ignored in this stub, unlike the Android
	 * contacts provider, which applies them.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (projection == null)
			projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE };
		MatrixCursor cursor = new MatrixCursor(projection);
		List<String> path = uri.getPathSegments();
		List<String[]> list = contacts();
		if (path.size() == 2 && path.get(0).equals("phone_lookup")) {
			String wanted = digits(path.get(1));
			for (int i = 0; i < list.size(); i++)
				if (digits(list.get(i)[1]).equals(wanted))
					addRow(cursor, projection, i);
		} else if (path.size() >= 2 && path.get(0).equals("data")) {
			try {
				int i = Integer.parseInt(uri.getLastPathSegment()) - 1;
				if (i >= 0 && i < list.size())
					addRow(cursor, projection, i);
			} catch (NumberFormatException e) {
				// not a single contact's uri: no rows
			}
		}
		return cursor;
	}

	private static void addRow(MatrixCursor cursor, String[] projection, int i) {
		String[] c = contacts().get(i);
		Object[] row = new Object[projection.length];
		for (int k = 0; k < projection.length; k++) {
			String col = projection[k];
			// Phone.TYPE is always TYPE_MOBILE in this stub, where the contacts provider returns
			// the type stored for the number.
			if (col.equals(ContactsContract.PhoneLookup.DISPLAY_NAME))
				row[k] = c[0];
			else if (col.equals(Phone.NUMBER))
				row[k] = c[1];
			else if (col.equals(Phone.TYPE))
				row[k] = Phone.TYPE_MOBILE;
			else if (col.equals(ContactsContract.PhoneLookup._ID))
				row[k] = i + 1;
		}
		cursor.addRow(row);
	}

	private static String digits(String number) {
		return number.replaceAll("[^0-9+*#]", "");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
