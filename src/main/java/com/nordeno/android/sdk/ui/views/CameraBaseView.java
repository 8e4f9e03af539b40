/*
 * Builds a camera screen on a FrameLayout: a subclass layout supplies a frame view, into which a
 * full-size camera preview is added, opened on the front or rear lens, tapped to focus and
 * double-tapped to flip. Construction runs init, which calls the subclass initialize(), wires the
 * frame view's touch handling, restores the remembered lens, creates the hidden preview and then
 * calls initialized(). showCamera and flipCamera open a lens through showFrontCamera or
 * showRearCamera and store the choice as 1 or 0. A touch-down starts focusOnTouch and a pulsing
 * indicator, which share canFocus, animationSteps and reverse. cancelFocus ends that cycle when
 * autofocus reports back, the pulses run out, or the lens changes.
 */
package com.nordeno.android.sdk.ui.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.helpers.CameraHelper;
import com.nordeno.android.sdk.helpers.CameraUtils;
import com.nordeno.android.sdk.helpers.PreferencesHelper;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.interfaces.ICameraPreview;
import com.nordeno.android.sdk.models.Frame;
import com.nordeno.android.sdk.opengl.GLCameraPreview;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera view
 */
public abstract class CameraBaseView
        extends FrameLayout
        implements ICameraPreview.CameraListener{

    /**
     * Created in setupPreview and dereferenced by almost every method, so those methods can only
     * run after init has finished outside edit mode.
     */
    public ICameraPreview mCameraPreview;
    /**
     * Container found in the subclass layout; it holds the preview and each temporary focus
     * indicator.
     */
    public ViewGroup mFrameView;
    /**
     * The lens that is open, or that showCamera will open next; it is persisted as 1 for front and
     * 0 for rear.
     */
    protected boolean mFrontCamera;
    /**
     * While true, a double tap is ignored instead of requesting a flip.
     */
    protected boolean capturingVideo;

    /**
     * Added to the display rotation in getCameraRotation on the non-GL path only.
     */
    private int mVirtualOrientation;
    /**
     * Side in pixels of the tap square before calculateTapArea multiplies it by its coefficient.
     */
    private static final int FOCUS_AREA_SIZE = ResourcesHelper.scale(72f);
    GestureDetector gestureDetector;
    AnimatorSet focusAnimation;
    /**
     * Counts indicator passes since the last tap; the fourth call to animateAutoFocus stops the
     * cycle.
     */
    int animationSteps;
    /**
     * Flips after each pass so the indicator alternates between shrinking first and growing first.
     */
    boolean reverse = false;
    /**
     * Receives every touch and each flip request; both paths call it without a null check.
     */
    CameraListener listener;

    public interface CameraListener {
        void onProcessStarted();
        void onProcessFinished();
        void onContentReady(String contentPath, Frame.ClipType type);
        void onError(String errorId);
        void onCameraTouch(View view, MotionEvent event);

        void onRecordVideoStart();
        void onRecordVideoStop();

        void onRecordGifStart();
        void onRecordGifStop();

        void onThumbReady();
        void onThumbReady(Bitmap bmp);

        void onFlipCamera();
    }

    public CameraBaseView(Context context) {
        super(context);
        init();
    }

    public CameraBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public CameraBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Empty default for the preview callback; subclasses override it when they need it.
     */
    @Override
    public void onPreviewStarted() {
    }

    private void init() {
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
        // Subclasses must inflate a layout that contains nordeno_frame_view in initialize(),
        // because it is looked up right after this call.
        initialize();
        // The layout editor has no camera, so the lookup, touch wiring and preview setup are
        // skipped there.
        if (!isInEditMode()) {
            // Set gestures for the frame view
            mFrameView = (ViewGroup)findViewById(R.id.nordeno_frame_view);
            mFrameView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    listener.onCameraTouch(v,event);
                    // Only a touch-down while canFocus is set starts focusing; clearing the flag
                    // at once makes further taps do nothing until cancelFocus sets it again.
                    if (event.getAction() == MotionEvent.ACTION_DOWN && canFocus) {
                        canFocus = false;
                        if (focusOnTouch(event)) {
                            // Each new tap starts a fresh pulse sequence at step zero in the
                            // shrink-first direction.
                            animationSteps = 0;
                            reverse = false;
                            animateAutoFocus(event.getRawX(), event.getRawY());
                        }
                    }
                    // Every event reaches the detector, so double taps are recognised even while
                    // focusing.
                    return gestureDetector.onTouchEvent(event);
                }
            });



            // -1 means no lens was saved; otherwise 1 selects the front lens and any other value
            // the rear one.
            int id = PreferencesHelper.getPreviousCamera();
            if (id != -1){
                mFrontCamera = (id == 1);
            }else{
                // Get default camera
                mFrontCamera = CameraUtils.hasFrontCamera();
            }
            // The preview is added to mFrameView, so it can only be created after the lookup
            // above.
            setupPreview();
            initialized();
        }
    }

    /**
     * Gate for tap-to-focus, cleared on touch-down and set again only by cancelFocus.
     */
    private boolean canFocus = true;

    /**
     * Returns false only when no auto focus mode is found; with no camera, or with a destroyed
     * preview, it still returns true, so the indicator animates anyway.
     */
    private boolean focusOnTouch(MotionEvent event) {
        if (mCameraPreview.getCamera() != null && !mCameraPreview.isDestroyed()) {
            Camera.Parameters parameters = mCameraPreview.getCamera().getParameters();
            // Asks for auto focus; a null result means the camera offers no usable mode, and
            // nothing is changed.
            String mode = CameraHelper.getFocusMode(parameters, Camera.Parameters.FOCUS_MODE_AUTO);

            if (mode == null) {
                return false;
            }

            // Focus areas are set only when the camera supports them; otherwise autoFocus still
            // runs with the camera's current areas.
            if (parameters.getMaxNumFocusAreas() > 0) {
                mCameraPreview.getCamera().cancelAutoFocus();
                Rect focusRect = calculateTapArea(event.getX(), event.getY(), 1.5f);
                Rect meteringRect = calculateTapArea(event.getX(), event.getY(), 1.5f);

                parameters.setFocusMode(mode);
                List<Camera.Area> camAreas = new ArrayList<>();
                // Weight 800 within the Camera.Area range of 1 to 1000.
                camAreas.add(new Camera.Area(focusRect, 800));
                parameters.setFocusAreas(camAreas);

                if (parameters.getMaxNumMeteringAreas() > 0) {
                    List<Camera.Area> meteringAreas = new ArrayList<>();
                    meteringAreas.add(new Camera.Area(meteringRect, 800));
                    parameters.setMeteringAreas(camAreas);
                }
                mCameraPreview.getCamera().setParameters(parameters);
            }
            // Exceptions are swallowed; the callback then never fires, and the fourth animation
            // step calls cancelFocus instead.
            try {
                mCameraPreview.getCamera().autoFocus(mAutoFocusCallback);
            } catch (Exception e) {

            }
        }
        return true;
    }

    /**
     * Fires once focusing ends, whatever the outcome, and stops the indicator and re-enables taps.
     */
    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            cancelFocus();
        }
    };

    /**
     * Chooses off when on is false, auto when both flags are set, and otherwise torch with on as
     * the fallback; a null mode leaves the parameters untouched, so an unsupported auto mode keeps
     * the current flash.
     */
    public void setFlash(boolean on, boolean auto) {
        if (mCameraPreview.getCamera() != null) {
            if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                Camera.Parameters parameters = mCameraPreview.getCamera().getParameters();

                String mode = CameraHelper.getFlashMode(parameters, Camera.Parameters.FLASH_MODE_OFF);
                if (on) {
                    if (auto) {
                        mode = CameraHelper.getFlashMode(parameters, Camera.Parameters.FLASH_MODE_AUTO);
                    } else {
                        mode = CameraHelper.getFlashMode(parameters, Camera.Parameters.FLASH_MODE_TORCH);
                        if (mode == null) {//device does not have specific flash mode
                            mode = CameraHelper.getFlashMode(parameters, Camera.Parameters.FLASH_MODE_ON);
                        }
                    }
                }
                if (mode != null) {
                    parameters.setFlashMode(mode);
                    mCameraPreview.getCamera().setParameters(parameters);
                }
            }
        }
    }

    /**
     * Builds a square centred on the tap, kept inside the screen, then maps it into the camera's
     * -1000..1000 area space by inverting rotate, scale and translate. On a 1080x1920 screen with
     * rotation 0 and a 216-pixel square centred at (540,960), the rect 432..648 by 852..1068
     * becomes about -200..200 by -113..113.
     */
    private Rect calculateTapArea(float x, float y, float coefficient) {
        int areaSize = Float.valueOf(FOCUS_AREA_SIZE * coefficient).intValue();

        // Clamping keeps the square on screen; a tap at x=10 gives left 0 instead of a negative
        // value.
        int left = clamp((int) x - areaSize / 2, 0, ResourcesHelper.getScreenSize().x - areaSize);
        int top = clamp((int) y - areaSize / 2, 0, ResourcesHelper.getScreenSize().y - areaSize);

        RectF rect = new RectF(left, top, left + areaSize, top + areaSize);

        Matrix inverseM = new Matrix();
        Matrix rotateM = new Matrix();

        // The forward matrix rotates area space, scales 2000 units to the screen size and moves
        // the origin to the screen centre, so its inverse takes screen pixels back to area
        // coordinates.
        rotateM.postRotate(CameraHelper.getRotationDegrees(PreferencesHelper.getCameraId()));
        rotateM.postScale(ResourcesHelper.getScreenSize().x / 2000f, ResourcesHelper.getScreenSize().y / 2000f);
        rotateM.postTranslate(ResourcesHelper.getScreenSize().x / 2f, ResourcesHelper.getScreenSize().y / 2f);
        rotateM.invert(inverseM);
        inverseM.mapRect(rect);
        return new Rect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
    }



    /**
     * max is checked first, so when min exceeds max the result is max.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    /**
     * Cancelling focusAnimation triggers onAnimationCancel, which removes the current indicator
     * without starting another pass.
     */
    private void cancelFocus() {
        if (mCameraPreview.getCamera() != null) {
            mCameraPreview.getCamera().cancelAutoFocus();
            mCameraPreview.resetFocus(false);
        }
        canFocus = true;

        if (focusAnimation != null) {
            focusAnimation.cancel();
        }
    }

    /**
     * Does nothing while the preview is destroyed; otherwise it stops focusing, toggles and saves
     * the lens, rebuilds the texture, and opens the other camera with the flip flag set.
     */
    public void flipCamera() {
        // Check if recreating textures
        if(!mCameraPreview.isDestroyed()) {
            cancelFocus();
            mFrontCamera = !mFrontCamera;
            PreferencesHelper.setPreviousCamera(mFrontCamera?1:0);
            mCameraPreview.releaseTexture();
            mCameraPreview.recreateTexture();
            if (mFrontCamera) {
                showFrontCamera(true);
            } else {
                showRearCamera(true);
            }
        }
    }

    /**
     * Uses the GL preview when SDKApplication.supportsNewCamera is true and CameraPreview
     * otherwise; the preview fills the frame and stays hidden until showCamera(Camera) runs.
     */
    private void setupPreview() {
        // Create preview depending on the user SDK
        if (SDKApplication.supportsNewCamera()) {
            mCameraPreview = new GLCameraPreview (this,getContext());
        }else {
            mCameraPreview = new CameraPreview(this,getContext());
        }
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mCameraPreview.setLayoutParams(p);
        mFrameView.addView(mCameraPreview.getView());
        mCameraPreview.setVisibility(GONE);
    }

    /**
     * Does nothing while a camera is already open, because isCameraShowing only checks for a
     * non-null camera.
     */
    protected void showCamera() {
        if 	(!isCameraShowing()) {

            PreferencesHelper.setPreviousCamera(mFrontCamera?1:0);
            if (mFrontCamera) {
                showFrontCamera(false);
            } else {
                showRearCamera(false);
            }
        }
    }

    /**
     * The current camera is released first, before another one is opened.
     */
    protected void showFrontCamera(boolean flipCamera) {
        mCameraPreview.setFlipCamera(flipCamera);
        if (mCameraPreview.getCamera() != null) {
            releaseCamera();
        }
        Camera camera = CameraUtils.getFrontCamera();
        if (camera == null) {
            // With the default cameraError this throws, so a null camera only reaches showCamera
            // when a subclass overrides cameraError, and then the preview becomes visible with no
            // camera set.
            cameraError();
        }
        showCamera(camera);
        mFrontCamera = true;
    }


    protected void showRearCamera(boolean flipCamera) {
        mCameraPreview.setFlipCamera(flipCamera);
        if (mCameraPreview.getCamera() != null) {
            releaseCamera();
        }
        Camera camera = CameraUtils.getRearCamera();
        if (camera == null) {
            cameraError();
        }
        showCamera(camera);
        mFrontCamera = false;
    }


    /**
     * Default handling for a lens that cannot be opened; subclasses override it to recover.
     */
    protected void cameraError() {
        throw new UnsupportedOperationException();
    }


    protected void showCamera(Camera camera) {
        mCameraPreview.setVisibility(VISIBLE);
        if (camera != null) {
            mCameraPreview.setCamera(camera);
        }
    }

    /**
     * The preview's destroyed state also blocks flipCamera and focusOnTouch.
     */
    protected void hideCamera() {
        mCameraPreview.onDestroy();
        mCameraPreview.setVisibility(GONE);
    }


    private void releaseCamera() {
        mCameraPreview.releaseCamera();
    }

    /**
     * These two dereference getCamera without a check, so they need an open camera.
     */
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        mCameraPreview.getCamera().setPreviewCallback(callback);
    }

    protected void removePreviewCallback() {
        mCameraPreview.getCamera().setPreviewCallback(null);
    }

    public boolean isCameraShowing() {
        return (mCameraPreview.getCamera() != null);
    }


    /**
     * True only for the non-GL preview showing the front lens.
     */
    protected boolean needsFlip() {
        return !SDKApplication.supportsNewCamera() && mFrontCamera;
    }

    /**
     * For example, a display rotation of 270 plus a virtual orientation of 180 gives 450 % 360 =
     * 90; the GL path always reports 0.
     */
    public int getCameraRotation() {
        if(!SDKApplication.supportsNewCamera()) {
            return (mCameraPreview.getDisplayRotation() + mVirtualOrientation) % 360;
        }else{
            return 0;
        }

    }

    public int getVirtualOrientation() {
        return mVirtualOrientation;
    }

    public void setVirtualOrientation(int virtualOrientation) {
        this.mVirtualOrientation = virtualOrientation;
    }


    /**
     * Each pass adds a new 100-pixel indicator, plays shrink then grow (1→0.8→2), or the reverse
     * when reverse is set, and removes it at the end. A pass recurses with the direction flipped
     * while canFocus is still false, and the pre-increment allows at most three passes.
     */
    private void animateAutoFocus(final float x, final float y) {
        animationSteps++;
        if (animationSteps == 4) {
            cancelFocus();
            return;
        }

        final View focus = new View(getContext());
        focus.setBackgroundResource(R.drawable.nordeno_auto_focus);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(100, 100);
        focus.setLayoutParams(params);

        // Moving by half of the 100-pixel size centres the indicator on the point, and the pivot
        // makes it scale around that centre.
        focus.setX(x - 50);
        focus.setY(y - 50);
        focus.setPivotX(50);
        focus.setPivotY(50);
        mFrameView.addView(focus);

        float start = 1f;
        float end = 0.8f;
        if (reverse) {
            start = 0.8f;
            end = 1f;
        }

        ObjectAnimator scaleXdown = ObjectAnimator.ofFloat(focus, "scaleX", start, end);
        ObjectAnimator scaleYdown = ObjectAnimator.ofFloat(focus, "scaleY", start, end);
        AnimatorSet downSet = new AnimatorSet();
        downSet.setInterpolator(new AccelerateInterpolator());
        // Each half lasts the system short animation time.
        downSet.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        downSet.playTogether(scaleXdown, scaleYdown);

        start = 0.8f;
        end = 2f;
        if (reverse) {
            start = 2f;
            end = 0.8f;
        }

        ObjectAnimator scaleXup = ObjectAnimator.ofFloat(focus, "scaleX", start, end);
        ObjectAnimator scaleYup = ObjectAnimator.ofFloat(focus, "scaleY", start, end);


        AnimatorSet upSet = new AnimatorSet();
        upSet.setInterpolator(new DecelerateInterpolator());
        upSet.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        upSet.playTogether(scaleXup, scaleYup);


        focusAnimation = new AnimatorSet();
        if (reverse) {
            focusAnimation.playSequentially(upSet, downSet);
        } else {
            focusAnimation.playSequentially(downSet, upSet);
        }

        focusAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mFrameView.removeView(focus);
                animator.removeAllListeners();
                // canFocus set again means focusing is over, so the chain of passes stops here.
                if (!canFocus) {
                    reverse = !reverse;
                    animateAutoFocus(x, y);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // Removing the listeners keeps a cancelled pass from starting another one; as
                // onAnimationEnd then never comes, the indicator is removed here.
                mFrameView.removeView(focus);
                animator.removeAllListeners();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        focusAnimation.start();
    }

    /**
     * onDown must return true, or the detector stops tracking the gesture and double taps are
     * never seen.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e){
            // Outside video capture, a double tap stops focusing and leaves the flip to the
            // listener; the view itself does not flip here.
            if(!capturingVideo){
                cancelFocus();
                listener.onFlipCamera();
                return true;
            }
            else{
                return false;
            }
        }

    }

    /**
     * Must inflate a layout containing nordeno_frame_view; init runs it before anything else is
     * set up.
     */
    public abstract void initialize();

    /**
     * Called once the preview is set up, and only outside edit mode.
     */
    public abstract void initialized();

    /**
     * Empty defaults for preview callbacks this class does not use.
     */
    @Override
    public void onBitmapReady(Bitmap bitmap, int id) {

    }

    @Override
    public void onDrawFrame(float fps) {

    }

    public boolean isFrontCamera() {
        return mFrontCamera;
    }
}
