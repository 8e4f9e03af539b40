/*
 * Action bar item that shows a single all-caps text label, with setters for its text and color.
 */
package com.nordeno.android.sdk.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.nordeno.android.sdk.R;

/**
 * Action bar item showing a text label.
 */
public class TextMenuView extends ActionbarIcon {

    private TextView text;

    public TextMenuView(Context context) {
        super(context);
    }

    public TextMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void initialize() {
        inflate(getContext(), R.layout.nordeno_view_text_menu, this);
        text = (TextView) findViewById(R.id.nordeno_text);
        text.setAllCaps(true);
    }

    public void setText(String t) {
        text.setText(t);
    }

    public void setTextColor(int color){
        text.setTextColor(color);
    }

    public void setText(int resource) {
        text.setText(resource);
    }
}
