/*
 * Lazily created process-wide holder for state shared between the activities and the SIP stack,
 * such as the active SIPProvider, which SipSelector reads through getInstance() to send keep-alive
 * messages.
 */
package com.jalrato.odial.sip;

import android.content.Context;

import com.jalrato.odial.CallScreenActivity;
import com.jalrato.odial.MainActivity;
import com.jalrato.odial.util.ByteArray;

public class SIPManager {

	private static SIPManager instance = null;
	
	public CallScreenActivity callScreen = null;
	public MainActivity mainActivity = null;
	public SIPProvider sipProvider;
	public Context uiContext;
	
	public int MainActivityState = 0;
	public int CallScreenActivityState = 0;
	public boolean RegisterForNetworkChange = false;
	
	public String dialerSession = "";
	
	public boolean requestAuth = false;
	
	public ByteArray LastByeMsg = null;
	
	public boolean bypassAuthDetect = false;
	
	private SIPManager() {
		
	}
	
	/**
	 * The first call creates the single instance and later calls return that same object.
	 */
	public static SIPManager getInstance() {
		if(instance == null) {
			instance = new SIPManager();
		}
		return instance;
	}
	
}
