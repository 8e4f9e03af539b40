/*
 * Fills an albums response with one entry per folder of images on the device's external storage,
 * read through the media store. The pre-processing hook and the after-save hook run the same scan,
 * so the local list is rebuilt from the device each time rather than kept from an earlier copy.
 */
package com.nordeno.android.sdk.api.arguments;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.api.model.APIResponse;
import com.nordeno.android.sdk.api.model.Album;
import com.nordeno.android.sdk.api.model.Albums;

import java.util.ArrayList;
import java.util.HashMap;

public class LocalAlbumsArguments extends ServiceArguments {

    @Override
    public APIResponse preProcess(APIResponse response) {
        return setLocalAlbums(response);
    }

    @Override
    public APIResponse afterSave(APIResponse response) {
        return setLocalAlbums(response);
    }

    /**
     * Albums are keyed by bucket name in a hash map. When a folder holds several images, the last
     * row read for it wins and supplies the thumbnail, image and rotation. The list order follows
     * the map, not the query.
     */
    private APIResponse setLocalAlbums(APIResponse response) {
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            HashMap<String, Album> localAlbums = new HashMap<>();

            String[] projection = {
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.ORIENTATION,
            };

            Cursor cursor = SDKApplication.getContext().getContentResolver().query(uri, projection, null, null, null);

            // getColumnIndexOrThrow throws IllegalArgumentException if any projected column is
            // missing from the cursor.
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            int columnBucket = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            int columnOrientation = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);

            while (cursor.moveToNext()) {
                String absolutePathOfImage = cursor.getString(columnIndex);
                String bucket = cursor.getString(columnBucket);

                Album album = new Album();
                Album.Image thumbnail = new Album.Image();
                thumbnail.setSource(absolutePathOfImage);

                album.setName(bucket);
                album.setThumbnail(thumbnail);
                // The same image object serves as both thumbnail and main image.
                album.setImage(thumbnail);
                album.setRotation(cursor.getInt(columnOrientation));

                localAlbums.put(bucket, album);
            }
            cursor.close();

            // The response must be an Albums instance, or this cast throws ClassCastException.
            Albums albums = (Albums) response;
            albums.setLocal(new ArrayList<>(localAlbums.values()));
        return response;
    }
}
