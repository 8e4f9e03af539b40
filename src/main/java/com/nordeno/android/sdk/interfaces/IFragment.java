/*
 * Contract for a screen that receives API responses with their request id and is told of action
 * bar, keyboard and back-stack changes. It says whether it needs bar padding and whether back is
 * allowed, and takes dialog callbacks.
 */
package com.nordeno.android.sdk.interfaces;

import android.support.v7.app.ActionBar;

import com.nordeno.android.sdk.api.model.APIResponse;

public interface IFragment extends OnDialogClickListener {

    void setResponse(APIResponse response, String requestId);

    void setActionBar(ActionBar actionBar);

    void initialize();

    boolean fixStatusBarHeight();

    boolean fixActionBarHeight();

    void onActionbarClicked();

    boolean removeFragmentsFromNotifications();

    void onBackStackChanged(int backStackCount);

    void onKeyboardChanged(int heightDiff, int screenHeight, boolean shown);

    boolean canIGoBack();
}
