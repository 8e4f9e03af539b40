package com.nordeno.android.sdk.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.nordeno.android.sdk.Constants;
import com.nordeno.android.sdk.ui.fragments.FullScreenEditToolsFragment;

/**
 * Edits the picture, video or GIF that IntentFactory describes in the ARGUMENTS bundle.
 */
public class FullScreenEditToolsActivity extends NordenoBaseActivity {

    /**
     * Request code of the landscape editor that the fragment opens for landscape content.
     */
    public static final int LANDSCAPE_EDITOR = 9999;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Only on first creation; after recreation the existing fragment is restored. The file
        // extras are nested in the ARGUMENTS bundle, not top-level extras.
        if (savedInstance == null) {
            Bundle arguments = getIntent().getBundleExtra(Constants.ExtraKeys.ARGUMENTS);
            setInitialFragment(FullScreenEditToolsFragment.newInstance(arguments));
        }
    }

    /**
     * The landscape editor has taken over the content, so its result is this screen's result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LANDSCAPE_EDITOR) {
            setResult(resultCode, data);
            finish();
        }
    }
}
