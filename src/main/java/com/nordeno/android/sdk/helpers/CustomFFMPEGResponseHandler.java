/*
 * Relays FFmpeg binary execution callbacks: each progress message goes to FFmpegUtils.progress,
 * and finishing calls FFmpegUtils.resetProgress, both after the base handler runs; both then
 * broadcast the same progress action.
 */
package com.nordeno.android.sdk.helpers;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.services.DataService;

public class CustomFFMPEGResponseHandler extends ExecuteBinaryResponseHandler {

    @Override
    public void onProgress(String message) {
        super.onProgress(message);
        FFmpegUtils.progress(message);

        // Sent after the FFmpegUtils call, with null as the last argument.
        DataService.sendBroadCast(SDKApplication.getContext(),
                "com.nordeno.android.sdk.actions.progress", null);
    }

    @Override
    public void onFinish() {
        super.onFinish();
        FFmpegUtils.resetProgress();
        DataService.sendBroadCast(SDKApplication.getContext(),
                "com.nordeno.android.sdk.actions.progress", null);
    }
}
