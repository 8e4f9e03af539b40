/*
 * Lets the user pick a start and an end with two seek bars over a looping preview of the input,
 * then cuts that range into the output path with FFmpeg. The bars count milliseconds of the
 * video's duration, and onProgressChanged keeps them in order and no more than the maximum length
 * apart. trimming stays set while FFmpeg runs, which blocks a second trim and going back. The
 * handler's callbacks set the result, remove the output when no result is delivered, and hide the
 * wait dialog.
 */
package com.nordeno.android.sdk.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.nordeno.android.sdk.Constants.ExtraKeys;
import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.helpers.BundleHelper;
import com.nordeno.android.sdk.helpers.CustomFFMPEGResponseHandler;
import com.nordeno.android.sdk.helpers.FFmpegUtils;
import com.nordeno.android.sdk.helpers.TrackingHelper;
import com.nordeno.android.sdk.helpers.VideoHelper;

import java.io.File;

/**
 * Trims a video to a chosen range of at most SDKApplication.getVideoMaxSize() milliseconds. Only a
 * successful trim leaves a file at the output path; it then finishes with RESULT_OK.
 */
public class TrimVideoFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Paths read from the arguments. The output is deleted on create and after any trim that does
     * not end in a result.
     */
    private String input;
    private String output;
    /**
     * Set when a trim starts and cleared in the handler's onFinish.
     */
    private boolean trimming;

    private VideoView videoView;
    private SeekBar startBar;
    private SeekBar endBar;
    private TextView range;

    /**
     * @param input  the video to trim
     * @param output where the trimmed video is written
     * @return the fragment
     */
    public static TrimVideoFragment newInstance(String input, String output) {
        Bundle b = new Bundle();
        b.putString(ExtraKeys.FILE_INPUT, input);
        b.putString(ExtraKeys.FILE_OUTPUT, output);
        TrimVideoFragment f = new TrimVideoFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        input = BundleHelper.fromBundle(getArguments(), ExtraKeys.FILE_INPUT);
        output = BundleHelper.fromBundle(getArguments(), ExtraKeys.FILE_OUTPUT);

        // The caller tells a trim from a cancel by the output file, so none may be left before one
        new File(output).delete();
    }

    @Override
    public View onCreateCustomView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nordeno_fragment_trim_video, container, false);
        range = (TextView) view.findViewById(R.id.nordeno_trim_range);
        startBar = (SeekBar) view.findViewById(R.id.nordeno_trim_start);
        endBar = (SeekBar) view.findViewById(R.id.nordeno_trim_end);
        view.findViewById(R.id.nordeno_trim_cancel).setOnClickListener(this);
        view.findViewById(R.id.nordeno_trim_done).setOnClickListener(this);

        videoView = (VideoView) view.findViewById(R.id.nordeno_trim_video);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Playback first begins at the start bar's position.
                mediaPlayer.setLooping(true);
                videoView.seekTo(startBar.getProgress());
                videoView.start();
            }
        });
        videoView.setVideoPath(input);

        // If the duration can't be read, both bars keep a maximum of 0. The done button's
        // end-after-start check then never passes.
        int duration = 0;
        try {
            duration = VideoHelper.getVideoDuration(input);
        } catch (RuntimeException e) {
            processError(getString(R.string.nordeno_app_error));
        }
        startBar.setMax(duration);
        endBar.setMax(duration);
        // The initial range is the first getVideoMaxSize() ms, or the whole video if it is
        // shorter. With a 30000 maximum and a 12000 ms clip, the end bar starts at 12000.
        endBar.setProgress(Math.min(duration, SDKApplication.getVideoMaxSize()));
        startBar.setOnSeekBarChangeListener(this);
        endBar.setOnSeekBarChangeListener(this);
        updateRange();

        return view;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Keeps start <= end and the length within the maximum by moving the other bar
            int maxLength = SDKApplication.getVideoMaxSize();
            if (seekBar == startBar) {
                // Example with a 30000 ms maximum: with end at 20000, dragging start to 25000
                // pushes end to max(25000, min(20000, 55000)) = 25000. With start at 0, dragging
                // end to 40000 pulls start to min(40000, max(0, 10000)) = 10000.
                endBar.setProgress(Math.max(progress, Math.min(endBar.getProgress(), progress + maxLength)));
            } else {
                startBar.setProgress(Math.min(progress, Math.max(startBar.getProgress(), progress - maxLength)));
            }
            // Seeks the preview to the bar just moved, so the user sees that frame.
            videoView.seekTo(progress);
        }
        // Also runs for changes made in code, so the bar adjusted above refreshes the label
        // through its own callback.
        updateRange();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void updateRange() {
        range.setText(getString(R.string.nordeno_trim_range,
                FFmpegUtils.getShortTimeString(startBar.getProgress()),
                FFmpegUtils.getShortTimeString(endBar.getProgress())));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.nordeno_trim_cancel) {
            getActivity().finish();
        } else if (v.getId() == R.id.nordeno_trim_done && !trimming && endBar.getProgress() > startBar.getProgress()) {
            trim(startBar.getProgress(), endBar.getProgress());
        }
    }

    private void trim(final int start, final int end) {
        trimming = true;
        videoView.pause();
        showPleaseWaitDialog(0);
        TrackingHelper.trackEvent(R.string.nordeno_category_trim, R.string.nordeno_event_send);

        FFmpegUtils.trimVideo(getContext(), input, output, start, end, new CustomFFMPEGResponseHandler() {
            @Override
            public void onProgress(String message) {
                super.onProgress(message);
                // The input's Duration line sets its whole length as the total; the output is the range
                FFmpegUtils.setTotal(end - start);
            }

            @Override
            public void onSuccess(String message) {
                super.onSuccess(message);
                // If the fragment has been detached by the time FFmpeg succeeds, no one receives
                // the file, so it is deleted.
                if (getActivity() != null) {
                    getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra(ExtraKeys.DATA, output));
                    getActivity().finish();
                } else {
                    new File(output).delete();
                }
            }

            @Override
            public void onFailure(String message) {
                super.onFailure(message);
                // A failed run may leave a partial file. It is removed whether or not the fragment
                // is still attached.
                new File(output).delete();
                if (getActivity() != null) {
                    processError(message);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Cleared even when detached, so that a later canIGoBack call is not blocked.
                trimming = false;
                if (getActivity() != null) {
                    hidePleaseWaitDialog();
                }
            }
        });
    }

    @Override
    public boolean canIGoBack() {
        // A running trim would still write the output after leaving
        return !trimming && super.canIGoBack();
    }

    @Override
    public boolean fixActionBarHeight() {
        // Full-screen layout: no action bar height is reserved, and setActionBar hides the bar.
        return false;
    }

    @Override
    public void setActionBar(ActionBar actionBar) {
        super.setActionBar(actionBar);
        actionBar.hide();
    }

    @Override
    public String getFragmentName() {
        return getString(R.string.nordeno_screen_trim_video);
    }
}
