/*
 * Contract for a base screen that runs network calls by tag: makeNetworkCall returns a request id
 * string, the tag-based methods look that id up, check it or drop it, isMyRequest matches a
 * response to a tag, and removeResponse takes a stored response by id. It also covers error
 * display, the keyboard, the toolbar title, a please-wait dialog with progress and full-screen
 * system UI.
 */
package com.nordeno.android.sdk.interfaces;

import android.support.v7.widget.Toolbar;
import android.view.View;

import com.nordeno.android.sdk.api.arguments.ServiceArguments;
import com.nordeno.android.sdk.api.model.APIResponse;

public interface INordenoBase {

    /**
     * Clear all Ids related to the response so we dont keep old Ids
     */
    public void clearRequestId();

    public String getRequestId(String tag);

    public void removeRequestId(String tag);

    public boolean isMyRequest(APIResponse response, String tag);

    public boolean isRunning(String tag);

    public String makeNetworkCall(ServiceArguments args, String tag);

    public void processError(final APIResponse apiResponse);

    public void processError(final String serviceSignature);

    public APIResponse removeResponse(String requestId);

    public void showKeyboard(View view);

    public void hideKeyboard();

    void setActionBarTitle(int titleId);

    void setActionBarTitle(String title);

    void setActionBarTitleTextColor(int colorId);

    void showPleaseWaitDialog(int id);

    void updatePleaseWaitDialog(int progress);

    void showPleaseWaitDialog(int id, int progress);

    void hidePleaseWaitDialog();

    void hidePleaseWaitDialog(int delaySeconds);

    Toolbar getToolbar();

    void firePendingResponses();

    void displayError(String service, int error);

    void showError(String title, String message, int requestId);

    void setFullScreenSystemUI();
}
