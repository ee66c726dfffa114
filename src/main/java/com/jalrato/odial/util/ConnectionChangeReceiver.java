/*
 * Reacts to connectivity broadcasts by comparing the active network type with the one remembered
 * in Util, then acting on the SIP side through the SIPManager singleton. The new type is stored
 * before any action, so the next broadcast compares against it. Losing the network either ends an
 * ongoing call and sets RegisterForNetworkChange, or restarts the SIP provider. Regaining a
 * network after none restarts the provider. Switching between two network types re-registers on a
 * background thread.
 */
package com.jalrato.odial.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.jalrato.odial.sip.SIPManager;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	AppLog.e("Connection Manager", "Network has been changed.");
    	// -1 means no network, and the value stays -1 if getActiveNetworkInfo returns null because
    	// there is no active network, since the exception is swallowed.
    	int currentNetworkType = -1;
    	
    	try {
    		ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    		currentNetworkType = connectionManager.getActiveNetworkInfo().getType();
    		
    		
    	} catch (Exception ex) {
    		
    	}
    	
    	int lastNetworkType = Util.getLastNetworkType();
    	Util.setLastNetworkType(currentNetworkType);
    	
		try {
			
			if (currentNetworkType == -1) {
				//If Current Netwrok is none rgister for notification
				//Enabling RegisterForNetworkChange ensure that it will be registered.
				
				
				if (SIPManager.getInstance().mainActivity != null && SIPManager.getInstance().callScreen != null) {
					SIPManager.getInstance().RegisterForNetworkChange = true;
					SIPManager.getInstance().callScreen.endCall();
				} else if (SIPManager.getInstance().mainActivity != null) {
					SIPManager.getInstance().mainActivity.restartSipProvider();
				}
				
			} else if ((lastNetworkType != currentNetworkType) && lastNetworkType == -1) {
				//If last network was none
				
				if (SIPManager.getInstance().mainActivity != null) {
					SIPManager.getInstance().mainActivity.restartSipProvider();
				}
				
			} else if (lastNetworkType != currentNetworkType) {
				//Change Network
				
				final Thread reRegistration = new Thread() {
					@Override
					public void run() {
						
						if (SIPManager.getInstance().mainActivity != null && SIPManager.getInstance().sipProvider != null) {
							SIPManager.getInstance().sipProvider.reinitCredentials();
							SIPManager.getInstance().sipProvider.registration(0, true);
						}
						
					}
				};
				
				reRegistration.start();
				
			}
			
		} catch (Exception ex) {
			
		}
    	
    	
    }

}
