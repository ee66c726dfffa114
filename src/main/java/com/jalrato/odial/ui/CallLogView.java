package com.jalrato.odial.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrato.odial.R;

/**
 * Root view of a call log row; its child views are bound once inflation finishes.
 */
public class CallLogView extends LinearLayout {
	/**
	 * Set and read only by whoever binds the row.
	 */
	public int _id;
	public TextView textNumber;
	public TextView textName;
	public TextView textDuration;
	public TextView textTime;
	public ImageView icon;

	public CallLogView(Context context) {
		super(context);
	}

	public CallLogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The child fields stay null until inflation from a layout that has these ids finishes.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		textNumber = (TextView) findViewById(R.id.textNumber);
		textName = (TextView) findViewById(R.id.textName);
		textDuration = (TextView) findViewById(R.id.textDuration);
		textTime = (TextView) findViewById(R.id.textTime);
		icon = (ImageView) findViewById(R.id.icon);
	}
}
