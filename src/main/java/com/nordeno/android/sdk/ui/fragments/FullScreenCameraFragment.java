/*
 * Runs the capture screen around a FullScreenCameraView. The mode pager picks picture, GIF or
 * video. A tap, after an optional countdown, or a hold on the video icon starts a capture. The
 * view's CameraListener callbacks report progress, thumbnails, errors and the finished file, and
 * each is moved onto the main thread with post. A finished capture opens the editor with the
 * session's flash, grid, timer, zoom, filter and border recorded in an SDKResponse. The capturing
 * flag and countdownMode stop a second capture from starting; onResume clears them and restarts
 * the camera, and onPause cancels pending timers and stops the camera.
 */
package com.nordeno.android.sdk.ui.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordeno.android.sdk.Constants.ExtraKeys;
import com.nordeno.android.sdk.IntentFactory;
import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.adapters.CameraModesAdapter;
import com.nordeno.android.sdk.helpers.BundleHelper;
import com.nordeno.android.sdk.helpers.CameraUtils;
import com.nordeno.android.sdk.helpers.FilesHelper;
import com.nordeno.android.sdk.helpers.LogInternal;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.imageloader.RemoteImageView;
import com.nordeno.android.sdk.models.CameraConfig;
import com.nordeno.android.sdk.models.EditToolsConfig;
import com.nordeno.android.sdk.models.Frame;
import com.nordeno.android.sdk.models.PackIconImage;
import com.nordeno.android.sdk.models.SDKResponse;
import com.nordeno.android.sdk.opengl.filters.Filter;
import com.nordeno.android.sdk.ui.views.CameraBaseView;
import com.nordeno.android.sdk.ui.views.CameraGridView;
import com.nordeno.android.sdk.ui.views.CameraModeIconView;
import com.nordeno.android.sdk.ui.views.FiltersPickerView;
import com.nordeno.android.sdk.ui.views.FullScreenCameraView;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera screen: takes a picture, a GIF burst or a video, with flash, timer, grid, flip, pinch
 * zoom, and live filters and borders on the GL preview, then opens the editor on the capture. The
 * editor's OK result is passed back by FullScreenCameraActivity.
 */
public class FullScreenCameraFragment extends BaseFragment implements View.OnClickListener,
        CameraBaseView.CameraListener, CameraModeIconView.ModeIconListener, FiltersPickerView.FiltersListener {

    /**
     * Request code that tryToLaunch uses when it opens the editor.
     */
    private static final int EDIT_CONTENT = 0x7D0A;
    /**
     * Indexed by the GridModes ordinal, so the order here must match the declaration order of that
     * enum.
     */
    private static final int[] GRID_LABELS = {R.string.nordeno_camera_grid_off, R.string.nordeno_camera_grid_3x3,
            R.string.nordeno_camera_grid_4x4, R.string.nordeno_camera_grid_golden};

    /**
     * Flash modes, applied with CameraBaseView.setFlash(on, auto)
     */
    public enum FlashModes {
        /**
         * The flash button cycles through values() by ordinal, so this order is the cycle: OFF,
         * ON, AUTO, then back to OFF.
         */
        OFF(false, false, R.string.nordeno_camera_flash_off),
        ON(true, false, R.string.nordeno_camera_flash_on),
        AUTO(true, true, R.string.nordeno_camera_flash_auto);

        private final boolean on;
        private final boolean auto;
        private final int label;

        FlashModes(boolean on, boolean auto, int label) {
            this.on = on;
            this.auto = auto;
            this.label = label;
        }
    }

    /**
     * Timer modes: the seconds counted down before a capture starts
     */
    public enum TimerModes {
        /**
         * The timer button cycles in this order. OFF's zero seconds makes startCountdown capture
         * at once.
         */
        OFF(0),
        SECONDS_3(3),
        SECONDS_10(10);

        private final int seconds;

        TimerModes(int seconds) {
            this.seconds = seconds;
        }
    }

    private CameraConfig cameraConfig;
    private EditToolsConfig editToolsConfig;
    private SDKResponse sdkResponse;

    private FullScreenCameraView cameraView;
    private CameraGridView gridView;
    private RemoteImageView border;
    private ImageView thumbnail;
    private TextView countdown;
    private View close;
    private View controls;
    private TextView flashButton;
    private TextView timerButton;
    private TextView gridButton;
    private FiltersPickerView filtersPicker;
    private ViewPager modesPager;
    private CameraModesAdapter modesAdapter;
    private OrientationEventListener orientationListener;
    /**
     * Main-looper handler that carries the countdown ticks, the video stop and every posted camera
     * callback. onPause removes the first two.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private FlashModes flash = FlashModes.OFF;
    private TimerModes timer = TimerModes.OFF;
    private CameraGridView.GridModes grid = CameraGridView.GridModes.OFF;
    /**
     * Last rounded device orientation in degrees: 0, 90, 180 or 270.
     */
    private int orientation;
    /**
     * Whether the device was a quarter turn round when the last capture started. It goes to the
     * camera view and on to the editor.
     */
    private boolean landscapeWhenShooting;
    /**
     * Set by capture. It is cleared on resume, after an error restart, or when a recording stops
     * with no clip coming. While set it blocks new captures and flipping.
     */
    private boolean capturing;
    /**
     * Non-null while a countdown runs; canCapture treats it as busy.
     */
    private CameraModeIconView.Mode countdownMode;
    private int countdownSeconds;
    /**
     * Finger distance at the start of the current pinch, and the camera's zoom level at that
     * moment.
     */
    private float pinchDistance;
    private int pinchZoom;
    /**
     * Zoom as a share of the camera's range, passed to the editor in the response.
     */
    private float zoom;
    /**
     * File of the chosen border, or null for no border. borderColor tints it.
     */
    private String borderFile;
    private int borderColor;

    private final Runnable countdownTick = new Runnable() {
        @Override
        public void run() {
            // Shows the current value, then decrements it. A 3-second timer shows 3, 2 and 1 one
            // second apart, and the fourth run captures, about three seconds after the start.
            if (countdownSeconds > 0) {
                countdown.setText(String.valueOf(countdownSeconds--));
                handler.postDelayed(this, 1000);
            } else {
                capture(countdownMode);
            }
        }
    };

    /**
     * The GL recorder has no maximum length of its own; the legacy one stops itself
     */
    private final Runnable stopVideo = new Runnable() {
        @Override
        public void run() {
            // Posted by onRecordVideoStart after the maximum length. onRecordVideoStop and onPause
            // remove it.
            cameraView.endCaptureVideo();
        }
    };

    /**
     * @param cameraConfig    the camera features
     * @param editToolsConfig the editor's tools, also used for the camera's filters and borders
     * @return the fragment
     */
    public static FullScreenCameraFragment newInstance(CameraConfig cameraConfig, EditToolsConfig editToolsConfig) {
        // Both configs travel as Serializable arguments and are read back in onCreate.
        Bundle b = new Bundle();
        b.putSerializable(ExtraKeys.CAMERA_CONFIGURATION, cameraConfig);
        b.putSerializable(ExtraKeys.EDIT_TOOLS_CONFIGURATION, editToolsConfig);
        FullScreenCameraFragment f = new FullScreenCameraFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These configs are read once here. onCreateCustomView calls methods on both, so both
        // arguments must be present.
        cameraConfig = BundleHelper.fromBundle(getArguments(), ExtraKeys.CAMERA_CONFIGURATION);
        editToolsConfig = BundleHelper.fromBundle(getArguments(), ExtraKeys.EDIT_TOOLS_CONFIGURATION);
        // A single response per fragment instance collects the session settings that openEditor
        // hands to the editor.
        sdkResponse = new SDKResponse();
        sdkResponse.setFromCamera(true);
        // Default border tint, kept until a border or a border color is chosen.
        borderColor = getResources().getColor(R.color.nordeno_background_border_default);
        // Videos are recorded into the temp directory, which the camera view doesn't create
        FilesHelper.createTmpDir();
    }

    @Override
    public View onCreateCustomView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nordeno_fragment_full_screen_camera, container, false);

        cameraView = (FullScreenCameraView) view.findViewById(R.id.nordeno_camera_view);
        // The view calls its listener unchecked, on every touch and in onPause
        cameraView.setCameraListener(this);
        gridView = (CameraGridView) view.findViewById(R.id.nordeno_camera_grid);
        border = (RemoteImageView) view.findViewById(R.id.nordeno_camera_border);
        border.setPlaceHolderResource(0);
        border.setEnableTransition(false);
        thumbnail = (ImageView) view.findViewById(R.id.nordeno_camera_thumbnail);
        countdown = (TextView) view.findViewById(R.id.nordeno_camera_countdown);
        controls = view.findViewById(R.id.nordeno_camera_controls);

        // initButton hides a button whose feature is off. Close is always shown, and flip appears
        // only when a front camera exists.
        close = initButton(view, R.id.nordeno_camera_close, true);
        flashButton = initButton(view, R.id.nordeno_camera_flash, cameraConfig.enableFlash());
        timerButton = initButton(view, R.id.nordeno_camera_timer, cameraConfig.enableTimer());
        gridButton = initButton(view, R.id.nordeno_camera_grid_mode, cameraConfig.enableGrid());
        initButton(view, R.id.nordeno_camera_flip, CameraUtils.hasFrontCamera());
        // The legacy preview draws no filters
        initButton(view, R.id.nordeno_camera_filters, SDKApplication.supportsNewCamera()
                && (editToolsConfig.enableFilters() || editToolsConfig.enableBorders() || editToolsConfig.enableEffects()));

        filtersPicker = (FiltersPickerView) view.findViewById(R.id.nordeno_camera_filters_picker);
        filtersPicker.setConfiguration(editToolsConfig);
        // The preview moves in every mode, so effects are offered too
        filtersPicker.setVideo(true);
        filtersPicker.setListener(this);

        // Icons 0, 1 and 2 are picture, GIF and video, repeated so the pager seems endless
        List<Integer> icons = new ArrayList<>();
        // With picture and video on and GIF off, each loop adds 0 and 2, so the list is 0, 2, 0, 2
        // and so on, LOOPS times over.
        for (int loop = 0; loop < CameraModesAdapter.LOOPS; loop++) {
            if (cameraConfig.enablePicture()) icons.add(0);
            if (cameraConfig.enableGif()) icons.add(1);
            if (cameraConfig.enableVideo()) icons.add(2);
        }
        modesAdapter = new CameraModesAdapter(this, icons);
        modesPager = (ViewPager) view.findViewById(R.id.nordeno_camera_modes);
        modesPager.setAdapter(modesAdapter);
        modesPager.setPageTransformer(false, modesAdapter);
        modesPager.setCurrentItem(modesAdapter.getFirstPage());

        orientationListener = new OrientationEventListener(getContext()) {
            @Override
            public void onOrientationChanged(int degrees) {
                // Rounds to the nearest quarter turn: 44 gives 0, 46 gives 90, 314 gives 270, and
                // 316 gives 361 / 90 = 4, and 4 % 4 = 0, so 0. ORIENTATION_UNKNOWN would round to
                // 0, so it is checked on its own.
                int rounded = (degrees + 45) / 90 % 4 * 90;
                // Only a change of quarter turn updates the views; small tilts inside the same
                // quarter do nothing.
                if (degrees != ORIENTATION_UNKNOWN && rounded != orientation) {
                    setOrientation(rounded);
                }
            }
        };
        // Starts upright. This call needs modesAdapter and filtersPicker to exist already; the
        // listener takes over once onResume enables it.
        setOrientation(0);

        return view;
    }

    /**
     * Registers this fragment as the click handler. A disabled button is set GONE, so it takes no
     * space.
     */
    private TextView initButton(View view, int id, boolean enabled) {
        TextView button = (TextView) view.findViewById(id);
        button.setOnClickListener(this);
        button.setVisibility(enabled ? View.VISIBLE : View.GONE);
        return button;
    }

    /**
     * Turns the icons and the rotation maths to the device orientation, one of 0, 90, 180 and 270
     */
    private void setOrientation(int degrees) {
        orientation = degrees;
        cameraView.setOrientation(degrees);
        cameraView.setVirtualOrientation(degrees);
        modesAdapter.setRotation(degrees);
        // Tells the pager the adapter changed, so the mode icons can be drawn with the new
        // rotation.
        modesAdapter.notifyDataSetChanged();
        filtersPicker.setIconsRotation(degrees);
        // Turned opposite to the device rotation.
        countdown.setRotation(-degrees);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the state a capture left behind: the busy flag, the recorded zoom and the
        // thumbnail that covered the preview.
        capturing = false;
        zoom = 0;
        thumbnail.setImageDrawable(null);
        thumbnail.setVisibility(View.GONE);
        showControls(true);
        startCamera();
        orientationListener.enable();
    }

    @Override
    public void onPause() {
        // Pending ticks and the video stop are dropped so neither fires on a paused camera.
        // Clearing countdownMode lets canCapture accept a capture after resume.
        handler.removeCallbacks(countdownTick);
        handler.removeCallbacks(stopVideo);
        countdownMode = null;
        countdown.setVisibility(View.GONE);
        orientationListener.disable();
        cameraView.onPause();
        super.onPause();
    }

    private void startCamera() {
        try {
            cameraView.onResume();
            // Flash is applied after every start, so the chosen mode holds across pauses and
            // restarts.
            cameraView.setFlash(flash.on, flash.auto);
        } catch (UnsupportedOperationException e) {
            // No camera could be opened: it is in use or the permission is missing
            processError(getString(R.string.nordeno_app_error));
        }
    }

    private void showControls(boolean show) {
        close.setVisibility(show ? View.VISIBLE : View.GONE);
        controls.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.nordeno_camera_close) {
            getActivity().onBackPressed();
        } else if (v.getId() == R.id.nordeno_camera_flash) {
            // Advances to the next value and wraps: AUTO is ordinal 2, 2 + 1 = 3, and 3 % 3 = 0,
            // which is OFF.
            flash = FlashModes.values()[(flash.ordinal() + 1) % FlashModes.values().length];
            cameraView.setFlash(flash.on, flash.auto);
            flashButton.setText(flash.label);
        } else if (v.getId() == R.id.nordeno_camera_timer) {
            timer = TimerModes.values()[(timer.ordinal() + 1) % TimerModes.values().length];
            // OFF has its own label; the other modes put their seconds into the label.
            timerButton.setText(timer == TimerModes.OFF ? getString(R.string.nordeno_camera_timer_off)
                    : getString(R.string.nordeno_camera_timer_seconds, timer.seconds));
        } else if (v.getId() == R.id.nordeno_camera_grid_mode) {
            grid = CameraGridView.GridModes.values()[(grid.ordinal() + 1) % CameraGridView.GridModes.values().length];
            gridView.setMode(grid);
            gridView.show();
            gridButton.setText(GRID_LABELS[grid.ordinal()]);
        } else if (v.getId() == R.id.nordeno_camera_flip) {
            onFlipCamera();
        } else if (v.getId() == R.id.nordeno_camera_filters) {
            if (filtersPicker.getVisibility() == View.VISIBLE) {
                filtersPicker.setVisibility(View.GONE);
            } else {
                filtersPicker.show(true);
                filtersPicker.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean canCapture() {
        // A capture may start only when none is running, no countdown is pending and the preview
        // is showing.
        return !capturing && countdownMode == null && cameraView.isCameraShowing();
    }

    /**
     * Counts the timer's seconds down, then captures
     */
    private void startCountdown(CameraModeIconView.Mode mode) {
        // Ignored while busy, so extra taps during a countdown neither restart it nor queue a
        // second capture.
        if (canCapture()) {
            countdownMode = mode;
            countdownSeconds = timer.seconds;
            countdown.setVisibility(View.VISIBLE);
            // The first tick runs now rather than after a delay. The first digit therefore shows
            // at once, and a zero timer captures straight away.
            countdownTick.run();
        }
    }

    private void capture(CameraModeIconView.Mode mode) {
        // Clears the countdown and hides the controls and picker before capturing, so no other
        // control can be used while the camera works.
        countdownMode = null;
        countdown.setVisibility(View.GONE);
        filtersPicker.setVisibility(View.GONE);
        showControls(false);
        capturing = true;
        // Landscape is judged from the orientation at the moment of the shutter. The value stays
        // with this capture all the way to the editor.
        landscapeWhenShooting = orientation == 90 || orientation == 270;

        if (mode == CameraModeIconView.Mode.PICTURE) {
            cameraView.capturePicture(landscapeWhenShooting);
        } else if (mode == CameraModeIconView.Mode.GIF) {
            cameraView.captureGif(landscapeWhenShooting);
        } else {
            // This only starts the video. It ends through endCaptureVideo, from a tap, a lift, a
            // cancel or the stopVideo timer.
            cameraView.startCaptureVideo(landscapeWhenShooting);
        }
    }

    /**
     * Opens the editor on the capture, with this session's camera settings
     */
    private void openEditor(String path, Frame.ClipType type) {
        // Records the settings in force at capture time. The response object is reused, so a later
        // capture overwrites these values.
        sdkResponse.setFlash(flash);
        sdkResponse.setGrid(grid);
        sdkResponse.setTimer(timer);
        sdkResponse.setZoom(zoom);
        sdkResponse.setFrontCamera(cameraView.isFrontCamera());

        Bundle arguments = new Bundle();
        arguments.putString(ExtraKeys.FILE_PATH, path);
        // The editor saves and stylizes from the untouched file
        arguments.putString(ExtraKeys.FILE_UNTOUCHED_PATH, path);
        arguments.putSerializable(ExtraKeys.FILE_TYPE, type);
        arguments.putSerializable(ExtraKeys.EDIT_TOOLS_CONFIGURATION, editToolsConfig);
        arguments.putString(ExtraKeys.CAMERA_BORDER, borderFile);
        arguments.putInt(ExtraKeys.CAMERA_BORDER_COLOR, borderColor);
        arguments.putSerializable(ExtraKeys.SDK_RESPONSE, sdkResponse);
        arguments.putBoolean(ExtraKeys.LANDSCAPE, landscapeWhenShooting);
        tryToLaunch(IntentFactory.getFullScreenEditToolsActivityIntent(getActivity(), arguments), EDIT_CONTENT);
    }

    /**
     * Runs a camera callback on the UI thread, while the fragment is still attached
     */
    private void post(final Runnable task) {
        // isAdded is checked when the task runs, not when it is posted, so a callback queued just
        // before the fragment detaches is also dropped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    task.run();
                }
            }
        });
    }

    @Override
    public void onProcessStarted() {
        post(new Runnable() {
            @Override
            public void run() {
                showPleaseWaitDialog(0);
            }
        });
    }

    @Override
    public void onProcessFinished() {
        post(new Runnable() {
            @Override
            public void run() {
                hidePleaseWaitDialog();
            }
        });
    }

    @Override
    public void onContentReady(final String contentPath, final Frame.ClipType type) {
        post(new Runnable() {
            @Override
            public void run() {
                openEditor(contentPath, type);
            }
        });
    }

    @Override
    public void onError(final String errorId) {
        post(new Runnable() {
            @Override
            public void run() {
                processError(errorId);
                // The preview may be stopped, so the camera starts again
                if (isResumed()) {
                    cameraView.onPause();
                    capturing = false;
                    showControls(true);
                    startCamera();
                }
            }
        });
    }

    @Override
    public void onCameraTouch(View view, MotionEvent event) {
        // Any touch on the preview closes the filter picker.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            filtersPicker.setVisibility(View.GONE);
        }
        // Pinch zoom needs exactly two fingers and a showing preview whose camera has not been
        // destroyed.
        if (event.getPointerCount() == 2 && cameraView.isCameraShowing() && !cameraView.mCameraPreview.isDestroyed()) {
            zoom(cameraView.mCameraPreview.getCamera(), event);
        }
    }

    /**
     * Pinch zoom: spreading the fingers to twice their first distance adds the whole zoom range
     */
    private void zoom(Camera camera, MotionEvent event) {
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported()) {
            float distance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
            // A second finger landing starts a pinch. The distance and the current level become
            // the baseline for the moves that follow.
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                pinchDistance = distance;
                pinchZoom = parameters.getZoom();
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && pinchDistance > 0) {
                int maxZoom = parameters.getMaxZoom();
                // Example: maxZoom 30, baseline level 10, fingers spreading from 200 to 300 px
                // gives 10 + round(0.5 * 30) = 25. Closing to 100 px gives 10 - 15 = -5, clamped
                // to 0.
                int level = Math.max(0, Math.min(maxZoom, pinchZoom + Math.round((distance / pinchDistance - 1) * maxZoom)));
                parameters.setZoom(level);
                camera.setParameters(parameters);
                // Recorded as a share of the zoom range: 0 is none, 1 the most
                zoom = (float) level / maxZoom;
            }
        }
    }

    @Override
    public void onRecordVideoStart() {
        if (SDKApplication.supportsNewCamera()) {
            // getVideoMaxSize serves as a delay in milliseconds here.
            handler.postDelayed(stopVideo, SDKApplication.getVideoMaxSize());
        }
    }

    @Override
    public void onRecordVideoStop() {
        // The stop timer is no longer needed once recording has ended, for any reason.
        handler.removeCallbacks(stopVideo);
        // Still capturing means a clip is on its way; otherwise the stop failed
        if (!cameraView.isCapturingVideo()) {
            capturing = false;
            showControls(true);
        }
    }

    @Override
    public void onRecordGifStart() {
        // The controls were hidden when the capture started
    }

    @Override
    public void onRecordGifStop() {
        // The burst is encoded next; onProcessStarted has shown the please-wait dialog
    }

    @Override
    public void onThumbReady() {
        post(new Runnable() {
            @Override
            public void run() {
                // Reads the thumbnail from the thumb frame file. A failed decode gives null, and
                // showThumbnail then leaves the view as it is.
                showThumbnail(BitmapFactory.decodeFile(FilesHelper.getThumbFrame()));
            }
        });
    }

    @Override
    public void onThumbReady(final Bitmap bmp) {
        post(new Runnable() {
            @Override
            public void run() {
                showThumbnail(bmp);
            }
        });
    }

    /**
     * Covers the stopped preview with the capture until the camera resumes
     */
    private void showThumbnail(Bitmap bmp) {
        if (bmp != null) {
            thumbnail.setImageBitmap(bmp);
            thumbnail.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFlipCamera() {
        // Flipping is refused only during a capture. A countdown can still be running, and it then
        // captures with the new camera.
        if (!capturing) {
            try {
                cameraView.flipCamera();
                // The new camera gets the current flash mode.
                cameraView.setFlash(flash.on, flash.auto);
            } catch (UnsupportedOperationException e) {
                processError(getString(R.string.nordeno_app_error));
            }
            // The recorded zoom goes back to 0 after a flip attempt, whether or not it succeeded.
            zoom = 0;
        }
    }

    @Override
    public void onClick(CameraModeIconView.Mode newMode, int selectedOption) {
        // A tap on an icon other than the current page scrolls to that icon; only a tap on the
        // current page acts.
        if (selectedOption != modesPager.getCurrentItem()) {
            modesPager.setCurrentItem(selectedOption, true);
        } else if (newMode != CameraModeIconView.Mode.VIDEO) {
            startCountdown(newMode);
        } else if (cameraConfig.isSingleTapRecording()) {
            if (cameraView.isCapturingVideo()) {
                cameraView.endCaptureVideo();
            } else {
                startCountdown(newMode);
            }
        }
    }

    @Override
    public void onVideoDown() {
        // Holding the video icon starts recording straight away, without the timer.
        if (canCapture()) {
            capture(CameraModeIconView.Mode.VIDEO);
        }
    }

    @Override
    public void onVideoUp() {
        cameraView.endCaptureVideo();
    }

    @Override
    public void onVideoCancel() {
        // Ends the clip as a lift does; after cancelCaptureVideo the legacy recorder's clip would
        // never be delivered, and the GL one is delivered anyway
        cameraView.endCaptureVideo();
    }

    @Override
    public boolean canShootPicture(int selectedOption) {
        // Holding the video icon records, unless a tap starts and stops the recording
        return !cameraConfig.isSingleTapRecording() && selectedOption == modesPager.getCurrentItem()
                && !cameraView.isProcessingGIF();
    }

    @Override
    public void onFilterSelected(PackIconImage icon) {
        // A nameless filter entry applies a default Filter instance.
        if (icon.getPosition() != -1) {
            Filter filter = new Filter();
            if (icon.getName() != null) {
                try {
                    // The icon name is taken as a class name in the filters package. Any failure
                    // returns early and leaves the current filter and the response unchanged.
                    filter = (Filter) Class.forName("com.nordeno.android.sdk.opengl.filters." + icon.getName()).newInstance();
                } catch (Exception e) {
                    LogInternal.error("Filter " + icon.getName() + " can't be made: " + e);
                    return;
                }
            }
            // Records the filter name, which is null for the default filter.
            sdkResponse.setCameraFilter(icon.getName());
            cameraView.setFilter(filter);
        } else {
            // Borders have position -1; the nameless first entry removes the border
            borderFile = icon.getName() != null ? icon.getFilename() : null;
            // The picker's current color is taken with every border choice, including the choice
            // that removes the border.
            borderColor = filtersPicker.getSelectedColor();
            if (borderFile != null) {
                sdkResponse.setCameraBorder(icon.getName(), borderFile, borderColor);
                // Loads the border at the screen's size, so it lies over the full-screen preview.
                border.loadImage(borderFile, new PointF(ResourcesHelper.getScreenSize().x, ResourcesHelper.getScreenSize().y), 0);
                border.setColorFilter(borderColor);
            } else {
                sdkResponse.removeCameraBorder();
                border.reset();
                border.clearColorFilter();
            }
        }
    }

    @Override
    public void onColorSelected(int color) {
        // Color changes are ignored when no border is chosen, so borderColor keeps the last value
        // applied to a border.
        if (borderFile != null) {
            borderColor = color;
            border.setColorFilter(color);
            sdkResponse.setCameraBorderColor(color);
        }
    }

    @Override
    public void onPickerColorSelected() {
        // The picker's eye dropper is off, so there is nothing to sample
    }

    @Override
    public boolean fixActionBarHeight() {
        // The camera screen is full-screen: no action bar height is reserved, and setActionBar
        // hides the bar.
        return false;
    }

    @Override
    public void setActionBar(ActionBar actionBar) {
        super.setActionBar(actionBar);
        actionBar.hide();
    }

    @Override
    public String getFragmentName() {
        return getString(R.string.nordeno_screen_camera);
    }
}
