/*
 * Feeds FontView rows to FastListAdapter, each showing the same sample text in the font at its
 * path.
 */
package com.nordeno.android.sdk.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.nordeno.android.sdk.ui.views.FontView;

import java.util.List;

public class FontsAdapter extends FastListAdapter<String> {

    private String text;

    public FontsAdapter(Context context, List<String> fonts) {
        super(context, fonts);
    }

    @Override
    protected void updateData(View v, String path) {
        return;
    }

    @Override
    protected void setData(View v, String path, int pos) {
        ((FontView) v).setData(path, text);
    }

    @Override
    public View getNewView(Context context, ViewGroup parent, int position) {
        return new FontView(context);
    }

    public void setText(String text) {
        // Removes the two-character sequences backslash-n and backslash-r, not real line breaks;
        // text must not be null.
        this.text = text.replace("\\n", "").replace("\\r", "");
    }
}
