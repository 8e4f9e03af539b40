/*
 * Opens one of two picker screens and logs which one was opened. Extras from the launching intent
 * decide: with an album, it shows that album's images; without one, it shows the album list.
 * Cached files older than an hour are purged on each creation.
 */
package com.nordeno.android.sdk.ui.activities;

import android.os.Bundle;

import com.nordeno.android.sdk.Constants;
import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.api.model.Album;
import com.nordeno.android.sdk.helpers.BundleHelper;
import com.nordeno.android.sdk.helpers.FilesHelper;
import com.nordeno.android.sdk.helpers.TrackingHelper;
import com.nordeno.android.sdk.ui.fragments.AlbumPickerFragment;
import com.nordeno.android.sdk.ui.fragments.ImagePickerFragment;

public class AlbumPickerActivity extends NordenoBaseActivity {

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // delete old files
        FilesHelper.purgeCache(Constants.ONE_HOUR);

        // Fragments are added only on first creation; after recreation the framework restores the
        // existing fragment, and adding another would duplicate it.
        if (savedInstance == null) {
            boolean oneImage = BundleHelper.fromBundle(
                    getIntent().getExtras(),
                    "com.nordeno.android.sdk.extraKeys.oneImage"
            );
            // true is passed as the fallback when the showAnimated extra is absent.
            boolean showAnimated = BundleHelper.fromBundle(
                    getIntent().getExtras(),
                    "com.nordeno.android.sdk.extraKeys.showAnimated",
                    true
            );
            Album album = BundleHelper.fromBundle(
                    getIntent().getExtras(),
                    "com.nordeno.android.sdk.extraKeys.nordeno_album",
                    null
            );
            // An album in the extras opens its images and is tracked as images/open; otherwise the
            // album list opens and is tracked as albums/open.
            if (album != null) {
                TrackingHelper.trackEvent(R.string.nordeno_category_images,
                        R.string.nordeno_event_open);
                setInitialFragment(ImagePickerFragment.newInstance(album, oneImage, showAnimated));
            } else {
                TrackingHelper.trackEvent(R.string.nordeno_category_albums,
                        R.string.nordeno_event_open);
                setInitialFragment(AlbumPickerFragment.newInstance(oneImage, showAnimated));
            }
        }
    }
}
