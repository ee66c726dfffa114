/*
 * Button that draws a large label and a small one side by side on one baseline. The paints and
 * offsets sit in static fields, so every instance shares them, and they are computed from a
 * button's width and height.
 */
package com.jalrato.odial.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.Button;

import com.jalrato.odial.R;

public class TwoTextButton extends Button {
	private String textBig;
	private String textSmall;

	private static TextPaint textPaintBig;
	private static TextPaint textPaintSmall;

	private static int leftBig;
	private static int leftSmall;
	private static int top;

	private static boolean commonItemsCreated = false;

	public TwoTextButton(Context context) {
		super(context);
	}

	/**
	 * Reads textBig and textSmall from XML attributes; the context-only constructor leaves both
	 * null.
	 */
	public TwoTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TwoTextButton, 0, 0);
		textBig = a.getString(R.styleable.TwoTextButton_textBig);
		textSmall = a.getString(R.styleable.TwoTextButton_textSmall);
		a.recycle();
	}

	public static void createCommonItems(int width, int height) {
		textPaintBig = new TextPaint();
		textPaintBig.setAntiAlias(true);

		// Big text is 60% of the height and small text half of that; for example, a 100 px button
		// gives 60 and 30.
		float textSize = 0.6f * height;
		textPaintBig.setTextSize(textSize);
		textPaintBig.setColor(0xFF000000);
		textPaintBig.setTextAlign(Paint.Align.LEFT);

		textPaintSmall = new TextPaint(textPaintBig);
		textPaintSmall.setTextSize(textSize / 2);
		textPaintSmall.setColor(0xFF444444);

		// Takes the width left after "2 " in the big paint and "ABC" in the small paint and uses a
		// third of it as the left margin; the small label starts right after the width of "2 ".
		leftBig = (int) (width - textPaintBig.measureText("2 ") - textPaintSmall.measureText("ABC")) / 3;
		leftSmall = (int) (leftBig + textPaintBig.measureText("2 "));

		Rect bounds = new Rect();
		textPaintBig.getTextBounds("2", 0, 1, bounds);
		// The baseline sits at half of the button height plus the glyph height, so the digit is
		// centred vertically.
		top = (bounds.height() + height) / 2;
	}
	
	public String getLabel(){
		return textBig;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Builds the shared paints from this button's size while commonItemsCreated is false.
		if (!commonItemsCreated)
			createCommonItems(getWidth(), getHeight());

		canvas.drawText(textBig, leftBig, top, textPaintBig);
		canvas.drawText(textSmall, leftSmall, top, textPaintSmall);

	}

	public void setText(String textBig, String textSmall) {
		this.textBig = textBig;
		this.textSmall = textSmall;
	}
}
