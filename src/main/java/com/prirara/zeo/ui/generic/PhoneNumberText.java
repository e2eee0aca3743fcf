/*
 * Text field that hides the soft keyboard whenever its focus changes and after every touch, so
 * text must come from other input while the field still takes focus and cursor taps. Both
 * overrides run the normal handling first, then hide the keyboard only when the input method
 * reports this view as active.
 */
package com.prirara.zeo.ui.generic;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class PhoneNumberText extends EditText {
    public PhoneNumberText(Context context, AttributeSet attrs){
        super(context,attrs);
    }
    @Override
    public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (imm.isActive(this)) {
                imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass runs first so cursor placement and focus still happen before the keyboard
        // is hidden, and its result is returned unchanged.
        boolean result = super.onTouchEvent(event);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (imm.isActive(this)) {
                imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
            }
        }
        return result;
    }
}
