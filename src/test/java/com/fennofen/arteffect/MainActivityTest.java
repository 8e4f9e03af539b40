/*
 * Drives MainActivity under Robolectric with native graphics. One test builds it without
 * Sdk.create and expects the refusal; the others go through launch, which creates the SDK first
 * and may grant the storage and camera permissions. Results of the screens the launcher starts are
 * fed back with the shadow's receiveResult. opened takes the started intents one at a time, in
 * start order, and fails when the manifest declares no matching activity. The tests therefore
 * depend on the order in which each click starts its screens.
 */
package com.fennofen.arteffect;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.fennofen.arteffect.transfer.TransferData;
import com.nordeno.android.sdk.Constants.ExtraKeys;
import com.nordeno.android.sdk.api.model.Album;
import com.nordeno.android.sdk.api.model.AlbumImages;
import com.nordeno.android.sdk.testing.Sdk;
import com.nordeno.android.sdk.ui.activities.AlbumPickerActivity;
import com.nordeno.android.sdk.ui.activities.FlipBookActivity;
import com.nordeno.android.sdk.ui.activities.FullScreenCameraActivity;
import com.nordeno.android.sdk.ui.activities.FullScreenEditToolsActivity;
import com.nordeno.android.sdk.ui.activities.TrimVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J8: the launcher shows the refusal while the client is not verified; behind the check it asks for
 * the permissions, each button opens its screen, and a picked picture reaches the editor scaled.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Test
    public void showsTheRefusalWhileTheClientIsNotVerified() {
        // Without Sdk.create the launcher meets the client check alone and ends on the refusal, so
        // the button row is never shown.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(launcher.getString(com.nordeno.android.sdk.R.string.nordeno_client_not_verified),
                ((TextView) launcher.findViewById(R.id.message)).getText().toString());
        assertEquals(View.GONE, launcher.findViewById(R.id.buttons).getVisibility());
    }

    @Test
    public void asksForThePermissionsAndOnceMoreWhenRefused() {
        MainActivity launcher = launch(false);
        PermissionsRequest first = shadowOf(launcher).getLastRequestedPermission();
        // 123 is the request code MainActivity uses for its permission request.
        assertEquals(123, first.requestCode);
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Both permissions refused once: the launcher must ask again, so the last request is a new
        // object.
        launcher.onRequestPermissionsResult(123, first.requestedPermissions, refused);
        PermissionsRequest again = shadowOf(launcher).getLastRequestedPermission();
        assertNotSame(first, again);
        // Refused a second time: no third request is made, and the last request stays the second
        // one.
        launcher.onRequestPermissionsResult(123, again.requestedPermissions, refused);
        assertSame(again, shadowOf(launcher).getLastRequestedPermission());
    }

    @Test
    public void eachButtonOpensItsScreen() {
        MainActivity launcher = launch(true);
        // Pairs of button id and the screen it opens; edit_picture also opens the album picker,
        // because the editor follows only after a picture is picked.
        Object[][] screens = {{R.id.camera, FullScreenCameraActivity.class}, {R.id.album_picker, AlbumPickerActivity.class},
                {R.id.edit_picture, AlbumPickerActivity.class}, {R.id.flipbook, FlipBookActivity.class}};
        for (Object[] screen : screens) {
            launcher.findViewById((Integer) screen[0]).performClick();
            assertEquals(((Class<?>) screen[1]).getName(), opened(launcher).getComponent().getClassName());
        }
        // Trimming: a video is picked first, then the trimmer opens on it.
        launcher.findViewById(R.id.trim_video).performClick();
        // The pick intent is read directly, not through opened, so it skips the manifest check.
        Intent pick = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The video file is never written; the launcher only passes its path on as FILE_INPUT.
        File video = new File(launcher.getCacheDir(), "picked.mp4");
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        Intent trim = opened(launcher);
        assertEquals(TrimVideoActivity.class.getName(), trim.getComponent().getClassName());
        assertEquals(video.getPath(), trim.getStringExtra(ExtraKeys.FILE_INPUT));
    }

    @Test
    public void aPickedPictureReachesTheEditorAt900Pixels() throws Exception {
        MainActivity launcher = launch(true);
        launcher.findViewById(R.id.edit_picture).performClick();
        Intent picker = opened(launcher);
        File picture = new File(launcher.getCacheDir(), "picked.jpg");
        // The picture must exist on disk: its 1800 by 1200 pixels come back halved to 900 by 600
        // through the content URI.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(1800, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Album album = new Album();
        album.setImage(new Album.Image(picture.getPath()));
        // The picker's answer is an Album under ExtraKeys.DATA, holding the picture's path.
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(ExtraKeys.DATA, album));

        Intent editor = opened(launcher);
        assertEquals(FullScreenEditToolsActivity.class.getName(), editor.getComponent().getClassName());
        // The URI travels inside the ARGUMENTS bundle under FILE_URI and must be the shared
        // TransferData.imageUri.
        Uri uri = editor.getBundleExtra(ExtraKeys.ARGUMENTS).getParcelable(ExtraKeys.FILE_URI);
        assertEquals(TransferData.imageUri, uri);
        // Read as the editor reads it: the provider's type, then the content.
        assertTrue(launcher.getContentResolver().getType(uri).startsWith("image"));
        try (InputStream in = launcher.getContentResolver().openInputStream(uri)) {
            Bitmap scaled = BitmapFactory.decodeStream(in);
            // 1800 by 1200 scaled by 900/1800 = 0.5 gives 900 by 600.
            assertEquals(900, scaled.getWidth());
            assertEquals(600, scaled.getHeight());
        }
    }

    @Test
    public void pickedPicturesAreShownInTapOrder() {
        MainActivity launcher = launch(true);
        launcher.findViewById(R.id.album_picker).performClick();
        AlbumImages picked = new AlbumImages();
        // Added in the order c, a, b; the toast must keep that order, so the paths are not sorted.
        for (String name : new String[]{"c.jpg", "a.jpg", "b.jpg"}) {
            Album album = new Album();
            album.setImage(new Album.Image("/pictures/" + name));
            picked.getImages().add(album);
        }
        shadowOf(launcher).receiveResult(opened(launcher), Activity.RESULT_OK, new Intent().putExtra(ExtraKeys.DATA, picked));
        // The toast lists the picked paths joined by newlines.
        assertEquals("/pictures/c.jpg\n/pictures/a.jpg\n/pictures/b.jpg", ShadowToast.getTextOfLatestToast());
    }

    /** Starts the launcher behind the check, with or without the permissions granted. */
    private static MainActivity launch(boolean granted) {
        // Sdk.create sets the SDK up behind the client check, so the launcher shows its buttons.
        Application app = Sdk.create();
        if (granted)
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The next activity the launcher started; the manifest must declare it. */
    private static Intent opened(Activity launcher) {
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // resolveActivity with no flags returns null when no declared activity matches the intent.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        return intent;
    }
}
