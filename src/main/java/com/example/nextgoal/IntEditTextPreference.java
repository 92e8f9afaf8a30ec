/*
 * Bridges EditTextPreference's string reads and writes to an int stored under the preference's
 * key.
 */
package com.example.nextgoal;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * Text preference that stores its value as an int, for the keys read with getInt.
 */
public class IntEditTextPreference extends EditTextPreference {
    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // defaultReturnValue is ignored, so with nothing stored the field shows "0".
        return String.valueOf(getPersistedInt(0));
    }

    // An empty entry keeps the stored value.
    @Override
    public void setText(String text) {
        if (!text.isEmpty()) super.setText(text);
    }

    @Override
    protected boolean persistString(String value) {
        // Text that is not a whole number makes parseInt throw NumberFormatException.
        return persistInt(Integer.parseInt(value));
    }
}
