/*
 * Drives the SDK's activities under Robolectric after a fresh Sdk.create() for each test. The
 * picker test puts a one-row media provider under the MediaStore authority. It then broadcasts a
 * DataService message with another request id and checks that the album list ignores it.
 * openEditor writes a small portrait JPEG and opens the editor on it, with the same file given as
 * the border. It returns only once the import dialog has closed. The editor tests then use that
 * activity to check the back press with the discard dialog, and a cancelled crop result.
 */
package com.nordeno.android.sdk.ui.activities;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.nordeno.android.sdk.Constants;
import com.nordeno.android.sdk.IntentFactory;
import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.api.model.Album;
import com.nordeno.android.sdk.api.model.Albums;
import com.nordeno.android.sdk.models.Frame;
import com.nordeno.android.sdk.services.DataService;
import com.nordeno.android.sdk.testing.Sdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NordenoBaseActivity's rules, through the real screens: DataService responses, dialog answers,
 * activity results and back presses reach the fragment they belong to.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenShellTest {

    /**
     * Each test has its own application, so the SDK is created again before each one.
     */
    @Before
    public void setUp() {
        Sdk.create();
    }

    @Test
    public void aResponseReachesOnlyTheFragmentThatAskedForIt() throws Exception {
        // Puts Media under the MediaStore authority so the picker's image queries reach it.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Activity activity = Robolectric.buildActivity(AlbumPickerActivity.class,
                IntentFactory.getAlbumPickerActivityIntent(RuntimeEnvironment.getApplication(), true, false)).setup().get();
        final ListView albums = activity.findViewById(R.id.nordeno_albums);
        // The single row from Media makes one album, which is loaded in the background, hence the
        // wait.
        Sdk.await(() -> albums.getAdapter().getCount() == 1);

        // Every registered fragment is handed the next response; the picker keeps only its own.
        Albums other = new Albums();
        // A response whose request id is not the picker's, carrying two albums, which would raise
        // the count to 2 if the picker accepted it.
        other.initialize();
        other.setRequestId("another request");
        Album album = new Album();
        album.setThumbnail(new Album.Image());
        album.getThumbnail().setSource("/sdcard/DCIM/b.jpg");
        other.setLocal(new ArrayList<>(Arrays.asList(album, album)));
        DataService.sendBroadCast(activity, Constants.Actions.MESSAGE, other);
        // Runs the broadcast delivery on the main looper before checking.
        Sdk.idle();
        assertEquals(1, albums.getAdapter().getCount());
    }

    /** The media store, which Robolectric lacks: one image in the Camera album. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // The cursor takes the caller's projection, and MatrixCursor.addRow throws unless the
            // row has the same number of values, so a query must ask for exactly four columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Path, display name, bucket name and a 0 for the fourth column.
            cursor.addRow(new Object[]{"/sdcard/DCIM/a.jpg", "a.jpg", "Camera", 0});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The editor on a portrait JPEG with a border, which counts as content to discard. */
    private FullScreenEditToolsActivity openEditor() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "portrait.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // 60 by 80 pixels, taller than wide, compressed as JPEG at quality 90.
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Bundle arguments = new Bundle();
        arguments.putString(Constants.ExtraKeys.FILE_PATH, picture.getPath());
        arguments.putString(Constants.ExtraKeys.FILE_UNTOUCHED_PATH, picture.getPath());
        arguments.putSerializable(Constants.ExtraKeys.FILE_TYPE, Frame.ClipType.NONE);
        // Giving the same file as the border marks the picture as having content to discard.
        arguments.putString(Constants.ExtraKeys.CAMERA_BORDER, picture.getPath());
        FullScreenEditToolsActivity activity = Robolectric.buildActivity(FullScreenEditToolsActivity.class,
                IntentFactory.getFullScreenEditToolsActivityIntent(RuntimeEnvironment.getApplication(), arguments)).setup().get();
        // The import shows the please-wait dialog until the picture is in place.
        Sdk.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    @Test
    public void backStaysWhileTheFragmentSaysNoAndTheDiscardAnswerReachesIt() throws Exception {
        FullScreenEditToolsActivity activity = openEditor();

        // The fragment says no to the first back press and shows the discard dialog instead, so
        // the activity stays.
        activity.onBackPressed();
        Sdk.idle();
        assertFalse(activity.isFinishing());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive answer is routed to the fragment, which then lets the activity finish.
        Sdk.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anActivityResultReachesTheCurrentFragment() throws Exception {
        Intent crop = new Intent("com.android.camera.action.CROP").setType("image/*");
        ResolveInfo cropApp = new ResolveInfo();
        cropApp.activityInfo = new ActivityInfo();
        cropApp.activityInfo.packageName = "crop.app";
        cropApp.activityInfo.name = "crop.app.Crop";
        // Without this resolve info the crop intent would find no activity to handle it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(crop, cropApp);
        FullScreenEditToolsActivity activity = openEditor();

        activity.findViewById(R.id.nordeno_crop_icon).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The request code that the editor uses for the crop.
        assertEquals(32008, started.requestCode);
        // The crop app gives up: the editor puts the uncropped picture where the crop was to go.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI's last segment names the file under the app's files/tmp folder.
        File cropped = new File(new File(activity.getFilesDir(), "tmp"), output.getLastPathSegment());
        // The file is written in the background, so its appearance is awaited.
        Sdk.await(cropped::exists);
    }
}
