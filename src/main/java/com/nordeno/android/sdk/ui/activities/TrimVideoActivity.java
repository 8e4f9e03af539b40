/*
 * Full-screen screen for trimming a video. It sets window flags like the camera screen, reads
 * input and output file paths from the intent extras, and shows the trim fragment with them. It
 * logs the open on first creation.
 */
package com.nordeno.android.sdk.ui.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.helpers.BundleHelper;
import com.nordeno.android.sdk.helpers.TrackingHelper;
import com.nordeno.android.sdk.ui.fragments.TrimVideoFragment;

public class TrimVideoActivity extends NordenoBaseActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // Full-screen system UI is applied again each time the screen resumes.
        setFullScreenSystemUI();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        // The flags are set before super.onCreate: below KitKat the status bar is hidden, and on
        // later versions both system bars are made translucent.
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

        // The fragment and tracking are added only on first creation; a recreated activity keeps
        // its restored fragment.
        if (savedInstance == null) {

            // The input and output paths are read with no fallback value and passed unchanged to
            // the fragment.
            String fileInput = BundleHelper.fromBundle(
                    getIntent().getExtras(),
                    "com.nordeno.android.sdk.extraKeys.fileInput"
            );

            String fileOutput = BundleHelper.fromBundle(
                    getIntent().getExtras(),
                    "com.nordeno.android.sdk.extraKeys.fileOutput"
            );

            TrackingHelper.trackEvent(R.string.nordeno_category_trim, R.string.nordeno_event_open);
            setInitialFragment(TrimVideoFragment.newInstance(fileInput, fileOutput));
        }
    }

}
