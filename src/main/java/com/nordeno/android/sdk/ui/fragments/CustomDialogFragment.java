/*
 * Shows an alert dialog built from the arguments that newInstance stores, and reports each button
 * press and each cancel to the host activity, tagged with the caller's dialog id. The arguments
 * bundle is the only state: onCreateDialog reads the title, message and buttons from it, and the
 * callbacks read the id from it. Events are dropped when the activity does not implement
 * OnDialogClickListener.
 */
package com.nordeno.android.sdk.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.nordeno.android.sdk.interfaces.OnDialogClickListener;

/**
 * Message dialog whose buttons and cancel are reported, with the dialog id, to the
 * activity as an OnDialogClickListener. Built by DialogHelper.show.
 */
public class CustomDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Keys into the arguments bundle; newInstance writes them, and onCreateDialog and the
     * callbacks read them back.
     */
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String POSITIVE = "positive";
    private static final String NEGATIVE = "negative";
    private static final String NEUTRAL = "neutral";
    private static final String ID = "id";

    /**
     * Button texts are string resources; 0 leaves that button out.
     */
    public static CustomDialogFragment newInstance(String title, String message, int positive, int negative, int neutral, int dialogId) {
        // Everything goes into the arguments rather than fields, so the values survive when the
        // framework recreates the fragment.
        Bundle b = new Bundle();
        b.putString(TITLE, title);
        b.putString(MESSAGE, message);
        b.putInt(POSITIVE, positive);
        b.putInt(NEGATIVE, negative);
        b.putInt(NEUTRAL, neutral);
        b.putInt(ID, dialogId);
        CustomDialogFragment f = new CustomDialogFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle b = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(b.getString(TITLE))
                .setMessage(b.getString(MESSAGE));
        // A button is added only when its resource id is non-zero. All three buttons share this
        // fragment as their listener, and onClick tells them apart by which.
        if (b.getInt(POSITIVE) != 0) builder.setPositiveButton(b.getInt(POSITIVE), this);
        if (b.getInt(NEGATIVE) != 0) builder.setNegativeButton(b.getInt(NEGATIVE), this);
        if (b.getInt(NEUTRAL) != 0) builder.setNeutralButton(b.getInt(NEUTRAL), this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        OnDialogClickListener listener = getListener();
        // With no listening activity the press is ignored.
        if (listener == null) return;
        int id = getArguments().getInt(ID);
        if (which == DialogInterface.BUTTON_POSITIVE) {
            listener.onPositiveClick(id);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            listener.onNegativeClick(id);
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            listener.onNeutralClick(id);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The DialogFragment's own cancel handling runs before the activity is told.
        super.onCancel(dialog);
        OnDialogClickListener listener = getListener();
        if (listener != null) listener.onCancel(getArguments().getInt(ID));
    }

    private OnDialogClickListener getListener() {
        // Yields null when the fragment is detached, because instanceof is false for a null
        // activity, and also when the activity does not implement the interface.
        return getActivity() instanceof OnDialogClickListener ? (OnDialogClickListener) getActivity() : null;
    }
}
