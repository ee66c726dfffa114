package com.jalrato.odial.ui;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text, from the size it was inflated with down to MIN_TEXT_SIZE_SP,
 * until the text fits its width on one line.
 */
public class AutoResizeTextView extends TextView {
	/**
	 * Sizes below are in pixels; this floor is converted from sp once, in init.
	 */
	private static final float MIN_TEXT_SIZE_SP = 8;

	private float maxTextSize;
	private float minTextSize;

	public AutoResizeTextView(Context context) {
		super(context);
		init();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The inflated size in pixels. Every fit starts again from here, so text that gets shorter
		// grows back to it.
		maxTextSize = getTextSize();
		// 8sp in pixels, so the floor follows the user's font scale. At density 2 and scale 1 it
		// is 16px.
		minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
				getResources().getDisplayMetrics());
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// Before the first layout the width is 0, so fitText returns and onSizeChanged does the
		// first fit.
		fitText(getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only the width affects the fit, so a change of height alone does not re-measure.
		if (w != oldw)
			fitText(w);
	}

	private void fitText(int width) {
		// Compound padding also counts drawables beside the text.
		int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// Also true while the TextView constructor sets the first text, before init has run.
		if (available <= 0 || maxTextSize <= 0)
			return;
		String text = getText().toString();
		// A copy, so trial sizes never touch the view's own paint.
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		paint.setTextSize(size);
		// Steps of 1px. From 48px down to 16px that is at most 32 measurements, and text that is
		// still too wide stays at the floor.
		while (size > minTextSize && paint.measureText(text) > available) {
			size -= 1;
			paint.setTextSize(size);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
