/*
 * Shows one FrameItem on a canvas, either as text in an AutoResizeTextView or as a remote image.
 * It keeps the item's size, centre, angle, alpha, colour and text size in step with what is on
 * screen. setData fills the view: text items are laid out at once, while image items stay GONE
 * until onRemoteImageLoaded gives their pixel size. Touches on the scale handle rotate and resize
 * the view about its centre and report start and end to CanvasItemActions. Moving the whole view
 * goes through startDrag and then setNewPosition.
 */
package com.nordeno.android.sdk.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.helpers.AnimationsHelper;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.imageloader.RemoteImageView;
import com.nordeno.android.sdk.models.FrameItem;
import com.nordeno.android.sdk.models.PackIconImage;

@SuppressLint("ClickableViewAccessibility")
public class CanvasItemView extends FrameLayout implements View.OnTouchListener, RemoteImageView.OnRemoteImageLoaded {

    public interface CanvasItemActions {
        void onScaleEnd(CanvasItemView itemView);
        void onScaleStart(CanvasItemView itemView);
    }

    /**
     * Must be set through setCanvasItemActions before the scale handle is touched, since onTouch
     * calls it without a check.
     */
    private CanvasItemActions listener;

    protected RemoteImageView image;
    protected AutoResizeTextView text;

    protected FrameItem item;
    /**
     * After setData or an image load, size and newSize point at the item's own PointF, so writes
     * through newSize change the item's stored size too.
     */
    protected PointF size;
    protected PointF originalSize;
    protected PointF newSize;

    /**
     * Touch-down raw coordinates, with topParent subtracted from Y, in the same space as center.
     */
    protected float downX, downY;
    protected float initialX, initialY;
    protected float newWidth, newHeight;
    protected float ratio;
    protected float angle;
    protected float startAngle;
    protected float startDistance;
    protected float newDistance;
    protected PointF center;

    /**
     * Subtracted from every raw touch Y so that it can be compared with the getX/getY-based
     * centre.
     */
    protected int topParent;

    private View scale;
    private View background;

    /**
     * Offset given to startDrag and subtracted in setNewPosition, so the view does not jump to the
     * finger.
     */
    private float dragX;
    private float dragY;
    /**
     * Twice the large spacing. setLayout adds it on each side, setText adds it once, and setData
     * adds it to a stored text size.
     */
    private int padding = ResourcesHelper.getDimensionPixelSize(R.dimen.nordeno_large_spacing) * 2;

    private float radius;

    /**
     * Read once, when the class loads. setPosition and new items use them to map centres to X/Y.
     */
    private static final int HALF_HEIGHT = ResourcesHelper.getScreenSize().y / 2;
    private static final int HALF_WIDTH = ResourcesHelper.getScreenSize().x / 2;

    //Constructor
    public CanvasItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public CanvasItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CanvasItemView(Context context) {
        this(context, null);
    }

    protected int getLayoutId() {
        return R.layout.nordeno_view_sdk_canvas_item;
    }

    /**
     * Only the scale handle gets this touch listener, so rotation and resizing start from it
     * alone.
     */
    protected void initialize() {

        inflate(getContext(), getLayoutId(), this);

        image = (RemoteImageView) findViewById(R.id.nordeno_icon);
        image.setPlaceHolderResource(0);
        image.setDrawingCacheEnabled(true);
        image.setEnableTransition(false);

        text = (AutoResizeTextView) findViewById(R.id.nordeno_text);

        scale = findViewById(R.id.nordeno_scale);
        scale.setOnTouchListener(this);

        background = findViewById(R.id.nordeno_background);

    }

    public void setData(FrameItem item, final int topParent) {

        this.item = item;
        this.topParent = topParent;

        if (item.isFont()) {

            this.text.setItem(item);

            this.text.setVisibility(View.VISIBLE);
            this.image.setVisibility(View.GONE);

            this.text.setTypeface(item.getPackIconImage().getTypeface());
            this.text.setAlpha(item.getAlpha());

            // A text size of -1 means none was stored, so the default dimension is used.
            if (item.getTextSize() == -1) {
                item.setTextSize(getResources().getDimension(R.dimen.nordeno_default_text_item_size));
            }

            this.text.setAutoResizeEnabled(false);
            this.text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, item.getTextSize());
            this.text.setGravity(item.getTextAlign());

            // A stored size is enlarged by padding in both axes; a missing one becomes 100 by 115.
            if (item.getSize() == null) {
                item.setSize(new PointF(100, 100 + 15));
            } else {
                item.getSize().x = item.getSize().x + padding;
                item.getSize().y = item.getSize().y + padding;
            }
            this.size = item.getSize();
            this.newSize = size;

            if (item.getCenter() == null) {
                item.setCenter(new PointF(HALF_WIDTH, HALF_HEIGHT));
            }

            if (item.getAngle() != 0.0f) {
                setRotation(item.getAngle());
            }

            // Layout comes before position. setText then measures the text and replaces the size
            // again.
            setLayout();
            setPosition();

            setText(item.getText());

        } else {

            // Uses the snap item's image when there is one. The view stays GONE until the load
            // callback, and the load requests a square as wide as the screen.
            String url = item.getPackIconImage().getFilename();

            if (item.getPackIconImage().getSnapItem() != null) {
                // Use its mobile image if available
                url = item.getPackIconImage().getSnapItem().getImage();
            }

            setVisibility(View.GONE);

            this.text.setVisibility(View.GONE);

            this.image.setCallback(this).loadImage(url, new PointF(ResourcesHelper.getScreenSize().x, ResourcesHelper.getScreenSize().x));

            this.image.setAlpha(item.getAlpha());
        }

        // A new item, with no colour stored (0), is white.
        this.setColorFilter(item.getColorFilter() == 0 ? Color.WHITE : item.getColorFilter());
    }

    public FrameItem getFrameItem() {
        return item;
    }

    public void startDrag(float x, float y) {
        dragX = x;
        dragY = y;
    }

    /**
     * Returns the point at radius and angle from the centre of the layout params. Example: radius
     * 10, 90 degrees and a 200x100 layout give about (100, 110).
     */
    private PointF pointRotation(float radius, float angleInDegrees, float x, float y) {
        float xCoord = (float) (radius * Math.cos(Math.toRadians(angleInDegrees)));
        float yCoord = (float) (radius * Math.sin(Math.toRadians(angleInDegrees)));

        int circleX = (getLayoutParams().width / 2);
        int circleY = (getLayoutParams().height / 2);

        xCoord = xCoord + circleX;
        yCoord = yCoord + circleY;

        return new PointF(xCoord, yCoord);
    }

    /**
     * The top-left is the finger minus the drag offset, and the stored centre adds half the size.
     * Example: offset (30,40), finger (500,600) and a 200x100 view give X 470, Y 560 and centre
     * (570,610).
     */
    public void setNewPosition(float x, float y) {
        float frameX = x - dragX;
        float frameY = y - dragY;

        setX(frameX);
        setY(frameY);

        frameX = frameX + getWidth() / 2;
        frameY = frameY + getHeight() / 2;

        item.setCenter(new PointF(frameX, frameY));
    }

    private void setPosition() {
        // Turns the stored centre into an X/Y offset by subtracting half the screen size.
        float x = item.getCenter().x - HALF_WIDTH;
        float y = item.getCenter().y - HALF_HEIGHT;
        setX(x);
        setY(y);
    }

    public PointF getSize() {
        return newSize;
    }

    /**
     * atan2(cross, dot) gives the signed angle between the touch-down vector and the current
     * vector around the centre. It is negated and added to the starting angle, and brought back
     * within -180 to 180, so 200 becomes -160. Results within 2 degrees of 0, 90, -90 or 180 snap
     * to that value, so 89.5 becomes 90 and -179 becomes 180.
     */
    protected double getAngle(float x, float y) {
        double firstA = downX - center.x;
        double firstB = downY - center.y;

        double secondA = x - center.x;
        double secondB = y - center.y;

        double firstAngle = Math.atan2(((firstA * secondB) - (firstB * secondA)), ((firstA * secondA) + (firstB * secondB)));
        double angle = startAngle + Math.toDegrees(firstAngle) * -1;
        if (angle > 180) {
            angle -= 360;
        } else if (angle < -180) {
            angle += 360;
        }

        if (angle < 2 && angle > -2) {
            angle = 0;
        } else if (angle < 92 && angle > 88) {
            angle = 90;
        } else if (angle > 178 || angle < -178) {
            angle = 180;
        } else if (angle > -92 && angle < -88) {
            angle = -90;
        }
        return angle;
    }

    /**
     * Consumes every event. The scale is the finger's current distance from the centre divided by
     * its distance at touch-down. Example: 100 at down and 150 now give 1.5, so a 200x115 original
     * becomes 300x172.5. The rotation comes from getAngle.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            downX = event.getRawX();
            downY = event.getRawY() - topParent;
            initialX = getX();
            initialY = getY();
            // A copy, so scaling during the move always starts from the size at touch-down.
            originalSize = new PointF(newSize.x, newSize.y);
            startAngle = item.getAngle();

            center = new PointF(initialX + (newSize.x / 2), initialY + (newSize.y / 2));

            startDistance = (float) Math.sqrt(Math.pow(downX - center.x, 2) + Math.pow(downY - center.y, 2));

            // Text may resize to fit the new bounds only while the gesture lasts; ACTION_UP turns
            // this off again.
            text.setAutoResizeEnabled(true);
            listener.onScaleStart(this);

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float moveX = event.getRawX();
            float moveY = event.getRawY() - topParent;

            newDistance = (float) Math.sqrt(Math.pow(moveX - center.x, 2) + Math.pow(moveY - center.y, 2));

            ratio = newDistance / startDistance;

            newWidth = originalSize.x * ratio;
            newHeight = originalSize.y * ratio;

            newSize = new PointF(newWidth, newHeight);

            // A new PointF is stored, so newSize no longer shares the object read by setData.
            item.setSize(newSize);

            angle = (float) getAngle(moveX, moveY);
            item.setAngle(angle);

            setRotation(angle);
            setLayout();

            if (item.isFont()) {

                item.setTextSize(text.getTextSize());
            }

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            text.setAutoResizeEnabled(false);
            listener.onScaleEnd(this);
        }
        return true;
    }

    /**
     * Content takes newSize and the outer view adds padding on each side; for example, 200x115
     * with padding 40 gives 280x195. Text items then fit their text and store the resulting size.
     */
    protected void setLayout() {
        image.getLayoutParams().width = (int) newSize.x;
        image.getLayoutParams().height = (int) newSize.y;

        text.getLayoutParams().width = (int) newSize.x;
        text.getLayoutParams().height = (int) newSize.y;

        getLayoutParams().width = (int) newSize.x + (padding * 2);
        getLayoutParams().height = (int) newSize.y + (padding * 2);

        ((LayoutParams)getLayoutParams()).gravity = Gravity.CENTER;

        requestLayout();

        if (item.isFont()) {

            text.adjustTextSize(text.getText().toString());

            item.setTextSize(text.getTextSize());

        }

        calculateRadius();
    }

    public void setOpacity(int value) {
        // Maps 0 to 100 onto alpha 0 to 1; for example, 50 gives 0.5, applied to both children and
        // the item.
        float opacity = value / 100.0f;
        image.setAlpha(opacity);
        text.setAlpha(opacity);

        item.setAlpha(opacity);
    }

    public void setColorFilter(int color) {

        // The colour is always stored but only shown on text or on overlay images; other images
        // keep their own colours.
        item.setColorFilter(color);

        if (item.isFont()) {
            text.setTextColor(color);
        } else if (item.isOverlay()) {
            image.setColorFilter(color);
        }
    }

    public int getColorFilter() {
        return item.getColorFilter();
    }

    public void setGhostMode(boolean active) {

        // Changes only the image's alpha and overrides the item's alpha until it is set again.
        if (active) {
            image.setAlpha(0.5f);
        } else {
            image.setAlpha(1.0f);
        }
    }

    /**
     * Swaps the typeface and stores the text size that results. Auto-resize is on only while the
     * size cache is enabled.
     */
    public void editFont(PackIconImage item) {

        this.item.setPackIconImage(item);
        this.text.setTypeface(item.getTypeface());

        this.text.setAutoResizeEnabled(true);
        this.text.enableSizeCache(true);
        this.text.setAutoResizeEnabled(false);

        this.item.setTextSize(this.text.getTextSize());
    }


    public CharSequence getText() {
        return text.getText();
    }

    /**
     * Measures the text within twice the current size, for example 400x230 limits for 200x115, and
     * takes the measured size. Text that measures no wider than its horizontal padding gets 100 by
     * 115.
     */
    public void setText(CharSequence text) {
        item.setText(text);
        this.text.setText(text);

        this.text.measure(MeasureSpec.makeMeasureSpec((int)(newSize.x * 2), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec((int)(newSize.y * 2), MeasureSpec.AT_MOST));

        newSize.x = this.text.getMeasuredWidth();
        newSize.y = this.text.getMeasuredHeight();

        if (this.text.getMeasuredWidth() == this.text.getPaddingLeft() + this.text.getPaddingRight()) {
            newSize.x = 100;
            newSize.y = 100 + 15;
        }

        LayoutParams params = new LayoutParams((int)newSize.x, (int)newSize.y);
        params.gravity = Gravity.CENTER;
        this.text.setLayoutParams(params);

        // The outer bounds here add padding only once, unlike setLayout, which adds it on each
        // side.
        item.setSize(newSize);

        params = new LayoutParams((int) newSize.x + padding, (int) newSize.y + padding);
        params.gravity = Gravity.CENTER;
        setLayoutParams(params);
    }

    public int getTextAlign() {
        return item.getTextAlign();
    }

    public void setTextAlign(int align) {
        item.setTextAlign(align);
        text.setGravity(align);
    }

    /**
     * Hides at once, while the overload below fades over the given duration; isShowingActions
     * checks only the background.
     */
    public void hideActions() {
        background.setVisibility(GONE);
        scale.setVisibility(GONE);
    }

    public void hideActions(int duration) {
        AnimationsHelper.toggleAlphaView(background, 1, 0, duration);
        AnimationsHelper.toggleAlphaView(scale, 1, 0,duration);
    }

    public void showActions(int duration) {
        AnimationsHelper.toggleAlphaView(background, 0, 1, duration);
        AnimationsHelper.toggleAlphaView(scale, 0, 1, duration);
    }

    public boolean isShowingActions() {
        return background.getVisibility() == VISIBLE;
    }

    public void setCanvasItemActions(CanvasItemActions action) {
        listener = action;
    }

    @Override
    public void onRemoteImageFailed(String url) {
    }

    @Override
    public void onRemoteImageLoaded(String url, int width, int height) {

        setVisibility(View.VISIBLE);

        // The image's pixel size is used only when the item has no stored size.
        if (item.getSize() == null) {
            item.setSize(new PointF(width, height));
        }

        this.size = item.getSize();
        this.newSize = size;

        if (item.getCenter() == null) {
            item.setCenter(new PointF(HALF_WIDTH, HALF_HEIGHT));
        }

        if (item.getAngle() != 0.0f) {
            setRotation(item.getAngle());
        }

        // Animated items copy the loaded image's duration into their PackIconImage.
        if (item.isAnimated()) {
            item.getPackIconImage().setDuration(image.getDuration());
        }

        setLayout();
        setPosition();
    }

    private void calculateRadius() {
        // Half the diagonal of the outer bounds; for example, 280x195 gives about 170.6.
        radius = (float) Math.sqrt(Math.pow(getLayoutParams().width, 2) + Math.pow(getLayoutParams().height, 2)) / 2;
    }

}
