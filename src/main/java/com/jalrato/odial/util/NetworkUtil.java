package com.jalrato.odial.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalrato.odial.oDial;

public class NetworkUtil {
	public static int TYPE_WIFI = 1;
	public static int TYPE_MOBILE = 2;
	public static int TYPE_NOT_CONNECTED = -1;

	public static int getConnectivityStatus(Context context) {
		if (context == null) {
			context = oDial.getAppContext();
		}
		
		try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (null != activeNetwork) {
                int currentType = activeNetwork
                        .getType();
                AppLog.e("Connection Status", "CurrentType: " + currentType);
                if (currentType == ConnectivityManager.TYPE_WIFI)
                    return TYPE_WIFI;
                if (currentType == ConnectivityManager.TYPE_MOBILE)
                    return TYPE_MOBILE;
            }
        } catch (Exception e) {
        } catch (Throwable e) {
        }
		
        return TYPE_NOT_CONNECTED;
    }

	public static String getConnectivityStatusString(Context context) {
		if (context == null) {
			context = oDial.getAppContext();
		}
		
        int conn = NetworkUtil.getConnectivityStatus(context);
        String status = null;
        if (conn == NetworkUtil.TYPE_WIFI) {
            status = "Wifi enabled";
        } else if (conn == NetworkUtil.TYPE_MOBILE) {
            status = "Mobile data enabled";
        } else if (conn == NetworkUtil.TYPE_NOT_CONNECTED) {
            status = "Not connected to Internet";
        }
        return status;
    }
}
