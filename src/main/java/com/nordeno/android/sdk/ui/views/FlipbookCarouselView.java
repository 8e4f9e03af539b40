package com.nordeno.android.sdk.ui.views;

import android.animation.LayoutTransition;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.models.Frame;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to manage the list of created frames
 */
public class FlipbookCarouselView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
    /**
     * FRAME string used as local state to identify a dragged frame
     */
    public static final String FRAME = "frame";
    /**
     * SELECTED_INDEX string to indicate which frame is selected
     */
    private static final String SELECTED_INDEX = "selectedIndex";
    /**
     * PREVIOUS_INDEX string to determinate the previous selected frame
     */
    private static final String PREVIOUS_INDEX = "previousIndex";
    /**
     * SUPER string used to store the parent state
     */
    private static final String SUPER = "superState";
    /**
     * FRAMES string used to store the list of frames
     */
    private static final String FRAMES = "frames";

    /**
     * frames list for flipbook
     */
    private ArrayList<Frame> frames = new ArrayList<>();
    /**
     * container with frames
     */
    private LinearLayout mPreviewFrames;
    /**
     * contains current preview view
     */
    private FramePreviewView mCurrentFramePreviewView;
    /**
     * index of frame selected
     */
    private int selectedFrameIndex;

    /**
     * position of the dragged frame before the drag started
     */
    private int mPreviousFramePosition;
    /**
     * and empty frame to move the other frames
     */
    private FramePreviewView mFakePreviewView;

    /**
     * frame being dragged
     */
    private FramePreviewView mDraggableFramePreviewView;

    /**
     * to get drag events of frames in carousel
     */
    private DragPreviewEventListener dragPreviewEventListener = new DragPreviewEventListener();

    /**
     * carousel frame listener
     */
    private FramesCarouselListener listener;

    /**
     * creates a carousel view frame
     *
     * @param context current context
     * @param attrs   attributes
     */
    public FlipbookCarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * creates a carousel view frame with attributes and style default
     *
     * @param context  current context
     * @param attrs    attributes
     * @param defStyle styles
     */
    public FlipbookCarouselView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * creates a default carousel view frame
     *
     * @param context current context
     */
    public FlipbookCarouselView(Context context) {
        this(context, null);
    }

    /**
     * Obtains a parcelable objects with the list and current frame selected
     * {@inheritDoc}
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        // Frames go in as a Serializable list, so every Frame in it must be serializable for the
        // state to be saved.
        final Bundle bundle = new Bundle();
        bundle.putParcelable(SUPER, super.onSaveInstanceState());
        bundle.putSerializable(FRAMES, frames);
        bundle.putInt(SELECTED_INDEX, selectedFrameIndex);
        bundle.putInt(PREVIOUS_INDEX, mPreviousFramePosition);
        return bundle;
    }

    /**
     * Obtains previous carousel view frame state with selected frame
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            // The parent state is unwrapped before the super call. LinearLayout rejects a Bundle
            // it did not create.
            state = bundle.getParcelable(SUPER);
            ArrayList<Frame> tempFrames = (ArrayList<Frame>) bundle.getSerializable(FRAMES);
            selectedFrameIndex = bundle.getInt(SELECTED_INDEX, 0);
            mPreviousFramePosition = bundle.getInt(PREVIOUS_INDEX, 0);
            if (tempFrames != null) {
                frames.clear();
                frames.addAll(tempFrames);
                updateFrames();
            }
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * inflates list of frames layout components
     */
    private void initialize() {
        inflate(getContext(), R.layout.nordeno_view_carousel, this);
        setOrientation(VERTICAL);
        mPreviewFrames = (LinearLayout) findViewById(R.id.nordeno_frames);
        mFakePreviewView = new FramePreviewView(getContext());
        mPreviewFrames.setOnDragListener(dragPreviewEventListener);
    }

    /**
     * updates a new frame background
     *
     * @param newFilename uri string
     */
    public void updateFrameBackground(String newFilename) {
        mCurrentFramePreviewView.getFrame().getAlbumImage().getImage()
                .setSource(newFilename);
        mCurrentFramePreviewView.getFrame().setBlurBitmap(null);
        updateFrames();
    }

    /**
     * adds a frame to end after last frame
     *
     * @param frame frame object
     */
    public void addFrame(Frame frame) {
        // Invalid frames are dropped before appending. Filtering a copy avoids modifying the list
        // while iterating over it.
        ArrayList<Frame> tempFrames = new ArrayList<>(frames);
        for (Frame f : frames) {
            if (!f.isValidFrame())
                tempFrames.remove(f);
        }
        frames.clear();
        frames.addAll(tempFrames);
        frames.add(frame);
        updateFrames();
    }

    /**
     * adds a frames to end after last frame
     *
     * @param framesToAdd frame object
     */
    public void addFrames(List<Frame> framesToAdd) {
        // Same cleanup as addFrame: invalid frames are removed from a copy first, then the new
        // frames are appended after the survivors.
        ArrayList<Frame> tempFrames = new ArrayList<>(frames);
        for (Frame f : frames) {
            if (!f.isValidFrame())
                tempFrames.remove(f);
        }
        frames.clear();
        frames.addAll(tempFrames);
        frames.addAll(framesToAdd);
        updateFrames();
    }

    /**
     * obtains frames list
     *
     * @return frames
     */
    public ArrayList<Frame> getFrames() {
        // Returns the live list, so outside changes only show after updateFrames.
        return frames;
    }

    /**
     * sets frames list in carousel
     *
     * @param frames frames to show
     */
    public void setFrames(ArrayList<Frame> frames) {
        // Keeps the caller's list itself. Later drags, removals and duplicates change that list in
        // place.
        this.frames = frames;
        updateFrames();
    }

    /**
     * gets current frame preview selected
     *
     * @return frame selected
     */
    public Frame getCurrentFrame() {
        return mCurrentFramePreviewView.getFrame();
    }

    /**
     * selects last frame in carousel frame
     */
    public void selectLastFrame() {
        // The container always ends with the empty placeholder view added by updateFrames, so the
        // last real frame sits at child count minus two. For example, 3 frames give 4 children and
        // select index 2.
        selectedFrameIndex = mPreviewFrames.getChildCount() - 2;
        setCurrentFrameView(mPreviewFrames.getChildAt(selectedFrameIndex));
    }

    /**
     * adds behavior to move a frame when is holden  {@inheritDoc}
     */
    @Override
    public boolean onLongClick(View v) {
        boolean result = true;
        if (v instanceof FramePreviewView) {
            // Animates the placeholder moving between slots while dragging. It is cleared again on
            // drop, or when a drag ends unhandled.
            mPreviewFrames.setLayoutTransition(new LayoutTransition());
            setCurrentFrameView(v);
            mDraggableFramePreviewView = (FramePreviewView) v;
            ClipData.Item item = new ClipData.Item("");
            Frame frame = mDraggableFramePreviewView.getFrame();
            // The dragged frame is taken out of the list for the whole drag. From here on,
            // positions computed in the drag listener count only the remaining frames, and the
            // frame is put back on drop or at its old index.
            mPreviousFramePosition = frames.indexOf(frame);
            frames.remove(frame);
            // Plain-text MIME type and FRAME local state are what DragPreviewEventListener checks
            // before handling any drag event.
            ClipData dragData = new ClipData("", new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
            DragShadowBuilder myShadow = new MyDragShadowBuilder(mDraggableFramePreviewView);
            // The shadow is measured and drawn from this view's size and drawing cache during
            // startDrag, so the view is detached only afterwards.
            mDraggableFramePreviewView.startDrag(dragData, myShadow, FRAME, 0);
            mPreviewFrames.removeView(mDraggableFramePreviewView);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * adds selection frame to frame preview clicked {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        if (v instanceof FramePreviewView) {
            if (listener != null) {
                listener.onPreviewClicked();
            }
            setCurrentFrameView(v);
        }
    }

    /**
     * adds a frame preview
     *
     * @param frame frame object
     * @return frame preview view
     */
    private FramePreviewView addFramePreview(Frame frame) {
        // Appends at the current end. During updateFrames this runs before the trailing
        // placeholder exists, so frame views keep the same indices as the list.
        return addFramePreview(mPreviewFrames.getChildCount(), frame);
    }

    /**
     * adds a frame in a position
     *
     * @param index position to add
     * @param frame frame object
     * @return frame preview view
     */
    private FramePreviewView addFramePreview(int index, Frame frame) {
        FramePreviewView frameView = new FramePreviewView(getContext());
        frameView.setData(frame);
        frameView.setOnClickListener(this);
        frameView.setOnLongClickListener(this);
        mPreviewFrames.addView(frameView, index);
        return frameView;
    }

    /**
     * updates frames layout cleaning previous list and adding again frames to carousel frame
     */
    public void updateFrames() {
        // Rebuilds every preview from the list. Views and frames share indices, with one extra
        // placeholder at the end.
        mPreviewFrames.removeAllViews();
        if (frames.size() == 0) {
            mPreviewFrames.removeAllViews();
            // An empty list leaves no placeholder and calls the listener without a null check, so
            // a listener must be set before the list can become empty.
            listener.onEmptyFrames();
        } else {
            for (Frame frame : frames) {
                FramePreviewView frameView = addFramePreview(frame);
                // Only valid frames get their preview overlay; other frames show just their
                // thumbnail.
                if (frame.isValidFrame())
                    frameView.updateOverlay(frame.getPreview());
            }
            // adds final step, frame empty
            FramePreviewView frameView = new FramePreviewView(getContext());
            frameView.getImage().setImageResource(R.drawable.nordeno_empty_frame);
            mPreviewFrames.addView(frameView);
            // Keeps the selection on a real frame and never on the placeholder. For example, with
            // 3 frames an index of 3 becomes 2.
            if (selectedFrameIndex >= frames.size()) {
                selectedFrameIndex = frames.size() - 1;
            }
            setCurrentFrameView(mPreviewFrames.getChildAt(selectedFrameIndex));
        }
    }

    /**
     * sets frame preview selected
     *
     * @param v view frame
     */
    private void setCurrentFrameView(View v) {
        if (v != null) {
            // The index comes from the view's place in the container. A view not found maps to 0.
            selectedFrameIndex = getFramePosition(v);
            // Reselecting the current view changes nothing and does not notify the listener.
            if (mCurrentFramePreviewView != v) {
                if (mCurrentFramePreviewView != null) {
                    mCurrentFramePreviewView.unselect();
                }
                mCurrentFramePreviewView = (FramePreviewView) v;
                mCurrentFramePreviewView.select();
                listener.onSetFrame();
            }
        }

    }

    /**
     * obtains a position of frame for this
     *
     * @param wantedView frame to find
     * @return position of frame in carousel
     */
    private int getFramePosition(View wantedView) {
        int size = mPreviewFrames.getChildCount();
        for (int i = 0; i < size; i++) {
            if (mPreviewFrames.getChildAt(i).equals(wantedView)) {
                return i;
            }
        }
        // A view that is not a child yields 0, the first frame, rather than a negative index.
        return 0;
    }

    /**
     * carousel views listener to identify trigger events
     */
    public interface FramesCarouselListener {
        void onEmptyFrames();
        void onMoveFrame();
        void onSetFrame();
        void onPreviewClicked();
    }

    /**
     * sets carousel frame listener
     *
     * @param listener observer
     */
    public void setFramesCarouselListener(FramesCarouselListener listener) {
        this.listener = listener;
    }

    /**
     * removes current frame
     */
    public void removeCurrent() {
        // The old index is kept so that after the rebuild the frame that moved into this slot is
        // selected, or the last frame if the removed one was last.
        selectedFrameIndex = getFramePosition(mCurrentFramePreviewView);
        frames.remove(mCurrentFramePreviewView.getFrame());
        updateFrames();
    }

    /**
     * duplicates frame added
     */
    public void duplicate() {
        // Inserts right after the current frame. View and list share indices, so the same index is
        // used for both.
        int index = frames.indexOf(mCurrentFramePreviewView.getFrame()) + 1;
        Frame duplicatedFrame = mCurrentFramePreviewView.getFrame().newFrame();
        frames.add(index, duplicatedFrame);
        selectedFrameIndex = index;
        FramePreviewView frameView = addFramePreview(index, duplicatedFrame);
        // The preview is cleared after the view is built, and no overlay is set on the new view
        // here.
        duplicatedFrame.setPreview(null);
        setCurrentFrameView(frameView);
    }

    /**
     * custom shadow drawer when long click is activated
     */
    private static class MyDragShadowBuilder extends DragShadowBuilder {
        /**
         * shadow to show
         */
        private static Drawable shadow;
        /**
         * x coordinate of shadow
         */
        private float x;
        /**
         * y coordinate of shadow
         */
        private float y;

        /**
         * {@inheritDoc}
         */
        public MyDragShadowBuilder(View v, float x, float y) {
            super(v);
            this.x = x;
            this.y = y;
            // The field is static, so each new builder replaces the shadow shared by all
            // instances. The drawing cache is enabled in FramePreviewView.
            shadow = new BitmapDrawable(ResourcesHelper.getResources(), v.getDrawingCache());
        }

        /**
         * creates custom shadow with default position
         *
         * @param v view with drawing cache
         */
        public MyDragShadowBuilder(View v) {
            this(v, -1, -1);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {
            int width, height;

            width = getView().getWidth();
            height = getView().getHeight();

            shadow.setBounds(0, 0, width, height);
            size.set(width, height);

            // -1 means no touch point was given, so the shadow is held at its centre. For example,
            // a 100×100 view gives a touch point of 50,50.
            if (x == -1) {
                x = width / 2;
                y = height / 2;
            }
            touch.set((int) x, (int) y);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onDrawShadow(Canvas canvas) {
            shadow.draw(canvas);
        }
    }

    /**
     * listening events for preview frames view when is selected or updated
     */
    private class DragPreviewEventListener implements OnDragListener {
        /**
         * empty position to discover where a frame is free
         */
        private int fakePosition;

        /**
         * identifies if position of frame di changed or not {@inheritDoc}
         */
        @Override
        public boolean onDrag(View v, DragEvent event) {
            boolean result = true;
            // Only drags started by onLongClick carry FRAME as local state; any other drag returns
            // false.
            if (event.getLocalState() != null && event.getLocalState().equals(FRAME)) {
                final int action = event.getAction();

                LinearLayout layout = (LinearLayout) v;

                final int size = ResourcesHelper.getDimensionPixelSize(R.dimen.nordeno_frame_preview);

                switch (action) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        // here triggers something when swipe is on
                        if (!event.getClipDescription().hasMimeType(
                                ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                            // Returning false here stops further events for this drag.
                            result = false;
                        }
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED: {
                        // swipe frame is over a frame in position
                        final int enteredPosition = (int) Math.floor(event.getX() / size);
                        if (fakePosition != enteredPosition && enteredPosition <= frames.size()) {
                            dropPreview(layout, enteredPosition);
                        }
                        break;
                    }
                    case DragEvent.ACTION_DRAG_EXITED:
                        // swiped frame is in middle of other frames
                        fakePosition = -1;
                        layout.removeView(mFakePreviewView);
                        break;
                    case DragEvent.ACTION_DROP:
                        if (layout == null || mDraggableFramePreviewView == null) {
                            result = false;
                        } else {
                            if (listener != null) {
                                listener.onMoveFrame();
                            }
                            // A slot past the end is pulled back by one. For example, with 3
                            // remaining frames, slot 4 becomes 3.
                            int newPosition = (int) Math.floor(event.getX() / size);
                            if (newPosition > frames.size()) {
                                newPosition--;
                            }
                            // The placeholder is removed first, so the index counts only real
                            // children.
                            layout.removeView(mFakePreviewView);
                            layout.addView(mDraggableFramePreviewView, newPosition);
                            frames.add(newPosition, mDraggableFramePreviewView.getFrame());
                            mPreviewFrames.setLayoutTransition(null);
                        }
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        if (layout == null || mDraggableFramePreviewView == null) {
                            result = false;
                        } else {
                            // A drop that was not accepted puts the frame and its view back where
                            // the drag began.
                            if (!event.getResult()) {
                                layout.addView(mDraggableFramePreviewView, mPreviousFramePosition);
                                frames.add(mPreviousFramePosition,
                                        mDraggableFramePreviewView.getFrame());
                                mPreviewFrames.setLayoutTransition(null);
                            }
                        }
                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        final int newPosition = (int) Math.floor(event.getX() / size);
                        if (fakePosition != newPosition && newPosition <= frames.size()) {
                            dropPreview(layout, newPosition);
                        }

                        break;
                    default:
                        result = false;
                }
            } else {
                result = false;
            }
            return result;
        }

        /**
         * drops preview frame in a position
         *
         * @param layout      list container
         * @param newPosition position to add
         */
        private void dropPreview(LinearLayout layout, int newPosition) {
            // The placeholder is moved and not duplicated, so at most one placeholder is in the
            // container.
            layout.removeView(mFakePreviewView);
            fakePosition = newPosition;
            layout.addView(mFakePreviewView, fakePosition);
        }
    }
}
