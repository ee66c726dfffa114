/*
 * Plain record of one call-log row; type holds a CallLogType code and is 0 until set.
 */
package com.jalrato.odial.ui;

public class CallLogEntry {

	public long id;

	public long time;

	public String number;
	
	public short type = 0;
	
	public long duration = 0L;
	
	public boolean callStarted = false;
	
	public static interface CallLogType {
		public static final short INCOMING = 1;
		public static final short MISSED = 2;
		public static final short OUTGOING = 3;
	}
}
