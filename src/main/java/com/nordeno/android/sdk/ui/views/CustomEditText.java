package com.nordeno.android.sdk.ui.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that tells a KeyboardListener when it gains or loses focus (the keyboard is then
 * shown or closed) and when the user closes the keyboard with back.
 */
public class CustomEditText extends EditText {

    /**
     * Keyboard events of a CustomEditText.
     */
    public interface KeyboardListener {
        /**
         * The field gained (true) or lost (false) focus, and with it the keyboard.
         */
        void onStateChanged(CustomEditText editText, boolean isKeyboardActive);

        /**
         * The user closed the keyboard with back.
         */
        void onKeyboardHide();
    }

    private KeyboardListener listener;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param listener told of the keyboard events, or null
     */
    public void setOnKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (listener != null) listener.onStateChanged(this, focused);
    }

    /**
     * Back reaches this before the keyboard closes itself.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && listener != null) {
            listener.onKeyboardHide();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
