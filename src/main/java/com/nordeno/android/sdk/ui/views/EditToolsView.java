/*
 * Fills the EditToolsBaseView hooks with an ImageView and a VideoView from the layout, both hidden
 * until an image or video is set. Once a video is prepared it loops and starts, and a runnable
 * checks every 10 ms until playback reports playing, then after 200 ms passes the image view to
 * AnimationsHelper.toggleAlphaView, so the still image covers the video until it runs. The filter,
 * style and saveVideo hooks do nothing here, and getBitmap renders only the image for the color
 * picker.
 */
package com.nordeno.android.sdk.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.VideoView;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.helpers.AnimationsHelper;
import com.nordeno.android.sdk.helpers.LogInternal;
import com.nordeno.android.sdk.opengl.filters.Filter;

import java.io.File;

public class EditToolsView extends EditToolsBaseView {

    private VideoView videoView;
    private ImageView imageView;

    public EditToolsView(Context context) {
        super(context);
    }

    public EditToolsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditToolsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.nordeno_view_edit_tools;
    }

    @Override
    protected void createViews() {
        imageView = (ImageView) findViewById(R.id.nordeno_image_view);
        imageView.setVisibility(GONE);

        videoView = (VideoView) findViewById(R.id.nordeno_video_view);
        videoView.setVisibility(GONE);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);

                videoView.start();
                videoView.postDelayed(getRunnableStartVideo(), 10);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            // Returning true marks the error as handled, so VideoView shows no error dialog.
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                return true;
            }
        });
    }

    /**
     * Each call builds a new runnable, which schedules another one while the video is not yet
     * playing, so the check repeats until playback begins.
     */
    private Runnable getRunnableStartVideo() {
        return new Runnable() {
            @Override
            public void run() {
                if (!videoView.isPlaying()) {
                    videoView.postDelayed(getRunnableStartVideo(), 10);
                } else {
                    videoView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AnimationsHelper.toggleAlphaView(imageView, 1, 0, 500);
                        }
                    }, 200);
                }
            }
        };
    }

    @Override
    public void showImage() {
        imageView.setVisibility(VISIBLE);
    }

    @Override
    public void setImage(String fileSource) {
        // The path string is wrapped in a File and handled by the File overload.
        this.setImage(new File(fileSource));
    }

    @Override
    public void setImage(File firstFrameFile) {
        imageView.setVisibility(VISIBLE);
        imageView.setImageURI(Uri.fromFile(firstFrameFile));
    }

    @Override
    public void showVideo(String fileSource) {
        videoView.setVisibility(VISIBLE);
        videoView.setVideoPath(fileSource);
    }

    @Override
    public void setFilter(Filter filter) {

    }

    @Override
    public void setStyle(Bitmap bmp) {

    }

    @Override
    public void removeStyle() {

    }

    @Override
    public void updateStyleAlpha(float alpha) {

    }

    @Override
    public void getBitmap(boolean forPicker) {
        LogInternal.error("IMAGE " + imageView.getDrawable());
        // The eyedropper samples the shown picture; the base view draws the layers over it.
        if (forPicker) {
            // The bitmap has this view's size, while the image view draws at its own origin within
            // it.
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            imageView.draw(new Canvas(bitmap));
            setBitmapForColorPicker(bitmap);
        }
    }

    @Override
    public void saveVideo() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the drawable after the base cleanup drops this view's reference to the shown
        // image.
        imageView.setImageDrawable(null);
    }

    @Override
    public void setImage(Bitmap bmp) {
        imageView.setVisibility(VISIBLE);
        imageView.setImageBitmap(bmp);
    }

    @Override
    public void stopPlayback() {
        videoView.stopPlayback();
    }

    @Override
    public void startPlayback() {
        videoView.start();
    }


}
