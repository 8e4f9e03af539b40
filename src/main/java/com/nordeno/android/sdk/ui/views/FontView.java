package com.nordeno.android.sdk.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.nordeno.android.sdk.R;

import java.util.HashMap;

/**
 * One row of the fonts list: the typed text, or the font's name while nothing is typed, drawn in
 * that font.
 */
public class FontView extends TextView {

    /**
     * Typefaces by asset path; every keystroke binds all the shown rows again.
     */
    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    public FontView(Context context) {
        super(context);
        int padding = getResources().getDimensionPixelSize(R.dimen.nordeno_medium_spacing);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        setTextColor(Color.WHITE);
        setShadowLayer(2, 1, 1, Color.BLACK);
    }

    /**
     * @param fontPath asset path of the font, such as fonts/name.ttf
     * @param text     text to show, or null to show the font's name
     */
    public void setData(String fontPath, String text) {
        Typeface typeface = typefaces.get(fontPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getContext().getAssets(), fontPath);
            typefaces.put(fontPath, typeface);
        }
        setTypeface(typeface);

        if (TextUtils.isEmpty(text)) {
            String name = fontPath.substring(fontPath.lastIndexOf('/') + 1);
            text = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        }
        setText(text);
    }
}
