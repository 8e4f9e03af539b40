/*
 * Runs the full-screen editor for one picture, video or GIF and hands the finished file back to
 * the calling activity in a RESULT_OK intent. onCreate reads the file, type, border and config
 * from the arguments, and onCreateCustomView builds a GLEditToolsView or an EditToolsView. It then
 * imports the file through ImportFile, normalises a video with FFmpeg (rotate, saveMp4 or resize),
 * or returns the file at once. Crop and trim run in other activities and come back through
 * onActivityResult, and styles come from network calls handled in setResponse. Send runs Save,
 * then optionally exportContent and convertToGif, and ends in returnFile, with fileSource,
 * fileUntouched, fileOriginal and finalFile carrying the file between these stages while
 * processingVideo and processingContent block leaving mid-job.
 */
package com.nordeno.android.sdk.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordeno.android.sdk.IntentFactory;
import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.api.arguments.ReStylizeArguments;
import com.nordeno.android.sdk.api.arguments.SnapItemsArguments;
import com.nordeno.android.sdk.api.arguments.StylizeArguments;
import com.nordeno.android.sdk.api.model.APIResponse;
import com.nordeno.android.sdk.api.model.SnapItemsResponse;
import com.nordeno.android.sdk.api.model.StylizedResponse;
import com.nordeno.android.sdk.helpers.AnimationsHelper;
import com.nordeno.android.sdk.helpers.BundleHelper;
import com.nordeno.android.sdk.helpers.CustomFFMPEGResponseHandler;
import com.nordeno.android.sdk.helpers.DialogHelper;
import com.nordeno.android.sdk.helpers.FFmpegUtils;
import com.nordeno.android.sdk.helpers.FilesHelper;
import com.nordeno.android.sdk.helpers.GifHelper;
import com.nordeno.android.sdk.helpers.ImagesHelper;
import com.nordeno.android.sdk.helpers.LogInternal;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.helpers.SaveBitmapsHelper;
import com.nordeno.android.sdk.helpers.TrackingHelper;
import com.nordeno.android.sdk.helpers.VideoHelper;
import com.nordeno.android.sdk.models.EditToolsConfig;
import com.nordeno.android.sdk.models.Frame;
import com.nordeno.android.sdk.models.Frame.ClipType;
import com.nordeno.android.sdk.models.PackIconImage;
import com.nordeno.android.sdk.models.SDKResponse;
import com.nordeno.android.sdk.opengl.GLEditToolsView;
import com.nordeno.android.sdk.ui.activities.FullScreenEditToolsActivity;
import com.nordeno.android.sdk.ui.views.CanvasItemView;
import com.nordeno.android.sdk.ui.views.EditToolsBaseView;
import com.nordeno.android.sdk.ui.views.EditToolsView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

public class FullScreenEditToolsFragment extends BaseFragment implements View.OnClickListener, EditToolsBaseView.EditToolsListener {

	/**
	 * Dialog id given to DialogHelper.show in canExit; onPositiveClick matches it to tell the
	 * discard confirmation from other dialogs.
	 */
	private static final int DIALOG_BACK = 8320;
	/**
	 * Format for the sticker request id: the query is appended, so "cats" gives
	 * "requestIdSnapcats". setResponse compares responses against the id built from the latest
	 * query.
	 */
	private static final String REQUEST_ID_SNAP = "requestIdSnap%1$s";

	/**
	 * Request code for the trim activity; onActivityResult handles it together with CROP_IMAGE.
	 */
	private static final int TRIM_VIDEO = 0x7D09;
	/**
	 * Longest side in pixels of the picture uploaded for stylizing, and the size the returned
	 * style is center-cropped to in SaveStyle.
	 */
	private static final int STYLE_RESOLUTION = 1000;

	private CustomDialogFragment exitDialog;
	private EditToolsBaseView editToolsView;

	private TextView percentage;
	private View close;
	private View back, cropIcon;
	private View send;
	private View progress;
	private View sendIcon;

	/**
	 * Working file shown in the editor. Rotate, resize, saveMp4, crop, trim and ImportFile replace
	 * it, and each change is copied into mFrame.
	 */
	private String fileSource;

	/**
	 * Set once leaving is confirmed, so canIGoBack lets the fragment go without checking again.
	 */
	private boolean forceExit;
	/**
	 * True while an FFmpeg rotate, resize or re-encode runs. It blocks back, crop and trim and
	 * keeps those controls hidden.
	 */
	private boolean processingVideo;
	/**
	 * Set by Save.onPreExecute and cleared in returnFile; while it is set, canIGoBack refuses to
	 * leave.
	 */
	private boolean processingContent;
	/**
	 * True for GIF input, and set by Save for a picture that has a theme, so the export ends in
	 * convertToGif unless SDKApplication.isExportAsVideo() is set.
	 */
	private boolean exportGif;
	private View filtersIcon;
	private EditToolsConfig editToolsConfig;
	/**
	 * Runs hideActions 2000 ms after an item is unselected or a stamp is added; each new event
	 * cancels the pending run first.
	 */
	private Handler handlerHideActions;
	/**
	 * Last successful stylize response. While it is non-null, new styles are requested with
	 * ReStylizeArguments on its source instead of a new upload; crop or trim results reset it.
	 */
	private StylizedResponse stylizedResponse;
	/**
	 * Filename of the style in progress or shown; null means no style. onStyleSelected compares
	 * against it to skip a repeat request.
	 */
	private String styleProcessing;
	/**
	 * fileOriginal is the file before the first crop or trim, and every later crop or trim starts
	 * from it. fileUntouched is the unedited copy that Save returns when nothing was changed.
	 */
	private String fileOriginal = null, fileUntouched = null;
	private String requestId;
	String snapKeyword;
	/**
	 * Whether the last crop or trim left an output file. Save copies fileSource when this is set,
	 * otherwise fileUntouched.
	 */
	private boolean isModified = false;

	private Uri fileSourceUri;

	/**
	 * Type of fileSource as found by ImagesHelper.getType; it stays null when only a URI was
	 * passed, until ImportFile sets it.
	 */
	private ClipType fileType;

	/**
	 * Carries the path the edit view and SaveBitmapsHelper work on; each change of fileSource is
	 * copied into it with setPath.
	 */
	private Frame mFrame;
	private String finalFile;
	private String cameraBorderFile;
	private int cameraBorderColor;
	/**
	 * In landscape, true when the visible frame is as wide as the screen. onKeyboardChanged then
	 * allows text mode, which is otherwise portrait-only.
	 */
	private boolean bottomNavigationBar;
	private SDKResponse sdkResponse;
	/**
	 * Type passed by the caller; NONE means the file still has to be imported. ImportFile later
	 * sets it to the imported type.
	 */
	private ClipType frameType;

	/**
	 * Wraps the extras as arguments; onCreate reads them back under the same extra keys that
	 * openLandscape writes.
	 */
	public static FullScreenEditToolsFragment newInstance(Bundle extras) {
		FullScreenEditToolsFragment fragment = new FullScreenEditToolsFragment();
		fragment.setArguments(extras);

		return fragment;
	}

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Clears the style cache first; StylizeImage takes any existing file at the style path as
		// a finished style, so a leftover file would be shown without a request.
		FilesHelper.purgeCache("_style");

		fileUntouched = BundleHelper.fromBundle(getArguments(), "com.nordeno.android.sdk.extraKeys.fileUntouchedPath");
		fileSource = BundleHelper.fromBundle(getArguments(), "com.nordeno.android.sdk.extraKeys.filePath");
		fileSourceUri = BundleHelper.fromBundle(getArguments(), "com.nordeno.android.sdk.extraKeys.fileURI");
		frameType = BundleHelper.fromBundle(getArguments(), "com.nordeno.android.sdk.extraKeys.fileType", ClipType.NONE);
		cameraBorderFile = BundleHelper.fromBundle(getArguments(), "com.nordeno.android.sdk.extraKeys.cameraBorder");
		cameraBorderColor = BundleHelper.fromBundle(getArguments(), "com.nordeno.android.sdk.extraKeys.cameraBorderColor", getResources().getColor(R.color.nordeno_background_border_default));

		editToolsConfig = BundleHelper.fromBundle(getArguments(), "com.nordeno.android.sdk.extraKeys.editToolsConfiguration");
		sdkResponse = BundleHelper.fromBundle(getArguments(), "com.nordeno.android.sdk.extraKeys.sdkResponse", new SDKResponse());

		// Only GIF input starts in GIF export; Save may switch this on later for a themed picture.
		exportGif = frameType == ClipType.GIF;

		mFrame = new Frame();
		// With only a URI, fileSource is null and fileType stays unset; ImportFile fills both
		// later.
		if (fileSource != null) {
			fileType = ImagesHelper.getType(fileSource);
			mFrame.setPath(fileSource, fileType);
		}

		handlerHideActions = new Handler();
	}

	/**
	 * Called from onCreateCustomView. In portrait the flag keeps its default false.
	 */
	private void setNavigationBar() {
		final Rect r = new Rect();
		((Activity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

		if (!isPortrait()) {
			bottomNavigationBar = r.width() == ResourcesHelper.getScreenSize().x;
		}
	}

	@Override
	public View onCreateCustomView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final FrameLayout view = (FrameLayout) inflater.inflate(R.layout.nordeno_fragment_full_screen_edit_tools, container, false);

		setNavigationBar();

		percentage = (TextView) view.findViewById(R.id.nordeno_percentage);
		percentage.setText(null);

		back = view.findViewById(R.id.nordeno_back);
		close = view.findViewById(R.id.nordeno_close);
		close.setVisibility(View.GONE);

		final ImageView cropIconImage = (ImageView) view.findViewById(R.id.nordeno_crop_icon_image);
		cropIcon = view.findViewById(R.id.nordeno_crop_icon);
		cropIcon.setVisibility(View.GONE);

		if (frameType == ClipType.PICTURE) {
			cropIconImage.setImageResource(R.drawable.nordeno_ic_compose_crop_44);
		} else if (frameType == ClipType.VIDEO) {
			cropIconImage.setImageResource(R.drawable.nordeno_ic_video_trim);
		}
		send = view.findViewById(R.id.nordeno_send);
		sendIcon = view.findViewById(R.id.nordeno_send_icon);
		progress = view.findViewById(R.id.nordeno_progress_video);
		progress.setVisibility(View.GONE);
		filtersIcon = view.findViewById(R.id.nordeno_filters_icon);
		filtersIcon.setVisibility(View.GONE);
		showFiltersIcon();

		back.setOnClickListener(this);
		close.setOnClickListener(this);
		send.setOnClickListener(this);

		// The GL view is used when SDKApplication.supportsNewCamera() is true; the filter icon and
		// the filtered export in send depend on the same check.
		if (SDKApplication.supportsNewCamera()) {
			editToolsView = new GLEditToolsView(getContext());
		} else {
			editToolsView = new EditToolsView(getContext());
		}
		// Added at index 0 so the edit view sits below the inflated controls.
		view.addView(editToolsView, 0);
		editToolsView.setImageBorder(cameraBorderFile, cameraBorderColor);
		editToolsView.setEditToolsConfig(editToolsConfig);
		editToolsView.setFrame(mFrame);
		editToolsView.setEditToolsListener(this);
		editToolsView.setSdkResponse(sdkResponse);

		LogInternal.debug("EditToolsFragment Arguments " + fileSource + " - " + frameType + " - " + FilesHelper.getFirstFrameVideo() + " - " + new File(FilesHelper.getFirstFrameVideo()).exists());

		// NONE means the file came from outside. A picture, or a bare URI (fileType still null),
		// goes through ImportFile; any other file, such as a video by path, is returned unchanged
		// through returnFile.
		if (this.frameType == ClipType.NONE) {
			if (fileType == ClipType.PICTURE || fileSource == null) {
				new ImportFile().execute();
				editToolsView.showImage();
			} else {
				finalFile = fileSource;
				returnFile();
			}
		} else {
			if (fileType == ClipType.PICTURE) {
				LogInternal.error("SET IMAGE " + fileSource);
				editToolsView.setImage(fileSource);
			} else if (fileType == ClipType.VIDEO) {
				File firstFrameFile = new File(FilesHelper.getFirstFrameVideo());
				if (firstFrameFile.exists()) {
					editToolsView.setImage(firstFrameFile);
				}

				if (this.exportGif) {
					editToolsView.showVideo(fileSource);
				} else if (fileSource.contains("tmpCompose")) {
					if (SDKApplication.supportsNewCamera()) {
						rotateVideo();
					} else {
						createVideo();
					}
				} else {
					resizeVideo();
				}
			}
		}

		return view;
	}

	/**
	 * Taking the send listener away stops a second Save while FFmpeg runs; enableUI puts it back.
	 */
	private void disableUI() {
		send.setOnClickListener(null);
		AnimationsHelper.toggleView(back, 1f, 0f);
		AnimationsHelper.toggleView(progress, 0f, 1f);
		AnimationsHelper.toggleView(sendIcon, 1f, 0f);
		hideFiltersIcon();
		hideCropTrimIcon();
	}

	private void enableUI() {
		this.send.setOnClickListener(this);
		// The controls reappear 50 ms after the listener is restored, so the icons come back a
		// moment after send accepts taps.
		sendIcon.postDelayed(new Runnable() {
			@Override
			public void run() {
				AnimationsHelper.toggleView(back, 0f, 1f);
				AnimationsHelper.toggleView(progress, 1f, 0f);
				AnimationsHelper.toggleView(sendIcon, 0f, 1f);
				showFiltersIcon();
				showCropTrimIcon();
			}
		}, 50);
	}

	/**
	 * Rotates fileSource into a new temp video according to the current orientation. On success
	 * the result replaces both fileSource and fileUntouched, so even an unedited export returns
	 * the rotated file.
	 */
	private void rotateVideo() {

		processingVideo = true;

		disableUI();

		final String fileName = FilesHelper.getTempVideoFile();
		final long time = System.currentTimeMillis();

		FFmpegUtils.rotateVideo(getContext(), fileSource, fileName, isPortrait(), new CustomFFMPEGResponseHandler() {

			@Override
			public void onSuccess(String message) {
				super.onSuccess(message);

				LogInternal.log("Rotate Took " + (System.currentTimeMillis() - time));

				FullScreenEditToolsFragment.this.fileSource = fileName;
				fileUntouched = fileName;
				mFrame.setPath(fileSource, fileType);
				// The FFmpeg callbacks can arrive after the fragment has left its activity; each
				// UI touch is guarded by getActivity() != null.
				if (getActivity() != null) {
					editToolsView.showVideo(fileSource);
				}
			}

			@Override
			public void onFailure(String message) {
				super.onFailure(message);

				if (getActivity() != null) {
					processError(message);
				}

				LogInternal.error("ERROR " + message);
			}

			@Override
			public void onProgress(String message) {
				super.onProgress(message);

				if (getActivity() != null) {
					// Shows the percentage reported by FFmpegUtils.getProgress() in the processing
					// text.
					percentage.setText(String.format(Locale.US, getString(R.string.nordeno_processing_only_amount), String.valueOf(FFmpegUtils.getProgress())));
				}
			}

			@Override
			public void onFinish() {
				// onFinish clears the flag and restores the controls after success or failure, so
				// this is the one place processingVideo goes back to false on this path.
				super.onFinish();

				processingVideo = false;

				if (getActivity() != null) {
					enableUI();

					percentage.setText(null);
				}
			}
		});
	}

	/**
	 * Scales the video to the screen size times the resolution factor. Example: a 1080x1920 screen
	 * with factor 0.5 gives 540x960. A 1280x720 video gives relX 0.42 and relY 1.33, so height
	 * stays 960 and width becomes -2. Unlike rotate, fileUntouched is not replaced, so an unedited
	 * export copies the file from before the resize.
	 */
	private void resizeVideo() {

		processingVideo = true;

		final String fileName = FilesHelper.getTempVideoFile();
		// The temp directory, which only the camera and flipbook screens make otherwise.
		new File(fileName).getParentFile().mkdirs();
		Point size = VideoHelper.getSize(fileSource);

		float fullWidth = ResourcesHelper.getScreenSize().x * SDKApplication.getDestinationVideoResolutionFactor();
		float fullHeight = ResourcesHelper.getScreenSize().y * SDKApplication.getDestinationVideoResolutionFactor();
		float width = fullWidth;
		float height = fullHeight;

		// Keep the side that fills the screen, let the other one follow the aspect ratio
		float relX = width / size.x;
		float relY = height / size.y;
		if (relX > relY) {
			height = -2;
		} else {
			width = -2;
		}
		// Closes the wait dialog that ImportFile opened before it handed a video here.
		hidePleaseWaitDialog(0);

		// Check if resize needed
		if ((fullWidth / fullHeight) == (float) size.x / size.y) {
			LogInternal.debug("Not need to resize");
			processingVideo = false;
			percentage.setText(null);
			editToolsView.showVideo(fileSource);
			editToolsView.updateIcons();
		} else {
			disableUI();
			LogInternal.debug("Resize From " + size.x + "x" + size.y + " to " + width + "x" + height);

			final long time = System.currentTimeMillis();

			FFmpegUtils.resizeVideo(getContext(), fileSource, fileName, (int) width, (int) height, (int) fullWidth, (int) fullHeight, new CustomFFMPEGResponseHandler() {

				@Override
				public void onSuccess(String message) {
					super.onSuccess(message);

					LogInternal.log("Resize Took " + (System.currentTimeMillis() - time));

					FullScreenEditToolsFragment.this.fileSource = fileName;
					mFrame.setPath(fileSource, fileType);

					if (getActivity() != null) {
						editToolsView.showVideo(fileSource);
						editToolsView.updateIcons();
					}
				}

				@Override
				public void onFailure(String message) {
					super.onFailure(message);

					if (getActivity() != null) {
						processError(message);
					}
				}

				@Override
				public void onProgress(String message) {
					super.onProgress(message);

					if (getActivity() != null) {
						percentage.setText(String.format(Locale.US, getString(R.string.nordeno_processing_only_amount), String.valueOf(FFmpegUtils.getProgress())));
					}
				}

				@Override
				public void onFinish() {
					super.onFinish();
					processingVideo = false;
					if (getActivity() != null) {
						percentage.setText(null);
						enableUI();
					}
				}
			});
		}
	}

	/**
	 * Re-encodes the camera recording to MP4 at the screen-derived size, applying the camera
	 * rotation and the flip flag from VideoHelper. The output replaces fileSource and
	 * fileUntouched.
	 */
	private void createVideo() {

		processingVideo = true;

		disableUI();

		final String fileName = FilesHelper.getTempVideoFile();

		int rotate = VideoHelper.getCameraRotation();
		float width = ResourcesHelper.getScreenSize().x * SDKApplication.getDestinationVideoResolutionFactor();
		float height = ResourcesHelper.getScreenSize().y * SDKApplication.getDestinationVideoResolutionFactor();

		FFmpegUtils.saveMp4(getContext(), fileSource, fileName, (int) width, (int) height, rotate, VideoHelper.isNeedsFlip(), new CustomFFMPEGResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();

				// Clears any earlier percentage before the first progress update arrives.
				percentage.setText(null);
			}

			@Override
			public void onSuccess(String message) {
				super.onSuccess(message);

				FullScreenEditToolsFragment.this.fileSource = fileName;
				fileUntouched = fileName;
				mFrame.setPath(fileSource, fileType);

				if (getActivity() != null) {
					editToolsView.showVideo(fileSource);
				}
			}

			@Override
			public void onFailure(String message) {
				super.onFailure(message);

				if (getActivity() != null) {
					processError(message);
				}
			}

			@Override
			public void onProgress(String message) {
				super.onProgress(message);

				if (getActivity() != null) {
					percentage.setText(String.format(Locale.US, getString(R.string.nordeno_processing_only_amount), String.valueOf(FFmpegUtils.getProgress())));
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();

				processingVideo = false;

				if (getActivity() != null) {
					enableUI();

					percentage.setText(null);
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Lets the edit view release what it holds when the fragment is destroyed.
		editToolsView.onDestroy();
	}

	/**
	 * Starts the editor activity again in landscape, passing the current state under the same
	 * extra keys onCreate reads. The result arrives with request code LANDSCAPE_EDITOR, and
	 * overridePendingTransition(0, 0) turns off the switch animation.
	 */
	private void openLandscape(String fileName) {
		if (getActivity() != null) {
			Bundle extras = new Bundle();
			extras.putString("com.nordeno.android.sdk.extraKeys.fileUntouchedPath", fileUntouched);
			extras.putString("com.nordeno.android.sdk.extraKeys.filePath", fileName);
			extras.putSerializable("com.nordeno.android.sdk.extraKeys.fileType", fileType);
			extras.putBoolean("com.nordeno.android.sdk.extraKeys.landscape", true);
			extras.putSerializable("com.nordeno.android.sdk.extraKeys.editToolsConfiguration", editToolsConfig);
			extras.putSerializable("com.nordeno.android.sdk.extraKeys.sdkResponse", sdkResponse);
			extras.putString("com.nordeno.android.sdk.extraKeys.cameraBorder", cameraBorderFile);
			extras.putInt("com.nordeno.android.sdk.extraKeys.cameraBorderColor", cameraBorderColor);

			getActivity().startActivityForResult(IntentFactory.getFullScreenEditToolsActivityIntent(getActivity(), extras), FullScreenEditToolsActivity.LANDSCAPE_EDITOR);
			getActivity().overridePendingTransition(0, 0);
		}
	}

	@Override
	public void initialize() {
		super.initialize();

		if (!editToolsView.isEditing()) {
			if (processingVideo) {
				back.setVisibility(View.GONE);
				cropIcon.setVisibility(View.GONE);
			}

			send.setVisibility(View.GONE);

			back.postDelayed(new Runnable() {
				@Override
				public void run() {
					// processingVideo is read again when the runnable runs, so back and crop stay
					// hidden if a video job is still going then.
					if (!processingVideo) {
						AnimationsHelper.toggleView(back, 0f, 1f);
						showCropTrimIcon();
					}
					AnimationsHelper.toggleView(send, 0f, 1f);
				}
			}, getResources().getInteger(android.R.integer.config_shortAnimTime));
		}
		handlerHideActions.removeCallbacks(hideActions);
	}

	/**
	 * With crop or trim enabled the icon fades out. Otherwise it is hidden at once and loses its
	 * listener, which showCropTrimIcon restores.
	 */
	public void hideCropTrimIcon() {
		if (editToolsConfig.enableCrop() || editToolsConfig.enableTrim()) {
			AnimationsHelper.toggleView(cropIcon, 1f, 0f);
		} else {
			cropIcon.setVisibility(View.GONE);
			cropIcon.setOnClickListener(null);
		}

	}

	/**
	 * Never shown for GIF. A video needs trim enabled and a picture needs crop enabled; for
	 * example, a picture with crop disabled fails the second test. A NONE type passes both tests.
	 */
	public void showCropTrimIcon() {
		if (frameType != ClipType.GIF) {
			if ((frameType != ClipType.VIDEO || editToolsConfig.enableTrim()) && (frameType != ClipType.PICTURE || editToolsConfig.enableCrop())) {
				cropIcon.setOnClickListener(this);
				AnimationsHelper.toggleView(cropIcon, 0f, 1f);
			}
		}
	}

	/**
	 * The filters icon exists only on the GL path, when filters, borders or effects are enabled.
	 */
	public void hideFiltersIcon() {
		if (SDKApplication.supportsNewCamera() && (editToolsConfig.enableFilters() || editToolsConfig.enableBorders() || editToolsConfig.enableEffects())) {
			filtersIcon.setOnClickListener(null);
			AnimationsHelper.toggleView(filtersIcon, 1f, 0f);
		}
	}

	/**
	 * Effects alone count only for videos and GIFs; a picture needs filters or borders enabled to
	 * show the icon.
	 */
	public void showFiltersIcon() {
		if (SDKApplication.supportsNewCamera() && (editToolsConfig.enableFilters() || editToolsConfig.enableBorders() || (editToolsConfig.enableEffects() && frameType != ClipType.PICTURE))) {
			filtersIcon.setOnClickListener(this);
			AnimationsHelper.toggleView(filtersIcon, 0f, 1f);
		}
	}

	@Override
	public boolean fixActionBarHeight() {
		return false;
	}

	@Override
	public void setActionBar(ActionBar actionBar) {
		super.setActionBar(actionBar);

		actionBar.hide();
	}

	@Override
	public void onClick(View view) {
		// canExit is checked only when no video job runs. It may open the discard dialog and
		// return false, in which case leaving continues from onPositiveClick.
		if (view.getId() == R.id.nordeno_back) {

			if (!processingVideo && canExit()) {
				forceExit = true;
				getActivity().onBackPressed();
			}
		} else if (view.getId() == R.id.nordeno_close) {
			// Restores full-screen system UI and closes the keyboard before the view leaves its
			// current edit mode.
			setFullScreenSystemUI();
			hideKeyboard();
			editToolsView.exitMode();
		} else if (view.getId() == R.id.nordeno_send) {
			send();
		} else if (view.getId() == R.id.nordeno_crop_icon) {
			// The view is told first, so it can react before the crop or trim activity starts.
			editToolsView.cropStarted();
			crop();
		} else if (view.getId() == R.id.nordeno_filters_icon) {
			editToolsView.showFilters();
		}
	}

	/**
	 * With a filter on the GL path, the view renders the filtered picture or video first and calls
	 * back onBitmapReady or onVideoReady, which start Save. Otherwise Save starts at once; the
	 * wait dialog is shown either way.
	 */
	private void send() {
		trackSend(frameType);

		percentage.setText(null);
		showPleaseWaitDialog(0);

		if (SDKApplication.supportsNewCamera()) {
			if (frameType == ClipType.PICTURE) {
				if (editToolsView.hasFilter()) {
					editToolsView.getBitmap(false);
				} else {
					new Save().execute();
				}
			} else if (frameType == ClipType.VIDEO || frameType == ClipType.GIF) {
				if (editToolsView.hasFilter()) {
					editToolsView.saveVideo();
				} else {
					new Save().execute();
				}
			} else {
				new Save().execute();
			}
		} else {
			new Save().execute();
		}
	}

	@Override
	public void onBitmapReady(Bitmap bitmap) {
		LogInternal.debug("onBitmapReady Fragment: " + bitmap);
		if (getActivity() != null) {
			ImagesHelper.saveBitmap(ImagesHelper.flipImage(bitmap, false, true), new File(mFrame.getPath()), Bitmap.CompressFormat.JPEG, 100);

			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new Save().execute();
					}
				});
			}
		}
	}

	@Override
	public void onVideoReady(String outputPath) {
		LogInternal.debug("onVideoReady Fragment " + outputPath);
		// The filtered output is copied over fileSource before Save, whose filter branch copies
		// fileSource into the final file.
		FilesHelper.copyFile(outputPath, fileSource);
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new Save().execute();
				}
			});
		}
	}

	private boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Puts the overlay pair and the theme over the video with FFmpeg at 25 fps, or at 1000 /
	 * interval fps for a GIF (200 ms gives 5 fps). A theme sends the output to the final video
	 * file with GIF scale 1. Success returns the file or converts it to a GIF; failure closes the
	 * dialog and restarts playback.
	 */
	private void exportContent(final Pair<String, String> overlayAndThumb, final String theme, final long duration) {
		float fps = 25;

		if (exportGif) {
			fps = 1000f / SDKApplication.getInterval();
		}

		if (theme != null) {
			SDKApplication.setGifScale(1f);

			finalFile = FilesHelper.getFinalVideoFile();
		}

		FFmpegUtils.overlay(SDKApplication.getContext(), overlayAndThumb, theme, finalFile, fps, new CustomFFMPEGResponseHandler() {

			@Override
			public void onSuccess(String message) {
				super.onSuccess(message);

				if (getActivity() != null) {
					sdkResponse.setTheme(theme);

					if (SDKApplication.isExportAsVideo() || !exportGif) {
						returnFile();
					} else {
						if (exportGif) {
							convertToGif();
						}
					}
				}
			}

			@Override
			public void onFailure(String message) {
				super.onFailure(message);

				if (getActivity() != null) {
					processEnded();
					startVideo();
				}
			}


			@Override
			public void onProgress(String message) {
				super.onProgress(message);

				// Passes the overlay duration as the total for FFmpeg progress; a zero duration
				// leaves the total unset.
				if (getActivity() != null && duration != 0) {
					FFmpegUtils.setTotal(duration);
				}
			}
		});
	}

	/**
	 * Two FFmpeg passes: extract a palette from the video, then convert with it. The video path is
	 * kept in a local before finalFile is changed to the GIF path, and any old GIF there is
	 * deleted first.
	 */
	private void convertToGif() {
		final String videoFile = finalFile;
		finalFile = FilesHelper.getGIFImageFile();
		new File(finalFile).delete();

		final String paletteFile = FilesHelper.getPNGImageFile();

		FFmpegUtils.extractPalette(getContext(), videoFile, paletteFile, new CustomFFMPEGResponseHandler() {
			@Override
			public void onSuccess(String message) {
				super.onSuccess(message);

				if (getActivity() != null) {
					float fps = 1000f / SDKApplication.getInterval();

					FFmpegUtils.convertMp4ToGif(getContext(), videoFile, finalFile, paletteFile, fps, new CustomFFMPEGResponseHandler() {
						@Override
						public void onSuccess(String message) {
							super.onSuccess(message);

							if (getActivity() != null) {
								GifHelper.setMadeByNordeno(finalFile);

								returnFile();
							}
						}

						@Override
						public void onFailure(String message) {
							super.onFailure(message);

							if (getActivity() != null) {
								processEnded();
								startVideo();
							}
						}
					});
				}
			}

			@Override
			public void onFailure(String message) {
				super.onFailure(message);
				if (getActivity() != null) {
					processEnded();
					startVideo();
				}
			}
		});
	}

	/**
	 * Fills sdkResponse from finalFile with its type, size in bytes, resolution and, for video,
	 * its length in seconds (4500 ms gives 4.5). It then sets RESULT_OK with the path, type and
	 * response and finishes the activity. A type outside the three cases leaves length 0 and
	 * resolution 0x0.
	 */
	private void returnFile() {
		processEnded();
		processingContent = false;

		ClipType clipType = ImagesHelper.getType(finalFile);

		sdkResponse.setPath(finalFile);
		sdkResponse.setType(clipType);

		float length = 0f;
		long size = new File(finalFile).length();
		Point resolution = new Point();

		switch (clipType) {
			case PICTURE:
				resolution = ImagesHelper.getSize(finalFile);
				break;
			case GIF:
				resolution = ImagesHelper.getSize(finalFile);
				break;
			case VIDEO:
				resolution = VideoHelper.getSize(finalFile);
				length = VideoHelper.getVideoDuration(finalFile) / 1000f;
				break;
		}

		sdkResponse.setSize(size);
		sdkResponse.setLength(length);
		sdkResponse.setWidth(resolution.x);
		sdkResponse.setHeight(resolution.y);

		editToolsView.getItems();

		if (getActivity() != null) {
			Intent data = new Intent();
			data.putExtra("com.nordeno.android.sdk.extraKeys.data", finalFile);
			data.putExtra("com.nordeno.android.sdk.extraKeys.dataExtra", clipType);
			data.putExtra("com.nordeno.android.sdk.extraKeys.sdkResponse", sdkResponse);
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}
	}

	private void processEnded() {
		hidePleaseWaitDialog();
	}

	@Override
	public boolean canIGoBack() {
		boolean canIGoBack = false;

		if (forceExit || (editToolsView.canIGoBack() && !processingVideo && !processingContent && canExit())) {
			TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_discard);
			canIGoBack = super.canIGoBack();
		}

		return canIGoBack;
	}

	/**
	 * With overlays, a theme or a filter present, this opens the discard dialog and answers false;
	 * without them, leaving goes ahead directly.
	 */
	private boolean canExit() {
		boolean ret = false;

		if (hasContent()) {
			exitDialog = DialogHelper.show(getActivity(), null, getString(R.string.nordeno_compose_discard), R.string.nordeno_ok, R.string.nordeno_cancel, 0, DIALOG_BACK);
		} else {
			ret = true;
		}

		return ret;
	}

	@Override
	public void onPositiveClick(int dialogId) {
		setFullScreenSystemUI();
		super.onPositiveClick(dialogId);

		if (dialogId == DIALOG_BACK) {
			exitDialog.dismiss();

			forceExit = true;

			getActivity().onBackPressed();
		}
	}

	@Override
	public void onNegativeClick(int dialogId) {
		setFullScreenSystemUI();
		super.onNegativeClick(dialogId);
	}

	@Override
	public void onCancel(int dialogId) {
		setFullScreenSystemUI();
		super.onCancel(dialogId);
	}

	/**
	 * Crops and trims always start from fileOriginal. The first call stores fileSource there;
	 * later calls delete the previous output first. fileSource then gets a new temp name that the
	 * crop or trim activity writes to.
	 */
	private void crop() {
		if (!processingVideo) {
			if (fileOriginal != null) {
				new File(fileSource).delete();
			} else {
				fileOriginal = fileSource;
			}

			if (fileType == ClipType.PICTURE) {
				fileSource = FilesHelper.getNewTempPictureName();
			} else {
				fileSource = FilesHelper.getNewTempVideoName();
			}

			if (fileType == ClipType.PICTURE) {
				int x = ResourcesHelper.getScreenSize().x;
				int y = ResourcesHelper.getScreenSize().y;

				// In landscape the two screen sides are swapped before they are passed to
				// editPicture.
				if (!isPortrait()) {
					x = ResourcesHelper.getScreenSize().y;
					y = ResourcesHelper.getScreenSize().x;
				}

				editPicture(fileOriginal, fileSource, x, y);
			} else {
				trimVideo();
			}
		}
	}

	/**
	 * The trim activity reads fileOriginal and writes its result to the new fileSource name.
	 */
	public void trimVideo() {
		Intent i = IntentFactory.getTrimVideoActivityIntent(getActivity(), fileOriginal, fileSource);

		tryToLaunch(i, TRIM_VIDEO);
		TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_video_trim);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == CROP_IMAGE || requestCode == TRIM_VIDEO) {

			if (isModified) {
				FilesHelper.purgeCache("_style");
				styleProcessing = null;
				editToolsView.removeStyle();
			}

			isModified = new File(fileSource).exists();
			// The picture may have changed, so the next style is made from a new upload of it.
			stylizedResponse = null;

			editToolsView.cropEnded();

			mFrame.setPath(fileSource, fileType);

			if (requestCode == CROP_IMAGE) {
				sdkResponse.setCropped(isModified);

				// A new crop is shown, and styles from the previous image are discarded. When
				// nothing was written, CopyPicture fills the new fileSource name from
				// fileOriginal.
				if (isModified) {
					styleProcessing = null;
					editToolsView.removeStyle();
					FilesHelper.purgeCache("_style");
					editToolsView.setImage(fileSource);
				} else {
					new CopyPicture().execute();
				}
			} else {
				sdkResponse.setTrimmed(isModified);

				// A new trim is shown; when nothing was written, CopyVideo fills the new
				// fileSource name from fileOriginal first.
				if (isModified) {
					editToolsView.showVideo(fileSource);
				} else {
					new CopyVideo().execute();
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		editToolsView.setListeners();
	}

	@Override
	public void onStop() {
		super.onStop();

		editToolsView.removeListeners();
		// Cancels a pending auto-hide so it cannot run after the fragment stops.
		handlerHideActions.removeCallbacks(hideActions);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Closes the wait dialog when the view is still processing a video at pause time, then
		// pauses the view.
		if (editToolsView.isProcessingVideo()) {
			hidePleaseWaitDialog();
		}

		editToolsView.onPause();

		hideKeyboard();
	}

	@Override
	public void onResume() {
		super.onResume();

		editToolsView.onResume();
	}

	@Override// User tapped on View
	public void onLayoutClick() {
		toggleUI(null);
	}

	@Override
	public void onHideKeyboard() {
		hideKeyboard();
	}

	@Override
	public void onShowKeyboard(View view) {
		showKeyboard(view);
	}

	@Override
	public void onEditMode(boolean editing, CanvasItemView item) {
		if (editing) {
			hideUI();

			AnimationsHelper.toggleView(close, 0f, 1f);
		} else {
			toggleUI(item);
		}
	}

	@Override
	public void onDrawingStarted() {
		close.setVisibility(View.VISIBLE);
		AnimationsHelper.toggleView(close, 1f, 0f);
	}

	@Override
	public void onDrawingFinished() {
		close.setVisibility(View.GONE);
		AnimationsHelper.toggleView(close, 0f, 1f);
	}

	@Override
	public void onItemSelected(CanvasItemView item, boolean animate) {
		handlerHideActions.removeCallbacks(hideActions);

		if (animate) {
			hideUI();
		}
	}

	@Override
	public void onItemUnSelected(CanvasItemView item, boolean animate) {
		if (animate) {
			close.setAlpha(0f);
			back.setAlpha(0f);
			send.setAlpha(0f);
			cropIcon.setAlpha(0f);

			if (SDKApplication.supportsNewCamera()) {
				filtersIcon.setAlpha(0f);
			}

			toggleUI(item);
		}

		handlerHideActions.removeCallbacks(hideActions);
		handlerHideActions.postDelayed(hideActions, 2000);
	}

	@Override
	public void onNewStampAdded() {
		handlerHideActions.removeCallbacks(hideActions);
		handlerHideActions.postDelayed(hideActions, 2000);
	}

	/**
	 * For an overlay or text item, only the close button is faded out and the other controls stay
	 * hidden; any other case, including a null item, shows the full set.
	 */
	private void toggleUI(CanvasItemView item) {
		if (item != null && (item.getFrameItem().isOverlay() || item.getFrameItem().isFont())) {
			AnimationsHelper.toggleView(close, 1f, 0f);
		} else {
			showUI();
		}
	}

	private void hideUI() {
		// Hide Crop Icon
		hideCropTrimIcon();
		// Hide Filters Icon
		hideFiltersIcon();
		// Hide Send Button
		AnimationsHelper.toggleView(send, 1f, 0f);
		// Hide Back Button
		AnimationsHelper.toggleView(back, 1f, 0f);
	}

	/**
	 * Send is shown in every case. Back, filters and crop wait while a video job runs; initialize
	 * and enableUI show them once it ends.
	 */
	private void showUI() {
		AnimationsHelper.toggleView(close, 1f, 0f);
		AnimationsHelper.toggleView(send, 0f, 1f);

		if (!processingVideo) {
			AnimationsHelper.toggleView(back, 0f, 1f);

			showFiltersIcon();
			showCropTrimIcon();
		}
	}

	private final Runnable hideActions = new Runnable() {
		@Override
		public void run() {
			// Asks the view to hide its item actions over the system long animation time.
			editToolsView.hideActions(ResourcesHelper.getResources().getInteger(android.R.integer.config_longAnimTime));
		}
	};

	/**
	 * Tracks the send event with a label for picture, GIF or video; any other type tracks nothing.
	 */
	private void trackSend(ClipType clipType) {
		switch (clipType) {
			case PICTURE:
				TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_send, R.string.nordeno_label_photo);
				break;
			case GIF:
				TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_send, R.string.nordeno_label_gif);
				break;
			case VIDEO:
				TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_send, R.string.nordeno_label_video);
				break;
		}
	}

	@Override
	public void onSnapStickerRequested(boolean cache, String query) {
		snapKeyword = query;
		if (query != null) {
			requestId = String.format(REQUEST_ID_SNAP, query);
			makeNetworkCall(new SnapItemsArguments(cache, query, 0, 100), requestId);
		}
	}

	@Override
	public void onKeyboardChanged(boolean visible) {
		setFullScreenSystemUI();
	}

	@Override
	public void onKeyboardChanged(int keyboardHeight, int screenHeight, boolean visible) {
		super.onKeyboardChanged(keyboardHeight, screenHeight, visible);

		setFullScreenSystemUI();

		if (isPortrait() || bottomNavigationBar) {
			editToolsView.setTextMode(visible);
		}
	}

	@Override
	public void setResponse(APIResponse caller, String callerId) {
		super.setResponse(caller, callerId);

		if (isMyRequest(caller, requestId)) {
			if (caller.isSuccess()) {
				if (caller.needsUpdate()) {
					onSnapStickerRequested(false, snapKeyword);
				} else {
					editToolsView.setSnapItemsResponse((SnapItemsResponse) caller);
				}
			} else {
				processError(caller);
			}
		} else if (isMyRequest(caller, "requestIdStylize")) {
			if (caller.isSuccess()) {
				stylizedResponse = (StylizedResponse) caller;
				new SaveStyle().execute(stylizedResponse);
			} else {
				// The upload left in the style cache is no style, and the style can be chosen again.
				new File(FilesHelper.getStyleImageFile(styleProcessing)).delete();
				styleProcessing = null;
				hidePleaseWaitDialog(0);
			}
		}
	}

	/**
	 * Playback is stopped or started only for videos; canvas animations are stopped or started for
	 * every type.
	 */
	private void stopVideo() {
		if (fileType == ClipType.VIDEO) {
			editToolsView.stopPlayback();
		}
		editToolsView.stopAnimations();
	}

	private void startVideo() {
		if (fileType == ClipType.VIDEO) {
			editToolsView.startPlayback();
		}
		editToolsView.startAnimations();
	}

	@Override
	public String getFragmentName() {
		return getString(R.string.nordeno_screen_editing_tools);
	}

	/**
	 * Any overlay, theme or filter counts as work to lose, which makes canExit ask before leaving.
	 */
	public boolean hasContent() {
		return editToolsView.hasOverlay() || editToolsView.hasTheme() || editToolsView.hasFilter();
	}

	@Override
	public void onStyleSelected(final PackIconImage packIconImage, float alpha) {

		if (packIconImage.getFilename() == null) {
			sdkResponse.removeStyle();
			styleProcessing = null;
			editToolsView.removeStyle();
		} else {
			sdkResponse.setStyle(packIconImage.getFilename(), alpha);
			if (!packIconImage.getFilename().equals(this.styleProcessing)) {
				styleProcessing = packIconImage.getFilename();
				new StylizeImage().execute();
				editToolsView.updateStyleAlpha(alpha);
			}
		}
	}

	/**
	 * A file at the style path is used as the finished style and shown without a request.
	 * Otherwise the task returns null after preparing the upload, and onPostExecute sends the
	 * stylize or restylize request, answered in setResponse.
	 */
	private class StylizeImage extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);

			showPleaseWaitDialog(0, R.drawable.nordeno_style_processing_large);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			String fileToStylize = FilesHelper.getStyleImageFile(styleProcessing);

			File file = new File(fileToStylize);
			if (file.exists()) {
				return BitmapFactory.decodeFile(fileToStylize);
			} else {
				// Opens the style-processing dialog on the UI thread through onProgressUpdate.
				publishProgress();

				// The first request uploads a resized copy of fileUntouched, or of the cropped
				// picture, 1000 px at most. Later requests restyle the source already returned by
				// the server.
				if (stylizedResponse == null) {
					Uri source = Uri.fromFile(new File(isModified ? fileSource : fileUntouched));
					ImagesHelper.resizeImage(source, fileToStylize, Bitmap.CompressFormat.JPEG, STYLE_RESOLUTION);
				}
			}

			return null;
		}

		/**
		 * When the request fails, setResponse deletes the upload at the style path; otherwise a
		 * later pick would decode that upload as a finished style.
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);

			if (bitmap != null) {
				hidePleaseWaitDialog(0);
				editToolsView.setStyle(bitmap);
			} else {
				if (stylizedResponse != null) { // ReStylize
					makeNetworkCall(new ReStylizeArguments(stylizedResponse.getSource(), styleProcessing), "requestIdStylize");
				} else {
					makeNetworkCall(new StylizeArguments(FilesHelper.getStyleImageFile(styleProcessing), styleProcessing), "requestIdStylize");
				}
			}
		}
	}

	/**
	 * Writes the style data from the response to the style path, replacing the upload there, then
	 * center-crops it to STYLE_RESOLUTION, saves it over the same path and shows it.
	 */
	private class SaveStyle extends AsyncTask<StylizedResponse, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(StylizedResponse... params) {
			StylizedResponse response = params[0];

			// Save Stylized
			FilesHelper.saveFile(response.getStylized(), new File(FilesHelper.getStyleImageFile(styleProcessing)));

			Bitmap cropped = ImagesHelper.centerCrop(FilesHelper.getStyleImageFile(styleProcessing), FullScreenEditToolsFragment.STYLE_RESOLUTION);

			ImagesHelper.saveBitmap(cropped, FilesHelper.getStyleImageFile(styleProcessing));

			return cropped;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			hidePleaseWaitDialog(0);

			editToolsView.setStyle(result);
		}
	}

	/**
	 * After a cancelled crop, fills the new fileSource name with a copy of fileOriginal, then
	 * shows it if the fragment still has a context.
	 */
	private class CopyPicture extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			FilesHelper.copyFile(fileOriginal, fileSource);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (getContext() != null) {
				editToolsView.setImage(fileSource);
			}
		}
	}

	/**
	 * Same as CopyPicture for a cancelled trim; the copied video is then played.
	 */
	private class CopyVideo extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			FilesHelper.copyFile(fileOriginal, fileSource);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (getContext() != null) {
				editToolsView.showVideo(fileSource);
			}
		}
	}

	/**
	 * onPreExecute reads the view state on the UI thread. It marks content processing, stops
	 * playback, stores the measured size, keeps the theme URL and overlay duration, and notes the
	 * filter flag. Overlays are rendered into one ARGB bitmap in the order drawing, items, border,
	 * so later layers cover earlier ones.
	 */
	class Save extends AsyncTask<Void, Void, Pair<String, String>> {
		private int[] size = new int[2];
		private boolean processContent = false;
		private String theme;
		private Bitmap bitmap;
		private long duration;
		private boolean filter;

		@Override
		protected void onPostExecute(Pair<String, String> filesAndStates) {
			super.onPostExecute(filesAndStates);

			if (fileType == ClipType.PICTURE) {
				if (theme != null) {
					exportGif = true;

					exportContent(filesAndStates, theme, duration);
				} else {
					returnFile();
				}
			} else {
				if (processContent || theme != null) {
					exportContent(filesAndStates, theme, duration);
				} else {
					if (SDKApplication.isExportAsVideo() || !exportGif) {
						returnFile();
					} else {
						if (exportGif) {
							convertToGif();
						}
					}
				}
			}

			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			processingContent = true;

			stopVideo();
			editToolsView.hideActions(0);
			size[0] = editToolsView.getMeasuredWidth();
			size[1] = editToolsView.getMeasuredHeight();

			if (editToolsView.hasTheme()) {
				theme = editToolsView.getThemeUrl();
				duration = editToolsView.getOverlayDuration();
			}

			processContent = editToolsView.hasOverlay();
			if (processContent) {
				bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				editToolsView.getDrawingView().draw(canvas);
				editToolsView.getItemsView().draw(canvas);
				editToolsView.getBorderView().draw(canvas);
			}

			filter = editToolsView.hasFilter();
		}

		/**
		 * Chooses the output path and, for video, replaces the size with the video's pixel size
		 * while sourceWidth keeps the view width. Any old output is deleted, and the theme URL is
		 * saved to a new GIF file and replaced by its local path.
		 */
		@Override
		protected Pair<String, String> doInBackground(Void... params) {
			int sourceWidth = size[0];
			finalFile = FilesHelper.getJPGImageFile();
			if (fileType != ClipType.PICTURE) {
				finalFile = FilesHelper.getFinalVideoFile();

				Point p = VideoHelper.getSize(mFrame.getPath());
				size[0] = p.x;
				size[1] = p.y;
			}

			new File(finalFile).delete();

			if (theme != null) {
				theme = FilesHelper.saveFile(theme, new File(FilesHelper.getNewGifName()));
			}

			// Overlays go through SaveBitmapsHelper, whose result pair feeds exportContent. A
			// crop, trim or filter copies fileSource, and otherwise the untouched file is copied.
			// A FileNotFoundException falls through to return null.
			if (processContent) {
				LogInternal.debug("PROCESS CONTENT");
				SaveBitmapsHelper saveBitmapsHelper = new SaveBitmapsHelper();
				try {
					return saveBitmapsHelper.saveCustom(mFrame, finalFile, size[0], size[1], bitmap, sourceWidth);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					saveBitmapsHelper.clean();
				}
			} else if (isModified || filter) {
				LogInternal.log("Filter or Crop/Trim File, return modified file");
				FilesHelper.copyFile(fileSource, finalFile);
			} else {
				LogInternal.log("return original file");
				FilesHelper.copyFile(fileUntouched, finalFile);
			}

			return null;
		}
	}

	/**
	 * Copies the incoming file or URI into a private untouched copy, then builds the working copy
	 * returned as the new fileSource. A null result reports an image error and finishes the
	 * activity.
	 */
	class ImportFile extends AsyncTask<Void, Bitmap, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showPleaseWaitDialog(0);
		}

		@Override
		protected void onPostExecute(String fileResult) {
			super.onPostExecute(fileResult);

			// The type is read from the imported file, and frameType follows it so the crop, trim
			// and filter controls match. Landscape pictures and videos move to the landscape
			// editor. A portrait video goes to resizeVideo, which closes the dialog, and a
			// portrait picture is shown at once.
			if (fileResult != null) {

				fileSource = fileResult;
				fileType = ImagesHelper.getType(fileSource);
				frameType = fileType;

				mFrame.setPath(fileSource, fileType);

				if (fileType == ClipType.VIDEO) {
					if (VideoHelper.isLandscapeVideo(fileSource)) {
						openLandscape(fileSource);
					} else {
						resizeVideo();
					}
				} else {
					hidePleaseWaitDialog(0);

					if (ImagesHelper.isLandscapeImage(fileSource)) {
						openLandscape(fileSource);
					} else {
						editToolsView.setImage(fileSource);
						editToolsView.updateIcons();
					}
				}
			} else {
				processError(getString(R.string.nordeno_image_error));

				if (getActivity() != null) {
					getActivity().finish();
				}
			}
		}

		@Override
		protected String doInBackground(Void... params) {

			// The MIME type from the ContentResolver decides the branch; a null type ends the
			// import with null.
			if (fileSourceUri != null) {
				LogInternal.debug("Received URI " + fileSourceUri);
				String type = getActivity().getContentResolver().getType(fileSourceUri);
				if (type == null) {
					return null;
				}

				if (type.startsWith("image")) {
					fileUntouched = FilesHelper.getNewTempPictureName();
					fileType = ClipType.PICTURE;
					TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_photo_direct);

					FilesHelper.saveFile(fileSourceUri, fileUntouched);
					ImagesHelper.setAuthor(fileUntouched);
				} else if (type.startsWith("video")) {
					fileUntouched = FilesHelper.getNewTempVideoName();
					fileType = ClipType.VIDEO;
					TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_video_direct);

					// For a video, the thumbnail is published as a placeholder (square-cropped to
					// its longer side on the GL path) while the video copies. An uncropped copy is
					// saved as the first frame.
					Bitmap thumb = VideoHelper.getThumb(fileSourceUri);
					Bitmap firstFrame = thumb.copy(thumb.getConfig(), true);

					int maxSide = Math.max(thumb.getWidth(), thumb.getHeight());
					if (SDKApplication.supportsNewCamera()) {
						thumb = ImagesHelper.centerCrop(thumb, maxSide);
					}
					publishProgress(thumb);

					FilesHelper.saveFile(fileSourceUri, fileUntouched);
					FilesHelper.saveBitmap(firstFrame, FilesHelper.getFirstFrameVideo(), false);

					firstFrame.recycle();
				}
			} else {
				// For a file path, the type found in onCreate picks the temp name and tracking
				// event, and the file is copied.
				if (fileType == ClipType.PICTURE) {
					TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_photo_direct);
					fileUntouched = FilesHelper.getNewTempPictureName();
				} else {
					TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_video_direct);
					fileUntouched = FilesHelper.getNewTempVideoName();
				}

				FilesHelper.copyFile(fileSource, fileUntouched);
			}

			String temp;
			// A picture is center-cropped with its longer side (3000 for 3000x2000) into a new
			// temp picture. A video is copied unchanged.
			if (fileType == ClipType.PICTURE) {
				temp = FilesHelper.getNewTempPictureName();

				Point p = ImagesHelper.getSize(fileUntouched);
				int size = Math.max(p.x, p.y);
				Bitmap bitmap = ImagesHelper.centerCrop(fileUntouched, size);
				ImagesHelper.saveBitmap(bitmap, temp);
				bitmap.recycle();
			} else {
				temp = FilesHelper.getNewTempVideoName();
				FilesHelper.copyFile(fileUntouched, temp);
			}

			return temp;
		}

		@Override
		protected void onProgressUpdate(Bitmap... values) {
			super.onProgressUpdate(values);

			editToolsView.setImage(values[0]);
		}
	}
}
