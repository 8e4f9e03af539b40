package com.nordeno.android.sdk.helpers;

import android.support.v4.app.FragmentActivity;

import com.nordeno.android.sdk.ui.fragments.CustomDialogFragment;

/**
 * Shows the SDK's dialogs. Their buttons are reported to the activity, which must implement
 * OnDialogClickListener (NordenoBaseActivity relays them to its fragments).
 */
public class DialogHelper {

    private static final String TAG = "nordenoDialog";

    /**
     * Shows a message dialog. The state-loss-tolerant commit lets callbacks that run after the
     * activity saved its state, such as ffmpeg's, still show one.
     *
     * @param activity  host, an OnDialogClickListener
     * @param title     title, or null for none
     * @param message   message text
     * @param positive  string resource of the positive button, 0 for none
     * @param negative  string resource of the negative button, 0 for none
     * @param neutral   string resource of the neutral button, 0 for none
     * @param dialogId  id passed back with every button callback
     * @return the dialog, which the caller may dismiss
     */
    public static CustomDialogFragment show(FragmentActivity activity, String title, String message, int positive, int negative, int neutral, int dialogId) {
        CustomDialogFragment dialog = CustomDialogFragment.newInstance(title, message, positive, negative, neutral, dialogId);
        activity.getSupportFragmentManager().beginTransaction().add(dialog, TAG + dialogId).commitAllowingStateLoss();
        return dialog;
    }
}
