/*
 * Edit view that shows an image, or loops a video, through a GLImageView whose StylizedFilter
 * mixes a style bitmap with one replaceable filter. Video is decoded by a MediaMoviePlayer into a
 * Surface built on the view's surface texture. Saving a video plays it once more while the base
 * view records what is rendered, then muxes this recording with the original file on a background
 * task and hands the result to the listener. The flags replay, processVideo and processingVideo
 * steer the chain: saveVideo releases the player, onFinished starts the save pass, onPrepared
 * starts recording, the next onFinished stops it, and onMuxerStopped runs the mux.
 */
package com.nordeno.android.sdk.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.Surface;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.helpers.FilesHelper;
import com.nordeno.android.sdk.helpers.ImagesHelper;
import com.nordeno.android.sdk.helpers.LogInternal;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.opengl.encoder.MediaEncoder;
import com.nordeno.android.sdk.opengl.encoder.MediaVideoEncoder;
import com.nordeno.android.sdk.opengl.filters.Filter;
import com.nordeno.android.sdk.opengl.filters.StylizedFilter;
import com.nordeno.android.sdk.opengl.movie.IFrameCallback;
import com.nordeno.android.sdk.opengl.movie.MediaMoviePlayer;
import com.nordeno.android.sdk.opengl.movie.MoviePlayer;
import com.nordeno.android.sdk.ui.views.EditToolsBaseView;

import java.io.File;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN) public class GLEditToolsView extends EditToolsBaseView
		implements GLImageView.GLImageViewListener, MoviePlayer.PlayerFeedback, MediaEncoder.MediaEncoderListener {

	private GLImageView glImageView;
	private MediaMoviePlayer mPlayer;
	private String videoFile, processedVideoFile;
	/**
	 * replay makes onFinished restart playback. processVideo marks that a save pass is waiting to
	 * start, and processingVideo marks that a save pass is recording or waiting for its muxer.
	 */
	private boolean replay, forPicker, processVideo, processingVideo;
	private StylizedFilter stylizedFilter;

	public GLEditToolsView(Context context) {
		super(context);
	}

	public GLEditToolsView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public GLEditToolsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.nordeno_view_gl_edit_tools;
	}

	@Override
	protected void initialize() {
		super.initialize();
		stylizedFilter = new StylizedFilter();
		glImageView.setFilter(stylizedFilter);
	}

	@Override
	protected void createViews() {
		glImageView = (GLImageView) findViewById(R.id.nordeno_gl_image);
	}

	@Override
	public void showImage() {
		glImageView.setVisibility(VISIBLE);
	}

	@Override
	public void setImage(String fileSource) {
		glImageView.setVisibility(VISIBLE);
		glImageView.setImage(fileSource);
	}

	@Override
	public void setImage(File fileSource) {
		setImage(fileSource.getAbsolutePath());
	}

	@Override
	public void showVideo(String fileSource) {
		videoFile = fileSource;
		// Without a surface, playback waits until onSurfaceChanged starts it.
		if (glImageView.getSurfaceTexture() != null) {
			startPlayback();
		}
	}

	@Override
	public void setImage(Bitmap bmp) {
		glImageView.setVisibility(VISIBLE);
		glImageView.setImage(bmp);
	}

	@Override
	public void stopPlayback() {
		replay = false;
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public void startPlayback() {
		glImageView.fixRotationVideo();
		replay = true;
		if (mPlayer != null) {
			// A running player is released first; its onFinished then starts playback again,
			// as replay is set.
			mPlayer.release();
		} else if (glImageView.getSurfaceTexture() == null) {
			LogInternal.debug("surface is null");
		} else {
			// The third argument is false only for the save pass.
			mPlayer = new MediaMoviePlayer(new Surface(glImageView.getSurfaceTexture()), mIFrameCallback, !processVideo);
			mPlayer.prepare(videoFile);
			glImageView.requestRender();
		}
	}

	private final IFrameCallback mIFrameCallback = new IFrameCallback() {
		@Override
		public void onPrepared() {
			mPlayer.play();
			glImageView.setVideo(true);
			// The pending save flag becomes the in-progress flag, any earlier output file is
			// deleted, and recording starts at screen size, with this view as encoder listener.
			if (processVideo) {
				processVideo = false;
				processingVideo = true;
				if (processedVideoFile != null) {
					new File(processedVideoFile).delete();
				}
				processedVideoFile = FilesHelper.getNewVideoName();
				glImageView.startRecording(processedVideoFile, ResourcesHelper.getScreenSize().x,
						ResourcesHelper.getScreenSize().y, false, GLEditToolsView.this);
			}
			glImageView.requestRender();
		}

		@Override
		public void onFinished() {
			mPlayer = null;
			// After a release, replay restarts the loop. A pending save restarts playback and then
			// clears the replay flag that startPlayback set, so the save pass ends instead of
			// looping. At the end of the save pass the recording is stopped.
			if (replay) {
				startPlayback();
			} else if (processVideo) {
				startPlayback();
				replay = false;
			} else if (processingVideo) {
				glImageView.stopRecording();
				glImageView.requestRender();
			}
		}

		@Override
		public boolean onFrameAvailable(long presentationTimeUs) {
			// Always returns false.
			return false;
		}
	};

	@Override
	public void onPause() {
		// The flags are cleared first so that the onFinished caused by releasing the player does
		// not restart playback or a save.
		replay = false;
		processVideo = false;
		processingVideo = false;
		if (glImageView.isRecordingVideo()) {
			glImageView.stopRecording();
		} else {
			stopPlayback();
		}
		glImageView.setGLImageViewListener(null);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		glImageView.setGLImageViewListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopPlayback();
		stylizedFilter.clearBitmap();
	}

	@Override
	public void setStyle(Bitmap bmp) {
		super.setStyle(bmp);
		stylizedFilter.setBitmap(bmp);
		glImageView.requestRender();
	}

	@Override
	public void removeStyle() {
		super.removeStyle();
		stylizedFilter.setMixPercent(0);
		glImageView.requestRender();
	}

	@Override
	public void updateStyleAlpha(float alpha) {
		// Unlike onStyleAlphaChanged, no render is requested here.
		stylizedFilter.setMixPercent(alpha);
	}

	@Override
	public void setFilter(Filter filter) {
		//avoid initializing the same filter
		if (filter.getClass() != stylizedFilter.getFilters().get(stylizedFilter.getFilters().size() - 1).getClass()) {
			stylizedFilter.replaceFilter(filter);
			glImageView.updateFilter(stylizedFilter);
			glImageView.requestRender();
		}
	}

	@Override
	public void onStyleAlphaChanged(float alpha) {
		super.onStyleAlphaChanged(alpha);
		stylizedFilter.setMixPercent(alpha);
		glImageView.requestRender();
	}

	@Override
	public void getBitmap(boolean forPicker) {
		// Remembered for onBitmapReady, which sends the frame either to the color picker or to the
		// listener.
		this.forPicker = forPicker;
		glImageView.getFrameBitmap(0);
	}

	@Override
	public void saveVideo() {
		replay = false;
		processVideo = true;
		stopPlayback();
	}

	@Override
	public void onBitmapReady(Bitmap bitmap, int id) {
		if (forPicker) {
			forPicker = false;
			// The picker gets a flipped copy, and the captured frame is recycled.
			Bitmap flipped = ImagesHelper.flipImage(bitmap, false, true);
			bitmap.recycle();
			setBitmapForColorPicker(flipped);
		} else {
			listener.onBitmapReady(bitmap);
		}
	}

	@Override
	public void onSurfaceChanged() {
		if (videoFile != null) {
			startPlayback();
		}
	}

	@Override
	public void playbackStopped() {
		if (replay) {
			startPlayback();
		}
	}

	@Override
	public void onPrepared(MediaEncoder encoder) {
	}

	@Override
	public void onStopped(MediaEncoder encoder) {
	}

	/* the muxer returns only once the task has been completed,
	therefore it runs off the UI thread */
	private class MuxAudioAndVideo extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The output path is chosen when the task is created.
		 */
		private String fileWithAudio = FilesHelper.getNewVideoName();

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			//delete input file
			new File(videoFile).delete();
			if (result) {
				new File(processedVideoFile).delete();
				listener.onVideoReady(fileWithAudio);
			} else {
				new File(fileWithAudio).delete();
				listener.onVideoReady(processedVideoFile);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return MediaVideoEncoder.muxAudioAndVideo(processedVideoFile, videoFile, fileWithAudio);
		}
	}

	@Override
	public void onMuxerStopped() {
		stopPlayback();
		// A mux runs only for a save pass, and clearing the flag starts at most one task per save.
		if (processingVideo) {
			new MuxAudioAndVideo().execute();
			processingVideo = false;
		}
	}

	@Override
	public boolean isProcessingVideo() {
		return processingVideo;
	}
}
