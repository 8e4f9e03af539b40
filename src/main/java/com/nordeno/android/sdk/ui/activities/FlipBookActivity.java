/*
 * Shows a flipbook built from image paths and URIs passed in the launching intent, and logs the
 * open. Cached files older than an hour are purged each time it is created.
 */
package com.nordeno.android.sdk.ui.activities;

import android.net.Uri;
import android.os.Bundle;

import com.nordeno.android.sdk.Constants;
import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.helpers.BundleHelper;
import com.nordeno.android.sdk.helpers.FilesHelper;
import com.nordeno.android.sdk.helpers.TrackingHelper;
import com.nordeno.android.sdk.ui.fragments.FlipbookFragment;

import java.util.ArrayList;

public class FlipBookActivity extends NordenoBaseActivity {

    /**
     * Public so callers can use these keys when filling the launching intent.
     */
    public static final String IMAGES_URIS = "nordenoImagesUris";
    public static final String IMAGES_PATHS = "nordenoImagesPaths";

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // delete old files
        FilesHelper.purgeCache(Constants.ONE_HOUR);

        // Tracking and the fragment happen only on first creation, not on recreation.
        if (savedInstance == null) {
            TrackingHelper.trackEvent(R.string.nordeno_category_flipbook, R.string.nordeno_event_open);
            // Empty lists are passed as the fallback values for both extras.
            ArrayList<String> paths = BundleHelper.fromBundle(
                    getIntent().getExtras(),
                    IMAGES_PATHS,
                    new ArrayList<String>()
            );
            ArrayList<Uri> uris = BundleHelper.fromBundle(
                    getIntent().getExtras(),
                    IMAGES_URIS,
                    new ArrayList<Uri>()
            );
            setInitialFragment(FlipbookFragment.newInstance(paths, uris));
        }
    }
}
