/*
 * Background thread that pings the servers from Util.getAuthDetectServers() one after another,
 * round-robin, and logs each result until ptRunning is cleared or a ping throws.
 */
package com.jalrato.odial.sip;

import com.jalrato.odial.util.AppLog;
import com.jalrato.odial.util.Util;

public class PingTracer extends Thread {

	final SIPProvider.AuthModeDetect authModeDetect;
	public boolean ptRunning;
	private String[] authServerAddress;
	
	public PingTracer(SIPProvider.AuthModeDetect authModeDetect) {
		this.authModeDetect = authModeDetect;
		authServerAddress = Util.getAuthDetectServers();
		ptRunning = true;
	}
	@Override
	public void run() {
		AppLog.e("PingTracer", "PingTracer Started");
		int i = 0;
		while(ptRunning) {
			try{
				// Wraps the index back to the first server; with an empty list the access below
				// throws and the loop ends.
				if(i >= authServerAddress.length){
					i=0;
				}
				boolean pingResult = Util.isPingAlive(authServerAddress[i]);
				AppLog.e("PingTracer", "Ping for "+authServerAddress[i]+" Result: "+pingResult);
				i++;
				
			}catch(Exception e) {
				ptRunning = false;
				AppLog.e("PingTracer", "PingTracer Interrupted");
				e.printStackTrace();
			}
		}
		AppLog.e("PingTracer", "PingTracer Ended");
	}

}
