/*
 * Full-screen camera screen that sets its window flags, purges hour-old cache files, and shows a
 * camera fragment configured from the intent extras. It passes a successful result from a launched
 * activity back to its caller.
 */
package com.nordeno.android.sdk.ui.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.nordeno.android.sdk.Constants;
import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.helpers.BundleHelper;
import com.nordeno.android.sdk.helpers.FilesHelper;
import com.nordeno.android.sdk.helpers.TrackingHelper;
import com.nordeno.android.sdk.models.CameraConfig;
import com.nordeno.android.sdk.models.EditToolsConfig;
import com.nordeno.android.sdk.ui.fragments.FullScreenCameraFragment;

public class FullScreenCameraActivity extends NordenoBaseActivity {

    /**
     * Full-screen system UI is applied again on each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setFullScreenSystemUI();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        // The window flags are set before super.onCreate so they are in place before content is
        // created. Below KitKat the status bar is hidden; from KitKat on, the status and
        // navigation bars are made translucent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        } else {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            );
        }
        super.onCreate(savedInstance);
        // delete temp files
        FilesHelper.purgeCache(Constants.ONE_HOUR);

        if (savedInstance == null) {
            TrackingHelper.trackEvent(R.string.nordeno_category_camera, R.string.nordeno_event_open);
            // New default configs are passed as fallbacks when the extras are absent.
            CameraConfig cameraConfig = BundleHelper.fromBundle(
                    getIntent().getExtras(),
                    Constants.ExtraKeys.CAMERA_CONFIGURATION,
                    new CameraConfig()
            );
            EditToolsConfig editToolsConfig = BundleHelper.fromBundle(
                    getIntent().getExtras(),
                    Constants.ExtraKeys.EDIT_TOOLS_CONFIGURATION,
                    new EditToolsConfig()
            );
            setInitialFragment(
                    FullScreenCameraFragment.newInstance(cameraConfig, editToolsConfig)
            );
        }
    }

    /**
     * Only RESULT_OK is forwarded to the caller and ends this screen; any other result leaves the
     * camera open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

}
