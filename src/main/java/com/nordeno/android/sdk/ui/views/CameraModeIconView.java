package com.nordeno.android.sdk.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nordeno.android.sdk.R;

/**
 * View that's the icon for a camera mode. Handles touch events (taking videos)
 */
public class CameraModeIconView extends FrameLayout{
    /**
     * Modes for this View
     */
    public enum Mode{
        PICTURE,
        GIF,
        VIDEO
    }

    /**
     * May be null; every callback is guarded.
     */
    private ModeIconListener listener;

    private Mode mode;

    private ImageView icon;

    private int position;

    public interface ModeIconListener{
        /**
         * Called when this mode icon is clicked
         *
         * @param newMode        the mode that this particular icon set
         * @param selectedOption the position of the clicked icon
         */
        void onClick(Mode newMode, int selectedOption);

        /**
         * Called when the user presses down on a video icon
         */
        void onVideoDown();

        /**
         * Called when the user lifts their finger from a video icon
         */
        void onVideoUp();

        /**
         * Called when the touch gesture on a video icon is cancelled
         */
        void onVideoCancel();

        /**
         * Check if the user can shoot a picture at the time
         *
         * @param selectedOption the position of the icon that the user is trying to use
         * @return true if the video touch events should be reported
         */
        boolean canShootPicture(int selectedOption);
    }

    public CameraModeIconView(Context context) {
        super(context);
        initialize();
    }

    public CameraModeIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CameraModeIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Initialize the view
     */
    private void initialize() {
        inflate(getContext(), R.layout.nordeno_view_camera_mode_icon, this);
        icon = (ImageView) findViewById(R.id.nordeno_icon);
    }

    /**
     * Sets the icon
     *
     * @param image    the icon to be set
     * @param newMode  the mode that will be set when the icon is pressed
     * @param position the position of this icon in the view
     */
    public void setIcon(int image, Mode newMode, int position){
        this.mode = newMode;
        this.position = position;
        icon.setImageResource(image);
        // Each call replaces the touch listener, so a fresh gesture detector is built for the new
        // mode.
        icon.setOnTouchListener(new OnTouchListener() {

            private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    if (listener != null) {
                        // Mode and position are read from the fields at tap time, so the latest
                        // setIcon values are reported.
                        listener.onClick(mode, CameraModeIconView.this.position);
                    }
                    // Taps are reported for video icons too, so a quick tap on one fires onClick
                    // as well as the down and up calls.
                    return super.onSingleTapUp(event);
                }
            });

            /**
             * True from a reported down until its up or cancel is reported.
             */
            private boolean videoDown;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The detector sees every event before the video check, so taps are detected even
                // when video reporting is refused.
                gestureDetector.onTouchEvent(motionEvent);
                // canShootPicture is asked on every event until a down is reported; after that
                // the up or cancel is sent whatever it answers, so a started video is stopped.
                if (mode == Mode.VIDEO && listener != null && (videoDown || listener.canShootPicture(CameraModeIconView.this.position))) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            videoDown = true;
                            listener.onVideoDown();
                            break;
                        case MotionEvent.ACTION_UP:
                            videoDown = false;
                            listener.onVideoUp();
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            videoDown = false;
                            listener.onVideoCancel();
                            break;
                    }
                }
                // All events are consumed so the icon keeps receiving the gesture after
                // ACTION_DOWN; otherwise UP and CANCEL would never arrive.
                return true;
            }
        });
    }

    /**
     * Sets the listener
     *
     * @param listener the listener to be set
     */
    public void setModeIconListener(ModeIconListener listener) {
        this.listener = listener;
    }
}
