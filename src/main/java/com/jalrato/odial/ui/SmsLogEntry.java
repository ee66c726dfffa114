package com.jalrato.odial.ui;

/**
 * One SMS log row.
 */
public class SmsLogEntry {

	public long id;

	public long time;

	public String number;
	
	public String content;
}
