/*
 * Thread that sends SIP registrations through SIPProvider.registration. It retries every 3 seconds
 * while registrationFlag is unset, and otherwise refreshes at 80% of the expiry, kept within 30 to
 * 60 seconds.
 */
package com.jalrato.odial.sip;

import com.jalrato.odial.util.AppLog;

public class SIPRegistration extends Thread {
	
	private SIPProvider sipProvider;
	private int delayTime;
	private volatile int registrationExpirationTime;
	public boolean running = false;
	
	public SIPRegistration(SIPProvider sipProvider) {
		super("SIPRegistration");
		this.sipProvider = sipProvider;
	}
	
	/**
	 * Sets a delay in milliseconds before the next registration; interrupting a running thread
	 * cuts short its current sleep so the new delay applies right away.
	 */
	public void delayStartRegistration(int delayTime) {
		synchronized (this) {
			this.delayTime = delayTime;
			if (running)
				interrupt();
		}
	}

	public void run() {
		running = true;
		registrationExpirationTime = 90;
		while (running) {
			if (delayTime > 0) {
				try {
					Thread.sleep(delayTime);
				} catch (InterruptedException e) {
					continue;
				}
				delayTime = 0;
			}
			AppLog.d("SIPRegistration Thread", "Sending Reg. msg.");
			sipProvider.registration(registrationExpirationTime, false);
			int waitTime;
			if (!sipProvider.registrationFlag)
				waitTime = 3*1000;
			else {
				// Expiry is in seconds, so multiplying by 800 gives 80% of it in milliseconds; the
				// default 90 gives 72000, which is clamped down to 60000.
				waitTime = registrationExpirationTime * 800; //Every 4th min on 300
				waitTime = Math.max(waitTime, 30*1000);
				waitTime = Math.min(waitTime, 60*1000);
			}
			
			try {
				Thread.sleep(waitTime);
			} catch (InterruptedException e) {
			}
		}
	}

	public void setRegistrationExpirationTime(int registrationExpirationTime) {
		this.registrationExpirationTime = registrationExpirationTime;
	}

	/**
	 * Clears running, wakes the thread from any sleep and waits for it to exit.
	 */
	public synchronized void stopRegistration() {
		if (running) {
			running = false;
			interrupt();
			try {
				join();
				AppLog.d("MobileDialer"," exited successully.");
			} catch (InterruptedException e) {
			}
		}
	}
}
