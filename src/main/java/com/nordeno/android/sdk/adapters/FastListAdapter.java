package com.nordeno.android.sdk.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over the caller's own list, which it keeps and does not copy: change the list and
 * call notifyDataSetChanged. Views are made by getNewView, reused when the list recycles them,
 * and bound with setData on every getView.
 */
public abstract class FastListAdapter<T> extends BaseAdapter {

    protected final Context context;
    protected final List<T> values;

    public FastListAdapter(Context context, List<T> values) {
        this.context = context;
        this.values = values;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public T getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : getNewView(context, parent, position);
        setData(view, getItem(position), position);
        return view;
    }

    /**
     * Makes a new row view; it is returned to the list as it is.
     */
    public abstract View getNewView(Context context, ViewGroup parent, int position);

    /**
     * Shows the item in the view; called on every getView, also for a recycled view.
     */
    protected abstract void setData(View view, T item, int position);

    /**
     * Hook for refreshing a view that already shows the item in place. The adapter itself does
     * not call it.
     */
    protected abstract void updateData(View view, T item);
}
