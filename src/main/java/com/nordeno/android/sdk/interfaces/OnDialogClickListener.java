/*
 * Callbacks a dialog fires with its id when a button is pressed, when it is cancelled or
 * dismissed, or when a list item is chosen, plus a hook that supplies a custom view.
 */
package com.nordeno.android.sdk.interfaces;

import android.view.View;

public interface OnDialogClickListener {

    int POSITIVE = 10;
    int NEGATIVE = 20;
    int NEUTRAL = 30;
    int CANCEL = 40;
    int DISMISS = 50;

    void onPositiveClick(int id);

    void onNegativeClick(int id);

    void onNeutralClick(int id);

    void onCancel(int id);

    void onDismiss(int id);

    void onSelectedItem(int id, int position, String text);

    View getCustomDialogView(int id);
}
