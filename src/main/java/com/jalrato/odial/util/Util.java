/*
 * Static helpers for the dialer. They format timestamps and durations for display, read flags from
 * the "MobileDialer" shared preferences, convert IPv4 addresses between int, byte and dotted
 * forms, and do small internal-file I/O and hex, Base64, XOR and serialization conversions. They
 * also build the authentication server list. State lives in static fields shared by every caller:
 * byte counters, the cached device ID and packet-drop threshold, the last network type, a debug
 * output stream and the auth server list. The debug stream only takes writes after openFile
 * succeeds. getAuthWebServers and getAuthDetectServers rebuild the shared list on each call and
 * return array copies of it.
 */
package com.jalrato.odial.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Contacts;
import android.provider.ContactsContract.CommonDataKinds;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.jalrato.odial.R;
import com.jalrato.odial.oDial;
import com.jalrato.odial.sip.SIPManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.CharArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

	/**
	 * Key for the XOR routines encryptString and encryptBytes. XORing twice with the same key
	 * restores the input, so changing this string makes data encoded earlier unreadable.
	 */
	static final String noreply = "Do_Not_Reply";
	/**
	 * Plain public counters with no synchronization. Nothing in this class increments them;
	 * ResetCount zeroes them and PrintCount logs them.
	 */
	public static int totalUpload, totalDownload;

	public static void ResetCount() {
		totalUpload = 0;
		totalDownload = 0;
	}

	public static void PrintCount() {
		AppLog.e("Total Upload", String.valueOf(Util.totalUpload) + " bytes");
		AppLog.e("Total Download", String.valueOf(Util.totalDownload) + " bytes");
	}
	
	/**
	 * Holds a ConnectivityManager type, or -1 when not connected. It reads 0 until one of the
	 * setters runs.
	 */
	private static int lastNetworkType;
	/**
	 * -1 means not yet loaded. GetPacketDropThreshold fills it on first use.
	 */
	private static int packetDropThreshold = -1;
	/**
	 * Stays empty until getIMEI(Context) obtains an ID. While it is empty, each call queries the
	 * system again.
	 */
	private static String IMEI = "";

	private static String localIP = null;

	/**
	 * Indexed directly by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7, so slot 0 is only
	 * a placeholder.
	 */
	private static String[] days = { "Zero", "Sun", "Mon", "Tue", "Wed", "Thu",
			"Fri", "Sat" };
	/**
	 * Indexed by Calendar.MONTH, which is zero-based: 0 is January.
	 */
	private static String[] months = { "Jan", "Feb", "Mar", "Apr", "May",
			"Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
	private static Random random = new Random();

	/**
	 * Toggles the stored value by subtracting it from 1. With ORIENTATION_PORTRAIT (1) as the
	 * default when unset, the first call stores 0, the next stores 1, and so on.
	 */
	public static void RotateScreenOrientation() {
		Context context = oDial.getAppContext();
		SharedPreferences sharedPref = context.getSharedPreferences(
				"MobileDialer", Context.MODE_PRIVATE);
		int originalValue = sharedPref.getInt("orientation",
				Configuration.ORIENTATION_PORTRAIT);
		// commit() writes synchronously, so the new value is on disk before this method returns.
		sharedPref.edit()
				.putInt("orientation", 1 - originalValue).commit();
	}

	public static void GetScreenOrientation(Activity act) {
	}

	/**
	 * Compares the timestamp's calendar date with today in the default time zone. It returns
	 * "Today", "Yesterday", or a weekday name followed by an unpadded day, a month abbreviation
	 * and the year joined by dashes.
	 */
	static public CharSequence getDate(long date) {
		GregorianCalendar today = new GregorianCalendar();
		GregorianCalendar d = new GregorianCalendar();
		d.setTimeInMillis(date);

		int year = d.get(Calendar.YEAR);
		int month = d.get(Calendar.MONTH);
		int day = d.get(Calendar.DATE);

		StringBuilder sb = new StringBuilder();

		if (year == today.get(Calendar.YEAR) && month == today.get(Calendar.MONTH)
				&& day == today.get(Calendar.DATE))
			sb.append("Today");
		else {
			// Calendar.add rolls over month and year boundaries, so a timestamp from the last day
			// of the previous month still matches "Yesterday" when today is the 1st.
			today.add(Calendar.DATE, -1);
			if (year == today.get(Calendar.YEAR) && month == today.get(Calendar.MONTH)
					&& day == today.get(Calendar.DATE))
				sb.append("Yesterday");
			else {
				sb.append(days[d.get(Calendar.DAY_OF_WEEK)]);
				sb.append(", ");
				sb.append(day).append('-');
				sb.append(months[month]).append('-');
				sb.append(year);
			}
		}

		return sb;
	}

	/**
	 * Leading zero fields are omitted. 3,725,000 ms gives "1h:2m:5s", 65,000 gives "1m:5s" and
	 * 5,000 gives "5s". Hours wrap at 24, so 25 hours prints as "1h:0m:0s".
	 */
	public static CharSequence getDuration(long duration) {
		StringBuilder sb = new StringBuilder("");
		int seconds = (int) (duration / 1000) % 60;
		int minutes = (int) ((duration / 60000) % 60);
		int hours = (int) ((duration / 3600000) % 24);
		if (hours > 0)
			sb.append(hours).append("h:");
		if (minutes > 0 || hours > 0)
			sb.append(minutes).append("m:");
		sb.append(seconds).append('s');
		return sb;
	}

	/**
	 * Splits the duration the same way as getDuration but always prints zero-padded HH:MM:SS. For
	 * example, 65,000 ms gives "00:01:05"; hours still wrap at 24.
	 */
	public static CharSequence getNumDuration(long duration) {
		StringBuilder sb = new StringBuilder("");
		int seconds = (int) (duration / 1000) % 60;
		int minutes = (int) ((duration / 60000) % 60);
		int hours = (int) ((duration / 3600000) % 24);
		sb.append(String.format("%02d:", hours));
		sb.append(String.format("%02d:", minutes));
		sb.append(String.format("%02d", seconds));

		return sb;
	}

	/**
	 * Blocks the calling thread, polling every 500 ms while TelephonyManager returns null. It
	 * gives up with an empty result if the device has no telephony feature or the thread is
	 * interrupted. Because an empty result is cached as empty, the next call tries again.
	 */
	public static String getIMEI(Context context) {
		if (IMEI.length() == 0 && context != null)
			while ((IMEI = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId()) == null)
				try {
					if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
						return IMEI = "";
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so code further up the stack can still see the
					// interruption.
					Thread.currentThread().interrupt();
					return IMEI = "";
				}
		return IMEI;
	}

	public static String getIpFromInt(int iIp) {
		return new StringBuilder(15).append((iIp >> 24) & 0xff).append('.')
				.append((iIp >> 16) & 0xff).append('.').append((iIp >> 8) & 0xff)
				.append('.').append(iIp & 0xff).toString();
	}

	/**
	 * Packs bytes most-significant first, the inverse of getIpFromInt: {1,2,3,4} becomes
	 * 0x01020304. With more than four bytes, the earlier bytes are shifted out and only the last
	 * four remain.
	 */
	public static int getIntFromIp(byte[] bIpArr) {
		int iIp = 0;
		for (int i = 0; i < bIpArr.length; ++i) {
			iIp = iIp << 8;
			// The mask stops a negative byte from setting all the upper bits of the int.
			iIp |= bIpArr[i] & 0xff;
		}

		return iIp;
	}

	/**
	 * Expects a dotted quad. Fewer than four parts throws ArrayIndexOutOfBoundsException and a
	 * non-numeric part throws NumberFormatException. Octets are not range-checked, so a value
	 * above 255 overlaps the next octet's bits.
	 */
	public static int getIntFromIp(String sIp) {
		String[] sIpArr = sIp.split("\\.");
		int iIp = Integer.parseInt(sIpArr[0]);
		iIp = iIp << 8 | Integer.parseInt(sIpArr[1]);
		iIp = iIp << 8 | Integer.parseInt(sIpArr[2]);
		iIp = iIp << 8 | Integer.parseInt(sIpArr[3]);

		return iIp;
	}

	/**
	 * Reads the number column of the first row for the given contact data Uri. A null Uri or an
	 * empty result yields "".
	 */
	public static String RetrieveContactNumber(Uri contactData) {
		String contactNumber = "";
		if (contactData != null) {
			Cursor cursor = null;
			try {
				cursor = oDial.getAppContext().getContentResolver()
						.query(contactData, new String[] {
								CommonDataKinds.Phone.NUMBER,
								CommonDataKinds.Phone.TYPE }, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					contactNumber = cursor.getString(0);
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}

		// Keeps only digits, '+', '*', '#', '|' and '^'; the last two are literal members of the
		// bracket class. Spaces, dashes and brackets from formatted numbers are removed.
		contactNumber = contactNumber.replaceAll("[^0-9|^\\+|^\\*|^\\#]", "");

		return contactNumber;
	}

	/**
	 * Returns the first non-loopback address without a ':' (IPv4 form), in interface enumeration
	 * order. Any exception, or no such address, falls back to the loopback string.
	 */
	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String sAddr = inetAddress.getHostAddress();
						boolean isIPv4 = sAddr.indexOf(':') < 0;

						if (isIPv4)
							return sAddr;
					}
				}
			}
		} catch (Exception ex) {
		}

		return "127.0.0.1";
	}

	/**
	 * 12-hour clock with an unpadded hour and padded minutes and seconds, such as "3:07:09 PM".
	 * Calendar.HOUR reports noon and midnight as 0, so 0 is shown as 12.
	 */
	public static CharSequence getTimeWithSeconds(long time) {
		StringBuilder sb = new StringBuilder("");
		GregorianCalendar d = new GregorianCalendar();
		d.setTimeInMillis(time);

		int hours12 = d.get(Calendar.HOUR);
		if (hours12 == 0)
			hours12 = 12;
		int seconds = d.get(Calendar.SECOND);
		int minutes = d.get(Calendar.MINUTE);
		sb.append(hours12).append(":");

		if (minutes < 10)
			sb.append('0');
		sb.append(minutes).append(":");

		if (seconds < 10)
			sb.append('0');
		sb.append(seconds).append(' ');

		sb.append((d.get(Calendar.AM_PM) == 0 ? "AM" : "PM"));
		return sb;
	}
	
	public static CharSequence getTime(long time) {
		StringBuilder sb = new StringBuilder("");
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(time);
		 // "hh" pads the hour, unlike getTimeWithSeconds, giving e.g. "03:07 PM". The formatter is
		 // created on every call, so no instance is shared between threads.
		 DateFormat df = new SimpleDateFormat("hh:mm a");
		 String date = df.format(cal.getTime());
		 sb.append(date);
		return sb;
	}

	public static int random() {
		// Math.random is below 1, and the cast truncates toward zero, so the result is never
		// negative.
		return (int) (Integer.MAX_VALUE * Math.random());
	}

	public static int random(int min, int max) {
		// Inclusive at both ends: random(1, 6) yields 1 through 6. max must be at least min,
		// otherwise nextInt receives a non-positive bound and throws.
		return random.nextInt(max - min + 1) + min;
	}

	/**
	 * A single read fills at most data.length bytes and may stop short of the file's length. The
	 * result is the count read, or -1 at end of file or on any exception, such as a missing file.
	 */
	public static int readFromFile(Context context, String fileName, byte[] data) {
		int bytes;
		try {
			FileInputStream fis = context.openFileInput(fileName);
			bytes = fis.read(data);
			fis.close();
		} catch (Exception ex) {
			bytes = -1;
		}

		return bytes;
	}

	/**
	 * MODE_PRIVATE replaces any existing content. Returns length when the write succeeds and -1 on
	 * any exception.
	 */
	public static int saveToFile(Context context, String fileName, byte[] data,
			int offset, int length) {
		int status;
		try {
			FileOutputStream fos = context.openFileOutput(fileName,
					Context.MODE_PRIVATE);
			fos.write(data, offset, length);
			fos.close();
			status = length;
		} catch (Exception e) {
			status = -1;
		}

		return status;
	}

	public static boolean isAdvanceAudioModeEnabled(Context context) {
		SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(
				"MobileDialer", Context.MODE_PRIVATE);

		// An unset preference defers to device capability; once the preference is set, its stored
		// value decides, so an explicit false always wins.
		if ((isAdvanceAudioModeCapable() && !sharedPref.contains("advanceaudio")) || 
			(sharedPref.contains("advanceaudio") && sharedPref.getBoolean("advanceaudio", false)))
			return true;

		return false;
	}
	
	public static boolean isGetSocialEnabled() {
		Context context = oDial.getAppContext();
		SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(
				"MobileDialer", Context.MODE_PRIVATE);

		 // Uses the application context from oDial, so callers need no Context of their own; an
		 // unset flag reads as false.
		 return sharedPref.getBoolean("getsocialdata", false);
	}
	
	public static boolean isGainEnable(Context context) {
		SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(
				"MobileDialer", Context.MODE_PRIVATE);

		// Returns the stored flag, and false when the key is absent.
		if (sharedPref.contains("enablegain") && sharedPref.getBoolean("enablegain", false))
			return true;

		return false;
	}
	
	public static boolean isLowBandwidthEnable(Context context) {
		SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(
				"MobileDialer", Context.MODE_PRIVATE);

		if (sharedPref.contains("lowbandwidth") && sharedPref.getBoolean("lowbandwidth", false))
			return true;

		return false;
	}
	
	public static boolean isDoNotDisturbEnable() {
		Context context = oDial.getAppContext();
		SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences(
				"MobileDialer", Context.MODE_PRIVATE);

		if (sharedPref.contains("donotdisturb") && sharedPref.getBoolean("donotdisturb", false))
			return true;

		return false;
	}
	
	public static int GetPacketDropThreshold() {
		// A missing resource or any other failure stores 0. Since 0 is not negative, the lookup is
		// not repeated.
		if (packetDropThreshold < 0)
			try { 
				packetDropThreshold = oDial.getAppContext().getResources().getInteger(R.integer.packet_drop_threshold);
    		}
			catch (Exception e) {
				packetDropThreshold = 0;
			}
	
		return packetDropThreshold;
	}

	/**
	 * @return true if the device is advance audio mode capable
	 */
	public static boolean isAdvanceAudioModeCapable() {
		// HONEYCOMB is API level 11.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * FOR DEBUGGING
	 */
	static File file = new File(Environment.getExternalStorageDirectory()
			.getPath(), "out.dat");
	/**
	 * Stays null until openFile succeeds. Until then, writeFile calls do nothing.
	 */
	static FileOutputStream outputStream = null;

	/**
	 * Deletes and recreates the file so each session starts empty, then opens a stream on it.
	 * Failures are only logged; if opening fails, outputStream keeps its previous value.
	 */
	public static void openFile() {
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				AppLog.e("File error:", "File not created"+e.getMessage());
			}
		} else {
			try {
				file.delete();
				file.createNewFile();
			} catch (IOException e) {
				AppLog.e("File error:", "File not created");
			}
		}

		try {
			outputStream = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			AppLog.e("File error:", "File not found");
		}
	}

	public static void writeFile(byte[] buffer) {
		if (outputStream != null) {
			try {
				outputStream.write(buffer);
				// Flushing after each write keeps the file current even if closeFile is never
				// reached.
				outputStream.flush();
			} catch (IOException e) {
			}
		}
	}

	public static void writeFile(short[] samples) {
		// write the samples as little-endian bytes
		ByteBuffer byteBuffer = ByteBuffer.allocate(samples.length * 2);
		// The byte order must be set before asShortBuffer, because the view takes the buffer's
		// order when it is created. For example, 0x1234 is written as 0x34 then 0x12.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.asShortBuffer().put(samples);
		byte[] bytes = byteBuffer.array();
		if (outputStream != null) {
			try {
				outputStream.write(bytes);
				outputStream.flush();
			} catch (IOException e) {
			}
		}
	}

	public static void closeFile() {
		if (outputStream != null) {
			try {
				// The field keeps its reference after closing, so a later writeFile reaches a
				// closed stream and its IOException is swallowed.
				outputStream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * @return true if file is written successfully
	 */
	public static boolean writeToInternalFile(String fileName, String data) {
		boolean status = false;
		// OutputStreamWriter uses the platform default charset, and MODE_PRIVATE replaces the
		// previous contents.
		try {
			Context context = oDial.getAppContext();
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
					context.openFileOutput(fileName, Context.MODE_PRIVATE));
			outputStreamWriter.write(data);
			outputStreamWriter.close();
			status = true;
		} catch (IOException e) {
			AppLog.e("Exception", "File write failed: " + e.toString());
		}

		return status;
	}

	/**
	 * @return read data from a file
	 */
	public static String readFromInternalFile(String fileName) {
		String ret = "";

		try {
			Context context = oDial.getAppContext();
			InputStream inputStream = context.openFileInput(fileName);

			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(
						inputStream);
				BufferedReader bufferedReader = new BufferedReader(
						inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				// readLine drops line terminators, so "a\nb" reads back as "ab". A missing or
				// unreadable file returns "".
				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString);
				}

				inputStream.close();
				ret = stringBuilder.toString();
			}
		} catch (FileNotFoundException e) {
			AppLog.e("login activity", "File not found: " + e.toString());
		} catch (IOException e) {
			AppLog.e("login activity", "Can not read file: " + e.toString());
		}

		return ret;
	}

	/**
	 * Stores the current mobile network type, or -1 when not connected
	 */
	public static void setLastNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null
				&& activeNetwork.isConnectedOrConnecting();

		if (isConnected) {
			// getType returns ConnectivityManager TYPE_ constants such as mobile or Wi-Fi, not
			// TelephonyManager network subtypes.
			lastNetworkType = activeNetwork.getType();
		} else
			lastNetworkType = -1;	
	}

	public static int getLastNetworkType() {
		return lastNetworkType;
	}

	public static void setLastNetworkType(int networkType) {
		lastNetworkType = networkType;
	}

	/**
	 * Get Network Type name
	 * return string
	 */
	public static String getTypeName(int networkType) {
		String ret;

		// Expects TelephonyManager.NETWORK_TYPE_ values. Any value not listed here, including a
		// ConnectivityManager type that does not match one of them, yields "Invalid".
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
			ret = "GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			ret = "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			ret = "UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			ret = "CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			ret = "EVDO rev. 0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			ret = "EVDO rev. A";
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			ret = "1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			ret = "HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			ret = "HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			ret = "HSPA";
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			ret = "iDen";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			ret = "EVDO rev. B";
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			ret = "LTE";
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			ret = "eHRPD";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			ret = "HSPA+";
			break;
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			ret = "Unknown";
			break;
		default:
			ret = "Invalid";
			break;
		}
		return ret;
	}

	/**
	 * @return the contact name for the number, or "<unknown>"
	 */
	public static String getContactNameFromNumber(String phoneNumber) {

		// Starts with the legacy Contacts filter URI and name column. If the reflection lookup
		// below succeeds, it switches to PhoneLookup's filter URI and the "display_name" column;
		// on any exception the legacy pair stays.
		Uri mBaseUri = Contacts.Phones.CONTENT_FILTER_URL;
		String[] projection = new String[] { Contacts.People.NAME };
		try {
			Class<?> c = Class
					.forName("android.provider.ContactsContract$PhoneLookup");
			// The field is static, so the argument passed to get is ignored.
			mBaseUri = (Uri) c.getField("CONTENT_FILTER_URI").get(mBaseUri);
			projection = new String[] { "display_name" };
		} catch (Exception e) {
		}

		Uri uriNumber2Contacts = Uri.withAppendedPath(mBaseUri,
				Uri.encode(phoneNumber));
		// Queries through the content resolver of SIPManager's mainActivity rather than a Context
		// passed in. A contact with no match keeps the "<unknown>" default.
		Cursor cursor = SIPManager.getInstance().mainActivity
				.getContentResolver().query(uriNumber2Contacts, projection,
						null, null, null);

		String contactName = "<unknown>";
		if (cursor.moveToFirst())
			contactName = cursor.getString(0);
		cursor.close();

		return contactName;
	}

	/**
	 * @return default name of the current device
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The prefix test is case-sensitive. When the model already starts with the manufacturer,
		// the name is not repeated.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	private static String capitalize(String s) {
		// Only the first character is changed, and only if it is not already upper case; null or
		// empty input gives "".
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * @return Current IMEI phone ID
	 */
	public static String getIMEI(Activity act) {
		// Unlike getIMEI(Context), this does no caching or retrying and can return null.
		TelephonyManager telephonyManager = (TelephonyManager) act
				.getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager.getDeviceId();
	}

	/**
	 * @return encrypted given data
	 */
	public static String encryptString(String data) {
		// Null or empty input returns null.
		if (data == null || data.isEmpty())
			return null;

		CharArrayBuffer encoded = new CharArrayBuffer(data.length());

		int lenStr = data.length();
		int lenKey = noreply.length();
		int i, j;
		// Character i is XORed with key character i mod 12, the key's length, so index 12 reuses
		// key index 0. Running the result through again restores the original text.
		for (i = 0, j = 0; i < lenStr; i++, j++) {
			if (j >= lenKey)
				j = 0;
			encoded.append((char) (data.charAt(i) ^ noreply.charAt(j)));
		}
		return encoded.toString();
	}

	/**
	 * @return encrypted given data
	 */
	public static byte[] encryptBytes(byte[] data) {

		// Writes into a new array and leaves the input unchanged. The key bytes come from getBytes
		// in the default charset and repeat every keys.length bytes.
		byte[] xor = new byte[data.length];
		byte[] keys = noreply.getBytes();

		for (int i = 0; i < data.length; i++) {
			xor[i] = (byte) (data[i] ^ keys[i % keys.length]);
		}

		return xor;
	}

	/**
	 * @return encrypted given data
	 */
	public static String encryptString(byte[] barray) {

		final byte[] keys = noreply.getBytes();

		// XORs the caller's array in place, so the input bytes are changed, then decodes them with
		// the default charset.
		for (int i = 0; i < barray.length; i++) {
			barray[i] ^= keys[i % keys.length];
		}
		return new String(barray);
	}

	// Http post wrapper
	public static HttpResponse postData(String url, List<NameValuePair> params)
			throws Exception {
		// Builds a new DefaultHttpClient on every call with a 30 s connect timeout and a 32 s read
		// timeout. Protocol and I/O errors are rethrown as a bare Exception with no message or
		// cause.
		HttpResponse response = null;

		// Create a new HttpClient and Post Header
		HttpParams httpParameters = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 32000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(url);

		try {

			// UrlEncodedFormEntity without an explicit charset encodes the parameters as
			// ISO-8859-1.
			httppost.setEntity(new UrlEncodedFormEntity(params));
			// Execute HTTP Post Request
			response = httpclient.execute(httppost);

		} catch (ClientProtocolException e) {
			throw new Exception();
		} catch (IOException e) {
			throw new Exception();
		}
		return response;
	}

	/**
	 * Accepts text that parses as either a JSON object or a JSON array; it tries the object first.
	 */
	public static boolean isJSONValid(String test) {
		try {
			new JSONObject(test);
		} catch (JSONException ex1) {
			try {
				new JSONArray(test);
			} catch (JSONException ex2) {
				return false;
			}
		}
		return true;
	}

	public static boolean isPingAlive(String host) {
		boolean reachable = false;
		try {
			// Name resolution happens before isReachable, so the 100 ms timeout covers only the
			// reachability check and not the DNS lookup. Any failure returns false.
			InetAddress inet = InetAddress.getByName(host);
			reachable = inet.isReachable(100);
		} catch (UnknownHostException e) {
		} catch (IOException e) {
		}
		return reachable;
	}

	/**
	 * Shared list that populateAuthServers fills and the getters copy out. Access to it is not
	 * synchronized.
	 */
	private static List<String> AuthServerAddress = new ArrayList<String>();
	/**
	 * Upper limit on how many shuffled candidates are kept before any detection entries are
	 * appended.
	 */
	public static int AuthServerAddressSize = 3;
	public static volatile List<String> BlockedAuthServers = new ArrayList<String>();

	/**
	 * Fills the auth server list from the resolved and decoded host addresses
	 */
	private static void populateAuthServers(boolean isSock) {
		// An already filled list is kept as it is. Both getters clear it first, so in practice the
		// list is rebuilt on every call.
		if (AuthServerAddress.size() > 0)
			return;

		String authHost = oDial.getAppContext().getSharedPreferences("MobileDialer",
				Context.MODE_PRIVATE).getString("auth_server", "");
		// A stored "auth_server" preference replaces everything: the list becomes that single
		// host. This happens even when isSock is true, because the method returns before the
		// IpList entries are appended.
		if (authHost.length() > 0) {
			AuthServerAddress.add(authHost);
			return;
		}

		InetAddress[] arrAddress = null;
		List<String> authAddress = new ArrayList<String>();
		AuthServerAddress.clear();

		try {
			// Resolves index 4 of IpList.PopulateList(). A lookup failure leaves arrAddress null,
			// and only the two fixed entries below are used.
			arrAddress = InetAddress.getAllByName(IpList.PopulateList().get(4));
		} catch (UnknownHostException e) {
		}

		if (arrAddress != null) {
			for (InetAddress address : arrAddress) {
				// Every resolved address except the one equal to this literal is passed through
				// getOrgIp before it is added.
				if (!address.getHostAddress().equals("173.252.110.27"))
					authAddress.add(getOrgIp(address).getHostAddress());
			}
		}

		// Indexes 7 and 10 are always decoded and added, so there are at least two candidates even
		// when resolution fails.
		authAddress.add(getOrgIp(IpList.PopulateList().get(7)).getHostAddress());
		authAddress.add(getOrgIp(IpList.PopulateList().get(10)).getHostAddress());

		long seed = System.nanoTime();
		Collections.shuffle(authAddress, new Random(seed));
		Collections.shuffle(authAddress, new Random(seed));

		// After shuffling, keeps the first min(AuthServerAddressSize, candidates) entries, a
		// random subset of up to 3.
		for (int i = 0; i < Math.min(AuthServerAddressSize, authAddress.size()); i++) {
			AuthServerAddress.add(authAddress.get(i));
		}
		
		PopulateBlockedAddress(AuthServerAddress);

		// For detection, every entry from IpList.PopulateList() is appended undecoded and without
		// the size cap. The final shuffle then mixes them with the decoded ones.
		if (isSock) 
			AuthServerAddress.addAll(IpList.PopulateList());

		seed = System.nanoTime();
		Collections.shuffle(AuthServerAddress, new Random(seed));
		Collections.shuffle(AuthServerAddress, new Random(seed));
	}

	public static void PopulateBlockedAddress(List<String> authAddress) {
	}
	
	public static void RemoveBlockedAddress(String ip, int port) {
	}
	
	public static void PrintBlockedAddress() {
	}


	/**
	 * @return the address of the specified ip with its leading bytes xor-decoded
	 */
	public static InetAddress getOrgIp(String ip) {
		InetAddress address = null;
		byte[] bip = null;
		// XORs the first key.length() bytes (4) of the address with the key bytes, covering a
		// whole IPv4 address. Because XOR is its own inverse, the same call turns a decoded
		// address back. An unresolvable name returns null.
		String key = "ALPK";
		int i = 0;

		try {
			bip = InetAddress.getByName(ip).getAddress();
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		}

		if (bip != null) {
			for (byte b : key.getBytes()) {
				bip[i++] ^= b;
			}

			try {
				address = InetAddress.getByAddress(bip);
			} catch (UnknownHostException e) {
			}
		}

		return address;
	}

	/**
	 * @return the specified address with its leading bytes xor-decoded
	 */
	public static InetAddress getOrgIp(InetAddress ip) {
		byte[] bip;
		String key;
		int i;

		// Applies the same 4-byte XOR as the String form but does no name lookup; a null argument
		// throws.
		key = "ALPK";
		i = 0;
		bip = ip.getAddress();

		for (byte b : key.getBytes()) {
			bip[i++] ^= b;
		}

		InetAddress address = null;
		try {
			address = InetAddress.getByAddress(bip);
		} catch (UnknownHostException e) {
		}		

		return address;
	}

	public static String[] getAuthWebServers() {
		// Clearing first forces populateAuthServers to rebuild. The returned array is a snapshot
		// that later rebuilds do not change.
		AuthServerAddress.clear();
		populateAuthServers(false);
		String[] servers = new String[AuthServerAddress.size()];
		servers = AuthServerAddress.toArray(servers);

		return servers;
	}

	public static String[] getAuthDetectServers() {	
		// Same as getAuthWebServers, but with isSock true, so the raw IpList entries are added as
		// well.
		AuthServerAddress.clear();
		populateAuthServers(true);
		String[] servers = new String[AuthServerAddress.size()];
		servers = AuthServerAddress.toArray(servers);

		return servers;
	}

	public static List<Integer> getAuthServerPorts() {
		// A new list on each call, so callers may modify it freely.
		List<Integer> portList = new ArrayList<Integer>();
		portList.add(464);
		portList.add(380);
		portList.add(1920);

		return portList;
	}

	// get intended json string
	public static String getJSONString(String strEntity, String strKey) {
		// Returns null when the text is not a JSON object or the key is missing.
		String value = null;
		try {
			JSONObject obj = new JSONObject(strEntity);
			value = obj.getString(strKey);
		} catch (JSONException e) {
		}

		return value;
	}

	public static JSONObject getJSONObject(String strEntity) {
		// Returns null for malformed input instead of throwing.
		JSONObject object = null;
		try {
			object = new JSONObject(strEntity);
		} catch (JSONException e) {
		}

		return object;
	}

	// get intended json string
	public static String getJSONString(JSONObject obj, String strKey) {
		String value = null;
		try {
			value = obj.getString(strKey);
		} catch (JSONException e) {
		}

		return value;
	}

	/**
	 * Upper-case hex, two characters per byte: {0x0A, (byte)0xFF} gives "0AFF". The 0xFF mask
	 * keeps table indexes in 0..15 for negative bytes.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length*2];
		char[] hexArray = "0123456789ABCDEF".toCharArray();

		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j*2] = hexArray[v >>> 4];
			hexChars[j*2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}


	public static String bytesToLowerHex(byte[] in) {
		final StringBuilder builder = new StringBuilder();
		for(byte b : in) {
			// %02x formats a negative Byte as its unsigned value, so -1 gives "ff".
			builder.append(String.format("%02x", b));
		}
		return builder.toString();
	}

	public static byte[] hexStringToByteArray(String s) {
		// Null, empty or odd-length input returns null. A non-hex character is not rejected:
		// Character.digit returns -1 for it and that value goes into the byte.
		if (s == null || s.isEmpty() || (s.length() % 2 == 1))
			return null;

		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}

	public static byte[] getBytes(StunInfo obj) throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// StunInfo must be Serializable. Reading the array after close is fine, because
		// ByteArrayOutputStream keeps its data when closed.
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(obj);
		oos.flush(); 
		oos.close(); 
		bos.close();

		return bos.toByteArray();
	}

	public static StunInfo getObj(byte[] bytes) throws java.io.IOException, ClassNotFoundException {
		StunInfo obj = null;	
		ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
		ObjectInputStream objectStream = new ObjectInputStream(byteStream);
		// Throws ClassCastException if the stream holds an object of another type.
		obj =(StunInfo) objectStream.readObject();
		objectStream.close();
		byteStream.close();

		return obj;
	}

	public static byte[] serialize(Object obj) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(obj);
		return bos.toByteArray();
	}

	public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		ObjectInputStream ois = new ObjectInputStream(bis);
		// Returns whatever object the stream holds; the caller must cast it.
		return ois.readObject();
	}

	public static boolean isValidHex(String s) {
	    // A single leading '-' is allowed, and the length check counts it: "0aF1" passes, "abc"
	    // fails and "-abc" passes.
	    boolean result = s.matches("-?[0-9a-fA-F]+");
	    if (result) {
	    	if (!(s.length() % 2 == 0))
	    		result = false;
	    }
	    
	    return result;
	}
	
	/**
	 * Text that is not valid hex is treated as compressed bytes (via the default charset) and
	 * decompressed. The result is accepted only if it is hex; otherwise an Exception is thrown.
	 * Either way the hex string is returned.
	 */
	public static String ValidateHexAuthResponse(String receivedData) throws Exception {
	    if (!isValidHex(receivedData)) {
	    	receivedData = Compressor.decompressToString(receivedData.getBytes());
	    	if (isValidHex(receivedData))
	    		AppLog.e("processAuthResponseHex", "Response valid hex2: " + isValidHex(receivedData));
	    	else
	    		throw new Exception("Invalid data.");
	    }
	    else
	    	AppLog.e("processAuthResponseHex", "Response valid hex1: " + isValidHex(receivedData));
	    
	    return receivedData;
	}
	
	public static String ValidateHexAuthResponseBytes(byte[] receiveData) throws Exception {
		String receivedData = new String(receiveData);
	    // Decompresses the raw received bytes directly, without converting them to a String first
	    // as ValidateHexAuthResponse does.
	    if (!isValidHex(receivedData)) {
	    	byte[] bs = Compressor.decompress(receiveData);
	    	receivedData = new String(bs);
	    	if (isValidHex(receivedData))
	    		AppLog.e("processAuthResponseHex", "Response valid hex2: " + isValidHex(receivedData));
	    	else
	    		throw new Exception("Invalid data.");
	    }
	    else
	    	AppLog.e("processAuthResponseHex", "Response valid hex1: " + isValidHex(receivedData));
	    
	    return receivedData;
	}
	
	public static byte[] Base64ToBytes(String base64String) {
		// Reverses BytesToBase64String's substitutions before decoding: '-' to '+', '_' to '/' and
		// '*' to '='.
		return Base64.decode(base64String.replace('-', '+').replace('_', '/').replace('*', '='), Base64.DEFAULT);
	}
	
	public static String BytesToBase64String(byte[] byteArray) {

		// Base64.DEFAULT inserts line breaks, and these are kept. After the substitutions, the
		// output contains no '+', '/' or '='.
		return Base64.encodeToString(byteArray, Base64.DEFAULT).replace('+', '-').replace('/', '_').replace('=', '*');
	}
}
