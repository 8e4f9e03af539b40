/*
 * Draws up to six straight lines over a screen-sized area and animates them between an off layout,
 * a 3x3 grid, a 4x4 grid and a golden-ratio grid. initializePositions works out every layout's
 * endpoints once, with width forced to the shorter screen side, and stores them in per-line
 * destination tables indexed by mode. show() builds one int animator per coordinate of the first
 * four lines, running from the current value to the current mode's target. Each animator writes
 * back into the line arrays that onDraw reads. The fifth and sixth lines are never animated;
 * startAnimation sets them directly. setMode only records the mode, so show() must follow for the
 * lines to move.
 */
package com.nordeno.android.sdk.ui.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.helpers.ResourcesHelper;

import java.util.ArrayList;

/**
 * A view to show camera grids
 */
public class CameraGridView extends FrameLayout{
    /**
     * Current endpoints of each line as {startX, startY, endX, endY}, read by drawLines and
     * overwritten by the animators or by startAnimation.
     */
    int[] firstLine = new int[4];
    int[] secondLine = new int[4];
    int[] thirdLine = new int[4];
    int[] fourthLine = new int[4];
    int[] fifthLine = new int[4];
    int[] sixthLine = new int[4];
    /**
     * Target endpoints per mode: the first index is the value passed to getAnimators (0 off, 1
     * 3x3, 2 4x4, 3 golden) and the second is the coordinate; the fifth and sixth tables are
     * filled only at index 2.
     */
    int[][] destinationFirstLine = new int[4][4];
    int[][] destinationSecondLine = new int[4][4];
    int[][] destinationThirdLine = new int[4][4];
    int[][] destinationFourthLine = new int[4][4];
    int[][] destinationFifthLine = new int[4][4];
    int[][] destinationSixthLine = new int[4][4];
    Paint mPaint;

    /**
     * Possible grid modes for this view
     */
    public enum GridModes{
        OFF,
        ON_3x3,
        ON_4x4,
        ON_GOLDEN
    }

    /**
     * Read only by startAnimation to pick targets; drawLines draws the same way for every mode.
     */
    private GridModes gridMode = GridModes.OFF;

    public CameraGridView(Context context) {
        super(context);
        initialize();
    }

    public CameraGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CameraGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Initialize view
     */
    private void initialize() {
        inflate(getContext(), R.layout.nordeno_view_camera_grid, this);
        setClickable(false);
        // FrameLayout, like other ViewGroups, skips onDraw by default, so this is needed for the
        // lines to appear.
        setWillNotDraw(false);
        createPaint();
        initializePositions();
    }

    /**
     * Creates the paint used to draw the lines
     */
    private void createPaint(){
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setFilterBitmap(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(ResourcesHelper.scale(0.5f));
        mPaint.setColor(getResources().getColor(R.color.nordeno_camera_grid));
    }



    @Override
    protected void onDraw(Canvas canvas) {
        // In the layout editor the superclass draws instead, so no line coordinates are used
        // there.
        if (isInEditMode()) {
            super.onDraw(canvas);
        } else {
            drawLines(canvas);
        }
    }

    /**
     * Sets the grid mode
     *
     * @param gridMode the mode to be set
     */
    public void setMode(GridModes gridMode){
        this.gridMode = gridMode;
    }

    /**
     * Starts the animation to move the lines to their respective endpoints
     */
    private void startAnimation() {
        // Width and height are swapped when needed so coordinates are always portrait; this must
        // match initializePositions or the animations head to targets computed for the other
        // orientation.
        int width = ResourcesHelper.getScreenSize().x;
        int height = ResourcesHelper.getScreenSize().y;
        if (width > height) {
            width = ResourcesHelper.getScreenSize().y;
            height = ResourcesHelper.getScreenSize().x;
        }

        ArrayList<Animator> animators = new ArrayList<>();

        // Each case passes the row of the destination tables that initializePositions filled for
        // that mode.
        switch (gridMode) {
            case OFF:
                animators = getAnimators(0);
                removeCenterLine();
                break;
            case ON_3x3:
                animators = getAnimators(1);
                removeCenterLine();
                break;
            case ON_4x4:
                animators = getAnimators(2);
                removeCenterLine();
                // The 4x4 centre lines jump straight to full length, e.g. with width 1080 and
                // height 1920 a vertical at x=540 from y=-1920 to 1920 and a horizontal at y=960
                // from x=-1080 to 1080.
                fifthLine[0] = width / 2;
                fifthLine[1] = -height;
                fifthLine[2] = width / 2;
                fifthLine[3] = height;
                sixthLine[0] = -width;
                sixthLine[1] = height / 2;
                sixthLine[2] = width;
                sixthLine[3] = height / 2;
                break;
            case ON_GOLDEN:
                animators = getAnimators(3);
                removeCenterLine();
                break;
        }
        AnimatorSet animatorSet = new AnimatorSet();
        // All sixteen animators share the system short animation time and decelerate together, so
        // the lines arrive at once.
        animatorSet.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(animators);
        animatorSet.start();
    }

    /**
     * Retrieves the animators
     *
     * @param index the index of the grid mode to animate to
     * @return list of animators
     */
    private ArrayList<Animator> getAnimators(int index) {
        // Sixteen animators, four per line, each starting from the coordinate's current value;
        // calling show() again mid-animation therefore continues from wherever the lines are.
        ArrayList<Animator> animators = new ArrayList<Animator>();
        for(int i = 0; i <= 3; i++){
            animators.add(createAnimator(firstLine[i], destinationFirstLine[index][i], i, 1));
        }
        for(int i = 0; i <= 3; i++){
            animators.add(createAnimator(secondLine[i], destinationSecondLine[index][i], i, 2));
        }
        for(int i = 0; i <= 3; i++){
            animators.add(createAnimator(thirdLine[i], destinationThirdLine[index][i], i, 3));
        }
        for(int i = 0; i <= 3; i++){
            animators.add(createAnimator(fourthLine[i], destinationFourthLine[index][i], i, 4));
        }
        return animators;
    }

    /**
     * Ensures there's no center line in the view
     */
    private void removeCenterLine() {
        // Collapses both extra lines to zero length at the origin, so only the four animated lines
        // remain visible outside 4x4.
        fifthLine[0] = 0;
        fifthLine[1] = 0;
        fifthLine[2] = 0;
        fifthLine[3] = 0;
        sixthLine[0] = 0;
        sixthLine[1] = 0;
        sixthLine[2] = 0;
        sixthLine[3] = 0;
    }

    /**
     * Creates an animator to animate the line from start to destination
     *
     * @param from        the original position
     * @param to          the destination position
     * @param index       the index of the position of the line
     * @param line        the line to animate
     * @return a line animator
     */
    private ValueAnimator createAnimator(int from, int to, final int index, final int line){
        // The listener writes each frame into the slot chosen by line (1 to 4) and index (0 to 3).
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (line == 1) {
                    firstLine[index] = (int) valueAnimator.getAnimatedValue();
                } else if (line == 2) {
                    secondLine[index] = (int) valueAnimator.getAnimatedValue();
                } else if (line == 3) {
                    thirdLine[index] = (int) valueAnimator.getAnimatedValue();
                } else if (line == 4) {
                    fourthLine[index] = (int) valueAnimator.getAnimatedValue();
                    // Only fourth-line updates request a redraw, so the first three lines appear
                    // to move only because they are animated in the same set.
                    invalidate();
                }
            }
        });
        return animator;
    }

    /**
     * Draws the lines depending on the type of grid
     *
     * @param canvas the canvas to be drawn on
     */
    private void drawLines(Canvas canvas) {
        // All four modes fall into one branch, so what is drawn depends only on the coordinate
        // arrays.
        switch (gridMode) {
            case ON_3x3:
            case ON_4x4:
            case ON_GOLDEN:
            case OFF:
                // The first line's start x acts as a visibility flag; it is 0 after
                // initializePositions, so nothing is drawn until show() moves it, for example to
                // -1 (off) or width/3 (3x3).
                if (firstLine[0] != 0) {
                    canvas.drawLine(firstLine[0], firstLine[1], firstLine[2], firstLine[3], mPaint);
                    canvas.drawLine(secondLine[0], secondLine[1], secondLine[2], secondLine[3], mPaint);
                    canvas.drawLine(thirdLine[0], thirdLine[1], thirdLine[2], thirdLine[3], mPaint);
                    canvas.drawLine(fourthLine[0], fourthLine[1], fourthLine[2], fourthLine[3], mPaint);
                    canvas.drawLine(fifthLine[0], fifthLine[1], fifthLine[2], fifthLine[3], mPaint);
                    canvas.drawLine(sixthLine[0], sixthLine[1], sixthLine[2], sixthLine[3], mPaint);
                } else {
                    // A transparent fill over the canvas leaves it unchanged.
                    canvas.drawColor(Color.TRANSPARENT);
                }
                break;
        }
    }


    /**
     * Animates the lines to the positions of the current grid mode
     */
    public void show() {
        // Uses the mode from the last setMode call, or OFF if none was made.
        startAnimation();
    }

    /**
     * Initializes the lines positions
     */
    private void initializePositions() {
        // Same shorter-side-as-width swap as startAnimation, so targets and runtime centre lines
        // share one coordinate frame.
        int width = ResourcesHelper.getScreenSize().x;
        int height = ResourcesHelper.getScreenSize().y;
        if (width > height) {
            width = ResourcesHelper.getScreenSize().y;
            height = ResourcesHelper.getScreenSize().x;
        }

        //off
        destinationFirstLine[0][0] = -1;
        // Off places each line one pixel beyond an edge (x=-1, x=width+1, y=-1, y=height+1) so the
        // lines slide out of view.
        destinationFirstLine[0][1] = -1;
        destinationFirstLine[0][2] = -1;
        destinationFirstLine[0][3] = height + 1;
        destinationSecondLine[0][0] = width + 1;
        destinationSecondLine[0][1] = -1;
        destinationSecondLine[0][2] = width + 1;
        destinationSecondLine[0][3] = height + 1;
        destinationThirdLine[0][0] = -1;
        destinationThirdLine[0][1] = -1;
        destinationThirdLine[0][2] = width + 1;
        destinationThirdLine[0][3] = -1;
        destinationFourthLine[0][0] = -1;
        destinationFourthLine[0][1] = height + 1;
        destinationFourthLine[0][2] = width + 1;
        destinationFourthLine[0][3] = height + 1;

        //3x3
        destinationFirstLine[1][0] = width / 3;
        // Thirds use integer division before multiplying; with width 1080 and height 1920 the
        // verticals are at 360 and 720 and the horizontals at 640 and 1280, while width 1000 gives
        // 333 and 666.
        destinationFirstLine[1][1] = 0;
        destinationFirstLine[1][2] = width / 3;
        destinationFirstLine[1][3] = height;
        destinationSecondLine[1][0] = width / 3 * 2;
        destinationSecondLine[1][1] = 0;
        destinationSecondLine[1][2] = width / 3 * 2;
        destinationSecondLine[1][3] = height;
        destinationThirdLine[1][0] = 0;
        destinationThirdLine[1][1] = height / 3;
        destinationThirdLine[1][2] = width;
        destinationThirdLine[1][3] = height / 3;
        destinationFourthLine[1][0] = 0;
        destinationFourthLine[1][1] = height / 3 * 2;
        destinationFourthLine[1][2] = width;
        destinationFourthLine[1][3] = height / 3 * 2;

        //4x4
        destinationFirstLine[2][0] = width / 4;
        // Quarter lines for the four animated lines; with width 1080 they sit at x=270 and x=810.
        destinationFirstLine[2][1] = 0;
        destinationFirstLine[2][2] = width / 4;
        destinationFirstLine[2][3] = height;
        destinationSecondLine[2][0] = width / 4 * 3;
        destinationSecondLine[2][1] = 0;
        destinationSecondLine[2][2] = width / 4 * 3;
        destinationSecondLine[2][3] = height;
        destinationThirdLine[2][0] = 0;
        destinationThirdLine[2][1] = height / 4;
        destinationThirdLine[2][2] = width;
        destinationThirdLine[2][3] = height / 4;
        destinationFourthLine[2][0] = 0;
        destinationFourthLine[2][1] = height / 4 * 3;
        destinationFourthLine[2][2] = width;
        destinationFourthLine[2][3] = height / 4 * 3;
        // Centre lines for 4x4 only, spanning the area exactly; startAnimation sets different,
        // longer centre lines instead of reading these.
        destinationFifthLine[2][0] = width / 2;
        destinationFifthLine[2][1] = 0;
        destinationFifthLine[2][2] = width / 2;
        destinationFifthLine[2][3] = height;
        destinationSixthLine[2][0] = 0;
        destinationSixthLine[2][1] = height / 2;
        destinationSixthLine[2][2] = width;
        destinationSixthLine[2][3] = height / 2;

        //golden ratio grid lines
        destinationSecondLine[3][0] = (int) (width / 1.618f);
        // The second line is computed first because the first mirrors it: with width 1080,
        // 1080/1.618 truncates to 667, so the first line is at 1080-667=413.
        destinationSecondLine[3][1] = 0;
        destinationSecondLine[3][2] = (int) (width / 1.618f);
        destinationSecondLine[3][3] = height;
        destinationFirstLine[3][0] = width - destinationSecondLine[3][0];
        destinationFirstLine[3][1] = 0;
        destinationFirstLine[3][2] = width - destinationSecondLine[3][2];
        destinationFirstLine[3][3] = height;
        destinationFourthLine[3][0] = 0;
        // Likewise with height 1920, 1920/1.618 truncates to 1186, and the third line mirrors it
        // at 1920-1186=734.
        destinationFourthLine[3][1] = (int) (height / 1.618f);
        destinationFourthLine[3][2] = width;
        destinationFourthLine[3][3] = (int) (height / 1.618f);
        destinationThirdLine[3][0] = 0;
        destinationThirdLine[3][1] = height - destinationFourthLine[3][1];
        destinationThirdLine[3][2] = width;
        destinationThirdLine[3][3] = height - destinationFourthLine[3][3];

        //starting points
        firstLine[0] = 0;
        // The four animated lines start on the edges (x=0, x=width, y=0, y=height), so the first
        // show() slides them inward; the centre lines start at their 4x4 positions until
        // startAnimation resets them.
        firstLine[1] = 0;
        firstLine[2] = 0;
        firstLine[3] = height;
        secondLine[0] = width;
        secondLine[1] = 0;
        secondLine[2] = width;
        secondLine[3] = height;
        thirdLine[0] = 0;
        thirdLine[1] = 0;
        thirdLine[2] = width;
        thirdLine[3] = 0;
        fourthLine[0] = 0;
        fourthLine[1] = height;
        fourthLine[2] = width;
        fourthLine[3] = height;
        fifthLine[0] = width / 2;
        fifthLine[1] = -height;
        fifthLine[2] = width / 2;
        fifthLine[3] = height;
        sixthLine[0] = -width;
        sixthLine[1] = height / 2;
        sixthLine[2] = width;
        sixthLine[3] = height / 2;


    }
}
