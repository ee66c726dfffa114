/*
 * Holder that keeps the CallLogView of one list row.
 */
package com.jalrato.odial.ui;

public class CallLogItemViewHolder {
	public CallLogView callLogView;
}
