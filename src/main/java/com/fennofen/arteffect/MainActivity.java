/*
 * Launcher activity that checks the SDK client, asks for permissions and starts one SDK screen per
 * button. Each screen runs for a result. The request code decides what onActivityResult does with
 * it. A picked picture is scaled, written to a temporal file and opened in the editor. A picked
 * video has its file path resolved and is sent to the trim screen. Any other result is logged and
 * shown as a toast.
 */
package com.fennofen.arteffect;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fennofen.arteffect.transfer.TransferData;
import com.fennofen.arteffect.utils.ImageWork;
import com.nordeno.android.sdk.Constants.ExtraKeys;
import com.nordeno.android.sdk.IntentFactory;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.api.model.Album;
import com.nordeno.android.sdk.helpers.BundleHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The launcher: asks for the permissions, then opens each SDK screen. Results come back in
 * onActivityResult.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "ArtEffect";
    /**
     * REQUEST_SCREEN marks screens whose result is only displayed, while PICTURE and VIDEO results
     * lead on to a second SDK screen.
     */
    private static final int REQUEST_SCREEN = 1;
    private static final int REQUEST_PICTURE = 2;
    private static final int REQUEST_VIDEO = 3;
    /**
     * Not kept in the saved state, so a recreated activity starts false again and may re-ask once
     * more.
     */
    private boolean reasked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // An unverified client returns before any listener is attached or permission asked, so no
        // SDK screen can be opened from here.
        if (!SDKApplication.isValidClient()) {
            ((TextView) findViewById(R.id.message)).setText(com.nordeno.android.sdk.R.string.nordeno_client_not_verified);
            findViewById(R.id.buttons).setVisibility(View.GONE);
            return;
        }
        // All five buttons share onClick, which tells them apart by view id.
        for (int id : new int[]{R.id.camera, R.id.album_picker, R.id.edit_picture, R.id.flipbook, R.id.trim_video})
            findViewById(id).setOnClickListener(this);
        Permission_Utility.checkPermission(this, this, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Asked again once when refused: a permission refused for good is answered at once, so
        // asking on every answer would never end.
        if (requestCode == Permission_Utility.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE && !reasked) {
            reasked = true;
            Permission_Utility.checkPermission(this, this, true);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The album picker opens with different flags for a plain pick and for editing, and only
        // the editing one uses REQUEST_PICTURE so its result goes to editPicture.
        if (id == R.id.camera)
            startActivityForResult(IntentFactory.getFullScreenCameraActivityIntent(this), REQUEST_SCREEN);
        else if (id == R.id.album_picker)
            startActivityForResult(IntentFactory.getAlbumPickerActivityIntent(this, false, true), REQUEST_SCREEN);
        else if (id == R.id.edit_picture)
            startActivityForResult(IntentFactory.getAlbumPickerActivityIntent(this, true, false), REQUEST_PICTURE);
        else if (id == R.id.flipbook)
            startActivityForResult(IntentFactory.getFlipbookComposerActivityIntent(this), REQUEST_SCREEN);
        else if (id == R.id.trim_video)
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), REQUEST_VIDEO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or data-less results are dropped here, before any branch reads the intent.
        if (resultCode != Activity.RESULT_OK || data == null) return;
        if (requestCode == REQUEST_PICTURE) {
            // The picture result is read as a single Album whose image source is used as a local
            // file path.
            Album album = (Album) data.getSerializableExtra(ExtraKeys.DATA);
            editPicture(album.getImage().getSource());
        } else if (requestCode == REQUEST_VIDEO) {
            String input = videoPath(data.getData());
            // Every trim is given this same output path in the external cache.
            String output = new File(getExternalCacheDir(), "trimmed.mp4").getAbsolutePath();
            startActivityForResult(IntentFactory.getTrimVideoActivityIntent(this, input, output), REQUEST_SCREEN);
        } else {
            // The value under DATA may be of any type; it is shown through toString, so an
            // AlbumImages result appears as its sources, one a line.
            Object result = BundleHelper.fromBundle(data.getExtras(), ExtraKeys.DATA);
            Log.i(TAG, "Result: " + result);
            if (result != null) Toast.makeText(this, String.valueOf(result), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Scales the picked picture to at most 900 px, writes it to the temporal file and opens the
     * editor on it through the FileProvider.
     */
    private void editPicture(String path) {
        Bitmap scaled = ImageWork.decodeBitmap(BitmapFactory.decodeFile(path));
        File file = ImageWork.getTemporalFile(this);
        try (FileOutputStream out = new FileOutputStream(file)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            Log.e(TAG, "The picture could not be written", e);
            // A failed write stops here, so the editor never opens on a partial file.
            return;
        }
        // The URI is kept in the shared TransferData field for other code. The authority must
        // match a FileProvider declared for this package, or getUriForFile throws.
        TransferData.imageUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        startActivityForResult(IntentFactory.getFullScreenEditToolsActivityIntent(this, TransferData.imageUri), REQUEST_SCREEN);
    }

    private String videoPath(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            // Uses the MediaStore DATA column when the query finds a row, and falls back to the
            // URI's own path otherwise; try-with-resources skips a null cursor.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : uri.getPath();
        }
    }
}
