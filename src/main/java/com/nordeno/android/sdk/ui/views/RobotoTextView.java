/*
 * Applies one of the Roboto typefaces from FontsFactory to a TextView, chosen by the fontType XML
 * attribute, with the light face as the fallback.
 */
package com.nordeno.android.sdk.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.nordeno.android.sdk.FontsFactory;
import com.nordeno.android.sdk.R;

/**
 * Custom Roboto textview.
 */
public class RobotoTextView extends TextView {

    public RobotoTextView(Context context) {
        super(context);
        initialize(null);
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs);
    }

    private void initialize(AttributeSet attrs) {
        Typeface tf = null;
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.nordeno_RobotoTextView);
            // fontType 0 to 3 picks light, thin, medium or regular; a missing attribute reads as
            // -1 and, like any other value, leaves tf null.
            switch (ta.getInt(R.styleable.nordeno_RobotoTextView_fontType, -1)) {
                case 0:
                    tf = FontsFactory.Fonts.ROBOTO_LIGHT;
                        break;
                case 1:
                    tf = FontsFactory.Fonts.ROBOTO_THIN;
                        break;
                case 2:
                    tf = FontsFactory.Fonts.ROBOTO_MEDIUM;
                        break;
                case 3:
                    tf = FontsFactory.Fonts.ROBOTO_REGULAR;
                        break;
            }
            ta.recycle();
        }
        // Light is also used when the view is built in code with no attributes, so every instance
        // ends up with a Roboto face.
        if (tf != null) {
            setTypeface(tf);
        } else {
        setTypeface(FontsFactory.Fonts.ROBOTO_LIGHT);
    }
    }
}
