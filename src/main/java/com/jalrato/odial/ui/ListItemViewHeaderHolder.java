package com.jalrato.odial.ui;

import android.widget.TextView;

/**
 * View holder for a section header row.
 */
public class ListItemViewHeaderHolder {
	public TextView textHeader;
}
