package com.nordeno.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.nordeno.android.sdk.Constants.ExtraKeys;
import com.nordeno.android.sdk.api.model.Album;
import com.nordeno.android.sdk.helpers.BundleHelper;
import com.nordeno.android.sdk.helpers.ClientNotVerifiedException;
import com.nordeno.android.sdk.models.CameraConfig;
import com.nordeno.android.sdk.models.EditToolsConfig;
import com.nordeno.android.sdk.models.Frame;
import com.nordeno.android.sdk.services.CreationPacksService;
import com.nordeno.android.sdk.services.DataService;
import com.nordeno.android.sdk.ui.activities.AlbumPickerActivity;
import com.nordeno.android.sdk.ui.activities.FlipBookActivity;
import com.nordeno.android.sdk.ui.activities.FullScreenCameraActivity;
import com.nordeno.android.sdk.ui.activities.FullScreenEditToolsActivity;
import com.nordeno.android.sdk.ui.activities.FullScreenLandscapeEditToolsActivity;
import com.nordeno.android.sdk.ui.activities.TrimVideoActivity;

import java.util.ArrayList;

public class IntentFactory {
	/**
	 * Gets an {@link Intent} for the Camera with a default configuration.
	 * @param ctx
	 * @return the {@link Intent} that opens an Activity with a Camera implementation.
	 */
	public static Intent getFullScreenCameraActivityIntent(Context ctx) {
		// The overload runs verify again, so this path checks twice before building the intent.
		verify(ctx);
		return getFullScreenCameraActivityIntent(ctx, new CameraConfig(), new EditToolsConfig());
	}

	/**
	 * Gets an {@link Intent} for the Camera, using {@link CameraConfig} to configure it.
	 * @param ctx
	 * @param cameraConfig the {@link CameraConfig} used by the camera.
	 * @param editToolsConfig the {@link EditToolsConfig} used to configure the tools.
	 * @return the {@link Intent} that opens an Activity with a Camera implementation.
	 */
	public static Intent getFullScreenCameraActivityIntent(Context ctx, CameraConfig cameraConfig, EditToolsConfig editToolsConfig) {
		verify(ctx);
		Intent intent = new Intent(ctx, FullScreenCameraActivity.class);
		intent.putExtra(ExtraKeys.CAMERA_CONFIGURATION, cameraConfig);
		intent.putExtra(ExtraKeys.EDIT_TOOLS_CONFIGURATION, editToolsConfig);
		return intent;
	}

	public static Intent getFullScreenEditToolsActivityIntent(Context ctx, String filePath) {
		return getFullScreenEditToolsActivityIntent(ctx, filePath, new EditToolsConfig());
	}

	public static Intent getFullScreenEditToolsActivityIntent(Context ctx, String filePath, EditToolsConfig editToolsConfig) {
		Bundle arguments = new Bundle();
		// Both keys start out as the same path.
		arguments.putString(ExtraKeys.FILE_UNTOUCHED_PATH, filePath);
		arguments.putString(ExtraKeys.FILE_PATH, filePath);
		arguments.putSerializable(ExtraKeys.FILE_TYPE, Frame.ClipType.NONE);
		arguments.putSerializable(ExtraKeys.EDIT_TOOLS_CONFIGURATION, editToolsConfig);
		return getFullScreenEditToolsActivityIntent(ctx, arguments);
	}

	public static Intent getFullScreenEditToolsActivityIntent(Context ctx, Uri uri) {
		return getFullScreenEditToolsActivityIntent(ctx, uri, new EditToolsConfig());
	}

	public static Intent getFullScreenEditToolsActivityIntent(Context ctx, Uri uri, EditToolsConfig editToolsConfig) {
		verify(ctx);
		Bundle arguments = new Bundle();
		// The Uri form stores only FILE_URI. FILE_PATH and FILE_UNTOUCHED_PATH are absent from the
		// arguments.
		arguments.putParcelable(ExtraKeys.FILE_URI, uri);
		arguments.putSerializable(ExtraKeys.FILE_TYPE, Frame.ClipType.NONE);
		arguments.putSerializable(ExtraKeys.EDIT_TOOLS_CONFIGURATION, editToolsConfig);
		return getFullScreenEditToolsActivityIntent(ctx, arguments);
	}

	/**
	 * Opens a screen that takes the bundled file extras and lets you alter the file. Considerations:<ul>
	 * <li> {@link ExtraKeys#EDIT_TOOLS_CONFIGURATION} is optional. If missing, a default configuration is added.</li>
	 * <li> {@link ExtraKeys#LANDSCAPE} is optional. If provided, it forces to open a Landscape view for the screen.</li></ul> 
	 * @param arguments a {@link Bundle} that contains the necessary info for handling the file to alter.
	 * @param ctx the Context were this actions is taking place.
	 * @return an {@link Intent} that opens the screen for altering files.
	 */
	public static Intent getFullScreenEditToolsActivityIntent(Context ctx, Bundle arguments) {
		// When LANDSCAPE is missing this reads false, so the portrait activity is chosen.
		boolean isLandscape = BundleHelper.fromBundle(arguments, ExtraKeys.LANDSCAPE, false);
		// This changes the caller's Bundle in place. The default configuration stays in it after
		// the call.
		if(!BundleHelper.bundleContains(arguments, ExtraKeys.EDIT_TOOLS_CONFIGURATION))
			arguments.putSerializable(ExtraKeys.EDIT_TOOLS_CONFIGURATION, new EditToolsConfig());
		Intent intent;
		// The check runs after the Bundle may already have been changed, so a failed check still
		// leaves the default configuration added.
		verify(ctx);
		if (isLandscape)
			intent = new Intent(ctx, FullScreenLandscapeEditToolsActivity.class);
		else
			intent = new Intent(ctx, FullScreenEditToolsActivity.class);
		// The receiving activity must read the nested Bundle under ARGUMENTS. The file extras are
		// not top-level Intent extras.
		intent.putExtra(ExtraKeys.ARGUMENTS, arguments);
		return intent;
	}

	/**
	 * Gets an {@link Intent} for the Trim Video Activity using the given file.
	 * @param ctx the Context were this actions is taking place.
	 * @param input The path of the video to be trimmed.
	 * @param output The desired output of the trimming.
	 * @return the {@link Intent} that opens an Activity with the Video Trimming implementation.
	 */
	public static Intent getTrimVideoActivityIntent(Context ctx, String input, String output) {
		verify(ctx);
		Intent intent = new Intent(ctx, TrimVideoActivity.class);
		intent.putExtra(ExtraKeys.FILE_INPUT, input);
		intent.putExtra(ExtraKeys.FILE_OUTPUT, output);

		return intent;
	}

	/**
	 * Gets an {@link Intent} for picking a Photo from the device.
	 * @param ctx
	 * @param oneImage indicates if the return value will be multiple selection or not.
	 * @param showAnimated indicates if the return value will be animated or not.
	 * @return the {@link Intent} that opens an Activity with an Album picker implementation.
	 */
	public static Intent getAlbumPickerActivityIntent(Context ctx, boolean oneImage, boolean showAnimated) {
		verify(ctx);
		// Passes a null album, so the ALBUM extra is stored with a null value.
		return getAlbumPickerActivityIntent(ctx, oneImage, showAnimated, null);
	}

	/**
	 * Gets an {@link Intent} for picking Photos from an Album.
	 * @param ctx
	 * @param oneImage indicates if the return value will be multiple selection or not.
	 * @param showAnimated indicates if the return value will be animated or not.
	 * @param nordenoAlbum the {@link Album} to pick photos from.
	 * @return the {@link Intent} that opens an Activity with an Album picker implementation.
	 */
	public static Intent getAlbumPickerActivityIntent(Context ctx, boolean oneImage, boolean showAnimated, Album nordenoAlbum) {
		verify(ctx);
		Intent intent = new Intent(ctx, AlbumPickerActivity.class);
		intent.putExtra(ExtraKeys.ONE_IMAGE, oneImage);
		intent.putExtra(ExtraKeys.SHOW_ANIMATED, showAnimated);
		intent.putExtra(ExtraKeys.ALBUM, nordenoAlbum);
		return intent;
	}

	public static Intent getFlipbookComposerActivityIntent(Context ctx) {
		verify(ctx);
		return new Intent(ctx, FlipBookActivity.class);
	}
	/**A method to start the flipbook activity with image paths*/
	public static Intent getFlipbookComposerActivityIntent(Context ctx, ArrayList<String> filesPath) {
		verify(ctx);
		Intent intent = new Intent(ctx, FlipBookActivity.class);
		// Plain key kept outside ExtraKeys. The receiving side must use this exact string.
		intent.putExtra("nordenoImagesPaths", filesPath);
		return intent;
	}
	/**A method to start the flipbook activity with uris of images*/
	public static Intent getFlipbookComposerWithUrisActivityIntent(Context ctx, ArrayList<Uri> filesPath) {
		verify(ctx);
		Intent intent = new Intent(ctx, FlipBookActivity.class);
		// This key is separate from the one for paths, so a receiver reading only
		// "nordenoImagesPaths" sees nothing here.
		intent.putExtra("nordenoImagesUris", filesPath);
		return intent;
	}

	/**
	 * Package scope; only SDK classes build this service intent.
	 */
	static Intent getCreationPacksServiceIntent(Context ctx) {
		verify(ctx);
		return new Intent(ctx, CreationPacksService.class);
	}

	static Intent getDataServiceIntent(Context ctx) {
		verify(ctx);
		return new Intent(ctx, DataService.class);
	}

	/**
	 * Throws a {@link ClientNotVerifiedException} if the client is not verified.
	 * @param ctx
	 */
	private static void verify(Context ctx) {
		if (!SDKApplication.isValidClient())
			throw new ClientNotVerifiedException(ctx.getString(R.string.nordeno_client_not_verified));
	}

}
