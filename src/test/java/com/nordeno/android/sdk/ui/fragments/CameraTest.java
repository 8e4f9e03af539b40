/*
 * Robolectric tests of the full-screen camera activity on a device with a rear camera (id 0), a
 * front camera (id 1) and flash support, checking what the editor it starts receives. Each test
 * opens the activity through IntentFactory, reaches the GLCameraPreview inside the camera view,
 * and calls its onBitmapReady with a filled bitmap in place of a GL readback. Mode icons are found
 * by sorting the pager's children by screen position and are pressed with a synthetic down/up
 * pair. Results are read from the started editor's intent, from files checked with ffprobe, and
 * from the camera activity after the editor's result is fed back with receiveResult.
 */
package com.nordeno.android.sdk.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.nordeno.android.sdk.Constants.ExtraKeys;
import com.nordeno.android.sdk.IntentFactory;
import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.helpers.FilesHelper;
import com.nordeno.android.sdk.interfaces.ICameraPreview;
import com.nordeno.android.sdk.models.Frame.ClipType;
import com.nordeno.android.sdk.models.SDKResponse;
import com.nordeno.android.sdk.opengl.GLCameraPreview;
import com.nordeno.android.sdk.testing.Sdk;
import com.nordeno.android.sdk.ui.activities.FullScreenCameraActivity;
import com.nordeno.android.sdk.ui.activities.FullScreenEditToolsActivity;
import com.nordeno.android.sdk.ui.views.CameraGridView;
import com.nordeno.android.sdk.ui.views.CameraModeIconView;
import com.nordeno.android.sdk.ui.views.CameraPreview;
import com.nordeno.android.sdk.ui.views.FullScreenCameraView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J3: the camera screen on a device with a rear and a front camera. Robolectric's GL draws
 * nothing, so the frames the preview reads back are handed to it as its draw would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone's 9:16 screen: burst frames are saved at half the preview's size, and libx264 takes even sizes only.
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class CameraTest {

    /**
     * Context made fresh by Sdk.create in each setUp; its package manager gets the flash feature,
     * and the last test builds previews on it.
     */
    private Context ctx;

    @Before
    public void setUp() {
        // The context is created first because the flash feature below is set on its package
        // manager.
        ctx = Sdk.create();
        // These ids are what ShadowCamera.getLastOpenedCameraId reports later: 0 for the rear
        // camera, 1 for the front.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Without this feature, Robolectric's package manager reports no camera flash.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    @Test
    public void pictureOpensTheEditorWithTheChosenFlashAndGridAndItsOkIsPassedBack() throws Exception {
        Activity a = open();
        // The front camera is the default; flip opens the rear one.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        a.findViewById(R.id.nordeno_camera_flip).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Taken after the flip, so this is the rear camera that the preview now holds.
        Camera camera = preview(a).getCamera();
        // Set on the reopened camera's parameters before the flash button is clicked; one click
        // then gives "torch", as the next assertion checks.
        shadowOf(camera.getParameters()).setSupportedFlashModes("off", "on", "torch", "auto");
        a.findViewById(R.id.nordeno_camera_flash).performClick();
        a.findViewById(R.id.nordeno_camera_grid_mode).performClick();
        assertEquals("torch", camera.getParameters().getFlashMode());

        // Index 0 is the leftmost icon, which is the picture mode in the order modeIcons returns.
        View picture = modeIcons(a).get(0);
        tap(picture);
        tap(picture);
        // Stands in for the frame a real GL draw would read back, tagged as a picture capture.
        preview(a).onBitmapReady(frame(a), ICameraPreview.PICTURE);

        IntentForResult editor = editorStarted(a);
        Bundle arguments = editor.intent.getBundleExtra(ExtraKeys.ARGUMENTS);
        assertEquals(ClipType.PICTURE, arguments.getSerializable(ExtraKeys.FILE_TYPE));
        byte[] jpeg = Files.readAllBytes(new File(arguments.getString(ExtraKeys.FILE_PATH)).toPath());
        // The first two bytes, read big-endian, must be the JPEG start-of-image marker 0xFFD8; the
        // 0xFF masks turn Java's signed bytes into 0..255 before the shift.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        SDKResponse response = (SDKResponse) arguments.getSerializable(ExtraKeys.SDK_RESPONSE);
        // The response carries the fragment's FlashModes value (ON), not the camera parameter
        // string ("torch") asserted above.
        assertEquals(FullScreenCameraFragment.FlashModes.ON, response.getFlash());
        assertEquals(CameraGridView.GridModes.ON_3x3, response.getGrid());
        assertTrue(response.isFromCamera() && !response.isFrontCamera());

        // The editor is built from the exact intent the camera started, so it gets the same
        // ARGUMENTS bundle and SDKResponse.
        Activity edit = Robolectric.buildActivity(FullScreenEditToolsActivity.class, editor.intent).setup().get();
        // Send gets its click listener only after the editor has loaded, so the click waits for
        // it.
        Sdk.await(() -> edit.findViewById(R.id.nordeno_send).hasOnClickListeners());
        edit.findViewById(R.id.nordeno_send).performClick();
        Sdk.await(edit::isFinishing);
        Intent data = shadowOf(edit).getResultIntent();
        assertEquals(FullScreenCameraFragment.FlashModes.ON, ((SDKResponse) data.getSerializableExtra(ExtraKeys.SDK_RESPONSE)).getFlash());
        // The editor's own result code and intent are handed back; the camera activity must then
        // finish with RESULT_OK and return that same intent object.
        shadowOf(a).receiveResult(editor.intent, shadowOf(edit).getResultCode(), data);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(data, shadowOf(a).getResultIntent());
    }

    @Test
    public void gifBurstIsEncodedToAnMp4ByFfmpegAndOpensTheEditorAsGif() throws Exception {
        // The temp video name is fixed when FilesHelper loads, in the first test's cache dir.
        new File(FilesHelper.getTempVideoFile()).getParentFile().mkdirs();
        Activity a = open();
        // Index 1, the middle icon, selects the GIF mode.
        tap(modeIcons(a).get(1));
        // One frame a draw; the one after the burst stops it.
        for (int i = 0; i <= SDKApplication.getBurstFrames(); i++) {
            preview(a).onBitmapReady(frame(a), ICameraPreview.GIF);
        }

        Bundle arguments = editorStarted(a).intent.getBundleExtra(ExtraKeys.ARGUMENTS);
        assertEquals(ClipType.GIF, arguments.getSerializable(ExtraKeys.FILE_TYPE));
        // ffprobe decodes every frame and prints the codec, the decoded frame count and the
        // container name as bare CSV; with 10 burst frames, for example, the output must contain
        // "h264,19" and "mp4".
        String probe = Sdk.run("ffprobe", "-v", "error", "-count_frames", "-show_entries",
                "stream=codec_name,nb_read_frames:format=format_name", "-of", "csv=p=0", arguments.getString(ExtraKeys.FILE_PATH));
        // Played forward and back: every frame twice but the last.
        assertTrue(probe, probe.contains("h264," + (2 * SDKApplication.getBurstFrames() - 1)) && probe.contains("mp4"));
    }

    /** The tap-to-focus mark goes once the camera reports focus, even while it pulses. */
    @Test
    public void focusMarkIsRemovedWhenTheCameraHasFocused() {
        Activity a = open();
        // The camera the preview opened on start; its shadow parameters are changed and its
        // autofocus callback fired below.
        Camera camera = preview(a).getCamera();
        // With only "auto" supported, a tap on the preview can start autofocus.
        shadowOf(camera.getParameters()).setSupportedFocusModes("auto");
        FullScreenCameraView view = a.findViewById(R.id.nordeno_camera_view);
        // Child count before the tap, since the focus mark is added as exactly one more child of
        // the frame view.
        int children = view.mFrameView.getChildCount();
        long time = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, at (100, 100); that alone must add the mark.
        view.mFrameView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertEquals(children + 1, view.mFrameView.getChildCount());
        // The shadow runs the callback the preview registered, reporting success.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // Removal is posted to the main looper, so it runs only after idling.
        Sdk.idle();
        assertEquals(children, view.mFrameView.getChildCount());
    }

    /** A held video icon reports its lift though the listener refuses new presses once recording. */
    @Test
    public void heldVideoIconReportsItsLiftAfterRecordingStarted() {
        Activity a = open();
        // The listener belongs to the CameraModeIconView that contains the video icon, the icon's
        // parent.
        CameraModeIconView video = (CameraModeIconView) modeIcons(a).get(2).getParent();
        List<String> calls = new ArrayList<>();
        video.setModeIconListener(new CameraModeIconView.ModeIconListener() {
            @Override
            public void onClick(CameraModeIconView.Mode newMode, int selectedOption) {
            }

            @Override
            public void onVideoDown() {
                calls.add("down");
            }

            @Override
            public void onVideoUp() {
                calls.add("up");
            }

            @Override
            public void onVideoCancel() {
                calls.add("cancel");
            }

            @Override
            public boolean canShootPicture(int selectedOption) {
                // Allows a press only while nothing is recorded, so after "down" every further
                // press is refused, yet the lift must still arrive as "up".
                return calls.isEmpty();
            }
        });
        tap(modeIcons(a).get(2));
        assertEquals(Arrays.asList("down", "up"), calls);
    }

    /** Either preview starts at once on a camera handed in after its surface exists. */
    @Test
    public void cameraSetAfterTheSurfaceExistsStartsThePreview() {
        // One-element array so the anonymous listener can count preview starts.
        int[] started = new int[1];
        ICameraPreview.CameraListener listener = new ICameraPreview.CameraListener() {
            @Override
            public void onBitmapReady(Bitmap frameBitmap, int type) {
            }

            @Override
            public void onDrawFrame(float time) {
            }

            @Override
            public void onPreviewStarted() {
                started[0]++;
            }
        };
        // The GL preview is laid out and given its surface callbacks, with null GL objects, before
        // any camera exists; setCamera afterwards must start the preview.
        GLCameraPreview gl = new GLCameraPreview(listener, ctx);
        gl.layout(0, 0, 360, 640);
        gl.onSurfaceCreated(null, null);
        gl.onSurfaceChanged(null, 360, 640);
        gl.setCamera(Camera.open(0));
        CameraPreview legacy = new CameraPreview(listener, ctx);
        legacy.layout(0, 0, 360, 640);
        // The older TextureView-based preview gets its surface, a SurfaceTexture on texture name
        // 0, before its camera.
        legacy.onSurfaceTextureAvailable(new SurfaceTexture(0), 360, 640);
        legacy.setCamera(Camera.open(1));
        // Each preview reports onPreviewStarted once: 1 + 1 = 2.
        assertEquals(2, started[0]);
        assertTrue(shadowOf(gl.getCamera()).isPreviewing() && shadowOf(legacy.getCamera()).isPreviewing());
    }

    /**
     * Registers a camera with ShadowCamera under this id, with a fixed 90-degree sensor
     * orientation.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views are laid
     * out and the camera opened.
     */
    private Activity open() {
        return Robolectric.buildActivity(FullScreenCameraActivity.class, IntentFactory.getFullScreenCameraActivityIntent(ctx)).setup().get();
    }

    /**
     * The cast holds only while the camera view builds the GL preview.
     */
    private static GLCameraPreview preview(Activity a) {
        return (GLCameraPreview) ((FullScreenCameraView) a.findViewById(R.id.nordeno_camera_view)).mCameraPreview;
    }

    /** What the preview reads back at the end of a draw: a bitmap of its size. */
    private static Bitmap frame(Activity a) {
        Bitmap frame = Bitmap.createBitmap(preview(a).getMeasuredWidth(), preview(a).getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xFF3070C0);
        return frame;
    }

    /** The picture, GIF and video icons the pager shows, left to right. */
    private static List<View> modeIcons(Activity a) {
        ViewPager pager = a.findViewById(R.id.nordeno_camera_modes);
        List<View> icons = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) icons.add(pager.getChildAt(i));
        icons.sort((x, y) -> x.getLeft() - y.getLeft());
        List<View> result = new ArrayList<>();
        for (View v : icons) result.add(v.findViewById(R.id.nordeno_icon));
        return result;
    }

    /**
     * Down and up at the same point (1, 1), 50 ms apart, then the main looper is idled so posted
     * work runs.
     */
    private static void tap(View icon) {
        long time = SystemClock.uptimeMillis();
        icon.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Sdk.idle();
    }

    /**
     * Waits until an activity has been started for result, consumes it, and checks that it is the
     * editor.
     */
    private static IntentForResult editorStarted(Activity a) throws Exception {
        Sdk.await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(FullScreenEditToolsActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }
}
