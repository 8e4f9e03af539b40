package com.fennofen.arteffect;

import android.app.Application;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.nordeno.android.sdk.SDKApplication;

/**
 * The app's start: creates the SDK once for the whole process, with the client id and signature
 * the vendor issues (the app's string resources). While the client is not verified the SDK stays
 * closed and the launcher shows the refusal.
 */
public class ArtEffectApplication extends Application {

    private static final String TAG = "ArtEffect";

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            SDKApplication.create(this, getString(R.string.client_id), getString(R.string.client_signature),
                    getString(R.string.ffmpeg_key), com.nordeno.android.sdk.BuildConfig.DEBUG, new LoadBinaryResponseHandler() {
                        @Override
                        public void onFailure() {
                            Log.w(TAG, "ffmpeg could not be loaded");
                        }
                    });
        } catch (RuntimeException e) {
            Log.w(TAG, "The SDK refused the client", e);
        }
    }
}
