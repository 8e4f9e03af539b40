package com.nordeno.android.sdk.adapters;

import android.content.Context;

import java.util.List;

/**
 * FastListAdapter for lists that may grow page by page. Nothing asks for more pages here, so it
 * adds no footer row and the positions always match the list.
 */
public abstract class FastListEndlessAdapter<T> extends FastListAdapter<T> {

    public FastListEndlessAdapter(Context context, List<T> values) {
        super(context, values);
    }
}
