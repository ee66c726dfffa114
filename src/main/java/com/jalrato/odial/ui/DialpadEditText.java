/*
 * EditText for the dialpad whose input connection turns a keyboard's one-character delete into
 * real DEL key events and drops DEL key-downs sent directly; its selectAll does nothing.
 */
package com.jalrato.odial.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class DialpadEditText extends EditText {
	  public DialpadEditText(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	  }

	  public DialpadEditText(Context context, AttributeSet attrs) {
	    super(context, attrs);
	  }

	  public DialpadEditText(Context context) {
	    super(context);
	  }

	  @Override
	  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
	    // Wraps the default connection as mutable, so every keyboard call passes through the
	    // overrides below.
	    return new DTMFEditTextInputConnection(super.onCreateInputConnection(outAttrs), true);
	  }

	  /**
	   * The empty override means calls to selectAll leave the text and the selection unchanged.
	   */
	  @Override
	  public void selectAll() { }

	  private class DTMFEditTextInputConnection extends InputConnectionWrapper {
	    public DTMFEditTextInputConnection(InputConnection target, boolean mutable) {
	      super(target, mutable);
	    }

	    @Override
	    public boolean sendKeyEvent(KeyEvent event) {
	      // Backspace key-down events are swallowed here; single-character deletes go through deleteSurroundingText.
	      if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
	        // Returning false drops the DEL press; the backspace below goes to the target directly.
	        return false;
	      } else {
	        return super.sendKeyEvent(event);
	      }
	    }

	    @Override
	    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
	      // One character before the cursor and none after is a backspace. It is sent via
	      // super.sendKeyEvent, which skips this class's DEL filter, and returns true only if both
	      // the down and the up are accepted; the up is not sent if the down fails.
	      if (beforeLength == 1 && afterLength == 0) {
	        // backspace
	        return super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
	      }
	      // Any other delete range is passed on unchanged.
	      return super.deleteSurroundingText(beforeLength, afterLength);
	    }
	  }
	}
