/*
 * Builds the list of local photo albums from the device's external image store and attaches it to
 * an Albums response. Both response hooks run the same scan, so the list is rebuilt before
 * processing and again after saving. Each image row becomes an Album named after its folder, and a
 * map keyed by that name keeps one album per folder.
 */
package com.nordeno.android.sdk.helpers;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.api.arguments.ServiceArguments;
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

	private APIResponse setLocalAlbums(APIResponse response) {
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		HashMap<String, Album> albums = new HashMap<String, Album>();
		String absolutePathOfImage;

		String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.ORIENTATION};

		// No selection or sort order is given, so every external image comes back in the
		// provider's default order, and that order decides which image is kept for each folder.
		Cursor cursor = SDKApplication.getContext().getContentResolver().query(uri, projection, null, null, null);
		int columnIndexData = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
		int bucketColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
		int orientationColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);
		// one album per folder, keeping the last image found in it
		while (cursor.moveToNext()) {
			absolutePathOfImage = cursor.getString(columnIndexData);
			String name = cursor.getString(bucketColumn);

			Album album = new Album();
			Album.Image image = new Album.Image();
			image.setSource(absolutePathOfImage);

			album.setName(name);
			album.setThumbnail(image);
			album.setImage(image);
			album.setRotation(cursor.getInt(orientationColumn));
			// Replacing the entry keeps the path and orientation of the latest row; images whose
			// folder name is null share one album under a null key.
			albums.put(name, album);
		}
		cursor.close();

		((Albums)response).setLocal(new ArrayList<Album>(albums.values()));
		return response;
	}

}
