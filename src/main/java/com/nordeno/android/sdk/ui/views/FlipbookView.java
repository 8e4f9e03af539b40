/*
 * Drives a flipbook editor screen: a carousel of picture frames, a square preview of the current
 * frame over a blurred copy of it, and an overlay of draggable text items. Frames arrive through
 * setPaths or setImages, and the carousel calls back through FramesCarouselListener when the
 * current frame or the frame list changes. next switches to preview mode and, while `changed` is
 * set, PrepareFlipBook writes each frame as a numbered JPEG off the UI thread; encodeFlipBook then
 * hands that sequence to FFmpegUtils, and the result loops in the VideoView. Speed, options, text
 * and colour modes are tracked in boolean fields that canIGoBack and exitMode unwind one layer at
 * a time. Most state changes go out through the FlipbookListener, which is used without null
 * checks, so it must be set before any of these paths run.
 */
package com.nordeno.android.sdk.ui.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.adapters.FontsAdapter;
import com.nordeno.android.sdk.api.model.Album;
import com.nordeno.android.sdk.helpers.AnimationsHelper;
import com.nordeno.android.sdk.helpers.CustomFFMPEGResponseHandler;
import com.nordeno.android.sdk.helpers.FFmpegUtils;
import com.nordeno.android.sdk.helpers.FilesHelper;
import com.nordeno.android.sdk.helpers.ImagesHelper;
import com.nordeno.android.sdk.helpers.PreferencesHelper;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.helpers.SaveBitmapsHelper;
import com.nordeno.android.sdk.helpers.TrackingHelper;
import com.nordeno.android.sdk.helpers.Utilities;
import com.nordeno.android.sdk.imageloader.RemoteImageView;
import com.nordeno.android.sdk.models.Frame;
import com.nordeno.android.sdk.models.FrameItem;
import com.nordeno.android.sdk.models.PackIconImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FlipbookView extends FrameLayout implements FlipbookCarouselView.FramesCarouselListener, View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener, CanvasItemView.CanvasItemActions, ColorsView.ColorsViewListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Local drag state passed to startDrag in onTouch; both drag listeners ignore any drag whose
     * local state is not this string.
     */
    private static final String CANVAS = "canvas";

    /**
     * File name pattern shared by PrepareFlipBook, which formats it with 0, 1, 2 and so on to
     * write frames, and encodeFlipBook, which passes the unformatted pattern to
     * FFmpegUtils.createFlipBook as its input.
     */
    public static final String FLIPBOOK_FILE_FORMAT = "flipbook-%d.jpg";
    /**
     * Duration in milliseconds of the crossfade that BlurImage runs between the old and the new
     * blurred background.
     */
    private static final int ANIMATION_TIME = 450;
    /**
     * Shortest allowed frame, in the same milliseconds as the video size limit; getMaxFrames
     * divides by it, and getFrameRate keeps it as the gap between maxFrameLength and the slider
     * maximum.
     */
    private static final int MIN_FRAME_LENGTH = 100;


    private RemoteImageView frameImage;
    private ImageView backgroundImage;
    private VideoView frameVideo;

    private View frameLayout;

    private int textGravity = Gravity.START;

    private ListView fontsListView;
    private ImageView alignText;
    private FrameLayout layoutItems;
    private TextView dummyText;
    private View textLayout;
    private EditText editText;
    private ArrayList<String> fontsItems = new ArrayList<>();

    private FontsAdapter fontsAdapter;

    /**
     * Window position of this view, filled by getLocationInWindow when addFrameItem finds a zero y
     * and reused after that.
     */
    private int[] locations = new int[2];

    /**
     * True after next until canIGoBack leaves preview; setPreviewMode reads it to decide which set
     * of controls to show.
     */
    private boolean previewMode = false;
    private boolean optionsMode = false;
    private boolean speedMode = false;
    private boolean removeMode = false;
    private boolean removing = false;
    /**
     * Set by any edit to the frame list or to a frame image; next re-encodes only while it is
     * true, and getFrameRate rebuilds the slider while it is true.
     */
    private boolean changed = false;
    /**
     * True from the start of frame preparation or a speed change until encoding finishes; it
     * blocks canClose and the final back exit and keeps the speed button hidden.
     */
    private boolean processingVideo = false;
    private boolean textMode = false;
    /**
     * Set once an encode attempt finishes, so that later entries into preview show the video at
     * once.
     */
    private boolean videoReady = false;
    /**
     * Lets endedDragOnMoving act only once per drag; both drag listeners reset it on
     * ACTION_DRAG_STARTED.
     */
    private boolean endedDragOnMovingAlreadyCalled = false;

    private SeekBar speedBar;

    private View speedModeButton;
    private View textModeButton;

    private FlipbookCarouselView framesCarouselView;

    private View crop, options, optionsLayout;
    private FlipbookListener listener;

    /**
     * Temp file that the current crop copies into; onCropImage makes it the frame source and
     * updateFrameBackground hands it to the carousel.
     */
    private String newFramePath;
    /**
     * Untouched picture that each crop starts from, kept on the frame so that a second crop copies
     * the original again instead of the earlier cropped file.
     */
    private String originalFramePath;

    private View duplicateFrame;
    private View deleteFrame;
    private View removeButton;
    private View dimmedLayoutTools;

    private ImageView removeImage;

    private ColorsView colorsView;

    /**
     * Text item being dragged, coloured or removed; set when an item is added or touched, and
     * cleared after a drop on the remove button.
     */
    private CanvasItemView currentItemView;

    private View speedLayout;

    /**
     * Frame length chosen on the slider; zero means unset, which makes getFrameRate rebuild the
     * slider.
     */
    private int currentFrameLength;
    /**
     * Longest frame length for the current frame count: the video size limit shared evenly among
     * the frames.
     */
    private int maxFrameLength;

    /**
     * Output video path, created on the first encode and reused by every later one, so each result
     * replaces the last.
     */
    private String fileVideo;

    public FlipbookView(Context context) {
        super(context);
        initialize();
    }

    public FlipbookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public FlipbookView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Sizes the frame area, the video and the frame image as squares of screen width, and leaves
     * crop, options, text, speed, remove and colour controls hidden until frames or modes call for
     * them.
     */
    private void initialize() {
        ResourcesHelper.initialize();
        // Fonts are copied into fontsItems so that the adapter and onItemClick index the same list
        // by position.
        ArrayList<String> fonts = SDKApplication.getPacks().getFonts();
        for (String typeFace : fonts) {
            fontsItems.add(typeFace);
        }

        fontsAdapter = new FontsAdapter(getContext(), fontsItems);

        // inflate adds the layout's views as children of this FrameLayout, so the findViewById
        // calls that follow resolve inside this view.
        inflate(getContext(), R.layout.nordeno_view_flipbook, this);
        //Get full screen size
        findViewById(R.id.nordeno_main_flip_book_layout).getLayoutParams().height = ResourcesHelper.getScreenSize().y - Utilities.navigationBarHeight - Utilities.statusBarHeight;

        frameLayout = findViewById(R.id.nordeno_frame_layout);
        frameLayout.setBackgroundResource(R.color.nordeno_background_flipbook);

        frameImage = findViewById(R.id.nordeno_frame_image);
        frameImage.setPlaceHolderResource(0);
        frameImage.setEnableTransition(false);

        frameVideo = findViewById(R.id.nordeno_frame_video);
        frameVideo.getLayoutParams().width = ResourcesHelper.getScreenSize().x;
        frameVideo.getLayoutParams().height = ResourcesHelper.getScreenSize().x;
        frameVideo.setVisibility(GONE);
        // After preparation the player loops and starts, and a poll begins that fades the still
        // frame out once playback is really running.
        frameVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                frameVideo.start();
                frameVideo.postDelayed(getRunnableStartVideo(), 10);
            }
        });

        // Returning true tells VideoView the error is handled, so it shows no error dialog and the
        // still frame image stays in place.
        frameVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                return true;
            }
        });

        backgroundImage = findViewById(R.id.nordeno_background);
        // The background fills the same height as the main layout, the screen height minus the
        // navigation and status bars, e.g. 2340 - 132 - 72 = 2136 px.
        backgroundImage.getLayoutParams().height = ResourcesHelper.getScreenSize().y - Utilities.navigationBarHeight - Utilities.statusBarHeight;
        // Taps on the background fall through to the last branch of onClick, which closes options
        // and colours.
        backgroundImage.setOnClickListener(this);

        //Force frame image to be a square with the screen width
        frameLayout.getLayoutParams().width = ResourcesHelper.getScreenSize().x;
        frameLayout.getLayoutParams().height = ResourcesHelper.getScreenSize().x;

        frameImage.getLayoutParams().width = ResourcesHelper.getScreenSize().x;
        frameImage.getLayoutParams().height = ResourcesHelper.getScreenSize().x;

        frameImage.setPlaceHolderResource(0);
        frameImage.doNotPlayAnimation();
        frameImage.setEnableTransition(true);
        frameImage.setGoBeyond(true);
        frameImage.setOnClickListener(this);

        deleteFrame = findViewById(R.id.nordeno_edit_delete);
        deleteFrame.setOnClickListener(this);

        duplicateFrame = findViewById(R.id.nordeno_edit_duplicate);
        duplicateFrame.setOnClickListener(this);

        optionsLayout = findViewById(R.id.nordeno_options_layout);
        optionsLayout.setVisibility(GONE);

        framesCarouselView = findViewById(R.id.nordeno_frames_carousel_view);
        framesCarouselView.setFramesCarouselListener(this);

        crop = findViewById(R.id.nordeno_crop);
        crop.setOnClickListener(this);
        options = findViewById(R.id.nordeno_options);
        options.setOnClickListener(this);

        crop.setVisibility(GONE);
        options.setVisibility(GONE);

        layoutItems = findViewById(R.id.nordeno_layout_items);
        layoutItems.setSoundEffectsEnabled(false);

        dummyText = findViewById(R.id.nordeno_dummy_text);

        textLayout = findViewById(R.id.nordeno_text_layout);
        textLayout.setVisibility(GONE);

        alignText = findViewById(R.id.nordeno_align);
        // The align button starts dimmed and without a click listener; onTextChanged enables it
        // once there is text.
        alignText.setAlpha(0.2f);

        editText = findViewById(R.id.nordeno_edit_text);
        editText.setGravity(Gravity.START);

        fontsListView = findViewById(R.id.nordeno_fonts_list);
        fontsListView.setVisibility(INVISIBLE);
        fontsListView.setAdapter(fontsAdapter);
        fontsListView.setOnItemClickListener(this);
        fontsListView.setClipToPadding(true);
        // Top padding equal to the action bar height keeps the first font below the bar, while
        // clipToPadding hides rows scrolled under it.
        fontsListView.setPadding(0, Utilities.actionBarHeight, 0, 0);

        speedModeButton = findViewById(R.id.nordeno_speed_mode);
        speedModeButton.setVisibility(GONE);
        speedModeButton.setOnClickListener(this);

        textModeButton = findViewById(R.id.nordeno_text_mode);
        textModeButton.setVisibility(GONE);
        textModeButton.setOnClickListener(this);

        dimmedLayoutTools = findViewById(R.id.nordeno_dimmed_layout_tools);
        dimmedLayoutTools.setVisibility(GONE);

        colorsView = findViewById(R.id.nordeno_colors_view);
        colorsView.setVisibility(GONE);
        colorsView.setColorsViewListener(this);

        // Runs after colorsView is assigned, since it reads that view's selected colour.
        fillDrawingColors();

        removeButton = findViewById(R.id.nordeno_remove_button);
        removeButton.setVisibility(GONE);
        // Text items dropped on the remove button are handled by RemoveDragEventListener.
        removeButton.setOnDragListener(new RemoveDragEventListener());

        removeImage = findViewById(R.id.nordeno_remove_image);

        speedLayout = findViewById(R.id.nordeno_speed_layout);
        speedLayout.setVisibility(GONE);

        speedBar = findViewById(R.id.nordeno_speed_bar);
        // Of the three slider callbacks only onStopTrackingTouch acts, so a slider drag re-encodes
        // once, when the finger lifts.
        speedBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Creates a CanvasItemView for the item, adds it to the overlay with this view as its action
     * callback, and plays the grow animation when asked. The window y offset passed to setData is
     * read from getLocationInWindow and cached in locations.
     */
    private CanvasItemView addFrameItem(FrameItem item, boolean animate) {
        // A zero y means the position has not been read yet, or the view sits at the window top,
        // in which case it is simply read again.
        if (locations[1] == 0) {
            getLocationInWindow(locations);
        }

        CanvasItemView frameItemView = new CanvasItemView(getContext());
        frameItemView.setCanvasItemActions(this);
        layoutItems.addView(frameItemView);
        if (animate) {
            AnimationsHelper.growAnimation(frameItemView, false);
        }
        // For some reason top is 0, use getLocationInWindow
        frameItemView.setData(item, locations[1]);
        return frameItemView;
    }

    /**
     * Builds a text item from the current editor state: the typed text, the dummy text size as its
     * box, the default text size dimension and the chosen alignment. The new view becomes
     * currentItemView, so later colour picks apply to it, and the text button is hidden.
     */
    private void addCanvasItemView(PackIconImage packIconImage) {
        FrameItem frameItem = new FrameItem();
        frameItem.setPackIconImage(packIconImage);
        frameItem.setSize(new PointF(dummyText.getWidth(), dummyText.getHeight()));
        frameItem.setText(editText.getText().toString());
        frameItem.setTextSize(getResources().getDimension(R.dimen.nordeno_default_text_item_size));
        frameItem.setTextAlign(textGravity);

        // Add text item
        currentItemView = addFrameItem(frameItem, true);

        listener.onNewStampAdded();

        //Hide Text Button
        AnimationsHelper.toggleView(textModeButton, 1f, 0f);

        TrackingHelper.trackEvent(
                R.string.nordeno_category_flipbook,
                TrackingHelper.getItemAction(packIconImage),
                packIconImage.getName());
    }

    /**
     * Appends picked image paths as frames, cutting the list so that the total stays within
     * getMaxFrames. With a 3000 ms limit the cap is 30 frames, so 25 existing frames and 10 picks
     * keep only the first 5 picks.
     */
    public void setPaths(ArrayList<String> itemsSelectedList) {
        // Frames exist from here on, so the placeholder colour is cleared and crop and options
        // appear; onEmptyFrames undoes all three.
        frameLayout.setBackgroundResource(android.R.color.transparent);
        crop.setVisibility(VISIBLE);
        options.setVisibility(VISIBLE);

        int maxFrames = getMaxFrames();
        if (itemsSelectedList.size() + getFrames().size() > maxFrames) {
            itemsSelectedList = new ArrayList<>(itemsSelectedList.subList(0, maxFrames - getFrames().size()));
        }

        ArrayList<Album> itemsList = new ArrayList<>();
        for (String source : itemsSelectedList) {
            Album albumItem = new Album();
            albumItem.setImage(new Album.Image(source));
            itemsList.add(albumItem);
        }
        setImages(itemsList);
    }

    /**
     * Each frame needs at least MIN_FRAME_LENGTH, so the limit divided by it is the frame cap;
     * integer division rounds down, e.g. 3050 / 100 = 30.
     */
    public int getMaxFrames() {
        return SDKApplication.getVideoMaxSize() / MIN_FRAME_LENGTH;
    }

    public boolean canAddFrames() {
        return getFrames().size() < getMaxFrames();
    }

    /**
     * Wraps each album in a new Frame and appends them all to the carousel in one call, marking
     * the flipbook changed so that next re-encodes.
     */
    public void setImages(List<Album> albums) {
        changed = true;
        ArrayList<Frame> frames = new ArrayList<>();
        for (int i = 0; i < albums.size(); i++) {
            Frame frame = new Frame();
            frame.setAlbumImage(albums.get(i));
            frames.add(frame);
        }
        framesCarouselView.addFrames(frames);
    }

    public ArrayList<Frame> getFrames() {
        return framesCarouselView.getFrames();
    }

    public void setFrames(ArrayList<Frame> frames) {
        framesCarouselView.setFrames(frames);
    }

    @Override
    public void onPreviewClicked() {
    }

    /**
     * Reordering changes the frame sequence, so the next preview has to re-encode.
     */
    @Override
    public void onMoveFrame() {
        changed = true;
    }

    /**
     * Restores the empty look set up in initialize: no image, no blurred background, the
     * placeholder colour, and hidden crop and options.
     */
    @Override
    public void onEmptyFrames() {
        frameImage.setTag(null);
        frameImage.setImageResource(0);
        backgroundImage.setImageResource(0);
        frameLayout.setBackgroundResource(R.color.nordeno_background_flipbook);
        crop.setVisibility(GONE);
        options.setVisibility(GONE);

        listener.onEmptyFrames();
    }

    /**
     * Loads the current frame as a square of screen width and starts a BlurImage task for the
     * background, which computes each frame's blur once and caches it on the frame.
     */
    @Override
    public void onSetFrame() {
        Frame frame = framesCarouselView.getCurrentFrame();

        String path = frame.getAlbumImage().getImage().getSource();
        frameImage.loadImage(path, new PointF(ResourcesHelper.getScreenSize().x, ResourcesHelper.getScreenSize().x));

        new BlurImage().execute(frame);

        listener.onSetFrame();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.nordeno_crop) {
            cropPicture();
        } else if (view.getId() == R.id.nordeno_options) {
            showOptions();
        } else if (view.getId() == R.id.nordeno_edit_delete) {
            // Delete and duplicate both close the options panel first, then change the carousel
            // and mark the flipbook changed.
            changed = true;
            hideOptions();
            framesCarouselView.removeCurrent();
            TrackingHelper.trackEvent(R.string.nordeno_category_flipbook, R.string.nordeno_event_trash);
        } else if (view.getId() == R.id.nordeno_edit_duplicate) {
            changed = true;
            hideOptions();
            framesCarouselView.duplicate();
            TrackingHelper.trackEvent(R.string.nordeno_category_flipbook, R.string.nordeno_event_duplicate);
        } else if (view.getId() == R.id.nordeno_speed_mode) {
            TrackingHelper.trackEvent(R.string.nordeno_category_flipbook, R.string.nordeno_event_frame_speed);
            showSpeed();
        } else if (view.getId() == R.id.nordeno_text_mode) {
            showText();
        } else if (view.getId() == R.id.nordeno_align) {
            changeAlign();
        } else {
            hideOptions();
            hideColors();
        }
    }

    /**
     * getFrameRate runs before the slider appears, so its maximum and position match the current
     * frame count.
     */
    private void showSpeed() {
        if (!speedMode) {
            speedMode = true;
            getFrameRate();
            listener.onSpeedMode(true);
            speedLayout.setVisibility(VISIBLE);
            AnimationsHelper.toggleView(speedModeButton, 1f, 0f);
            AnimationsHelper.toggleView(textModeButton, 1f, 0f);
        }
    }

    /**
     * The panel is shown at alpha 0 and setTextMode(true) later fades it to full alpha. Alignment
     * restarts at START for each session, and the listener is asked to open the keyboard for the
     * edit field.
     */
    private void showText() {
        textLayout.setAlpha(0.0f);
        textLayout.setVisibility(VISIBLE);
        editText.requestFocus();
        textGravity = Gravity.START;
        listener.onShowKeyboard(editText);
    }

    /**
     * Acts only while speed mode is on: it hides the slider and brings the speed and text buttons
     * back.
     */
    private void hideSpeed() {
        if (speedMode) {
            speedMode = false;

            textModeButton.setAlpha(1);
            speedLayout.setVisibility(GONE);

            textModeButton.setOnClickListener(this);

            listener.onSpeedMode(false);

            // Show Speed Button and hides Speed Slider
            AnimationsHelper.toggleView(speedModeButton, 0f, 1f);
            AnimationsHelper.toggleView(textModeButton, 0f, 1f);
        }
    }

    /**
     * Acts only when options are closed: it hides crop and options, swaps the carousel for the
     * option panel, and offers duplicate only while canAddFrames is true.
     */
    private void showOptions() {
        if (!optionsMode) {
            optionsMode = true;

            listener.onOptions(true);

            AnimationsHelper.toggleView(crop, 1, 0);
            AnimationsHelper.toggleView(options, 1, 0);

            AnimationsHelper.toggleAlphaView(optionsLayout, 0, 1);
            AnimationsHelper.toggleAlphaView(framesCarouselView, 1, 0);

            if (canAddFrames()) {
                duplicateFrame.setVisibility(VISIBLE);
            } else {
                duplicateFrame.setVisibility(GONE);
            }
        }
    }

    /**
     * Reverse of showOptions, guarded by optionsMode so that repeated calls do nothing.
     */
    private void hideOptions() {
        if (optionsMode) {
            optionsMode = false;

            listener.onOptions(false);

            AnimationsHelper.toggleView(crop, 0, 1);
            AnimationsHelper.toggleView(options, 0, 1);

            AnimationsHelper.toggleAlphaView(optionsLayout, 1, 0);
            AnimationsHelper.toggleAlphaView(framesCarouselView, 0, 1);
        }
    }

    /**
     * Prepares a fresh copy of the frame's original picture for cropping. On the first crop the
     * current source is the original; on later crops the previous cropped file is deleted and the
     * kept original is copied again. The copy runs in CopyFile, which calls onCropImage when it is
     * done.
     */
    private void cropPicture() {
        Frame frame = framesCarouselView.getCurrentFrame();
        if (frame != null) {
            newFramePath = FilesHelper.getNewTempPictureName();
            originalFramePath = frame.getAlbumImage().getImage().getOriginal();
            if (originalFramePath == null) {
                originalFramePath = frame.getAlbumImage().getImage().getSource();
            } else {
                new File(frame.getAlbumImage().getImage().getSource()).delete();
                newFramePath = FilesHelper.getNewTempPictureName();
            }
            new CopyFile().execute();

            TrackingHelper.trackEvent(R.string.nordeno_category_flipbook, R.string.nordeno_event_crop);
        }
    }

    /**
     * Points the frame at the fresh copy while remembering the original, then asks the listener to
     * crop it at a 1:1 aspect, matching the square preview.
     */
    private void onCropImage() {
        Frame frame = framesCarouselView.getCurrentFrame();
        if (frame != null) {
            frame.getAlbumImage().getImage().setOriginal(originalFramePath);
            frame.getAlbumImage().getImage().setSource(newFramePath);
            listener.onCropImage(originalFramePath, newFramePath, 1, 1);
        }
    }

    /**
     * Hands the cropped file to the carousel and marks the flipbook changed; it relies on
     * newFramePath from the last cropPicture.
     */
    public void updateFrameBackground() {
        changed = true;
        framesCarouselView.updateFrameBackground(newFramePath);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Sends the text to the font list and to the dummy text, and enables the align button only
     * while the text is not empty.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        fontsAdapter.setText(editText.getText().toString());
        fontsAdapter.notifyDataSetChanged();
        if (dummyText != null) {
            dummyText.setText(editText.getText().toString());
        }

        if (editText.getText().length() == 0) {
            alignText.setAlpha(0.2f);
            alignText.setOnClickListener(null);
        } else {
            alignText.setAlpha(1.0f);
            alignText.setOnClickListener(this);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * A pinch on an item selects it for the listener, and the end of the pinch unselects it.
     */
    @Override
    public void onScaleStart(CanvasItemView itemView) {
        listener.onItemSelected();
    }

    @Override
    public void onScaleEnd(CanvasItemView itemView) {
        listener.onItemUnSelected();
    }

    /**
     * Closes one mode per call, checked in the order options, speed, text; in text mode it only
     * asks the listener to hide the keyboard.
     */
    public void exitMode() {
        if (optionsMode) {
            hideOptions();
        } else if (speedMode) {
            hideSpeed();
        } else if (textMode) {
            listener.onHideKeyboard(editText);
        }
    }

    /**
     * Must be called before any user interaction or carousel callback, because listener is used
     * without null checks.
     */
    public void setFlipbookListener(FlipbookListener listener) {
        this.listener = listener;
    }

    /**
     * A font tap adds an item only when text has been typed. The font file at that position is
     * loaded from assets onto the dummy text before the item is built from it; then the keyboard
     * is hidden, drag is enabled and the colour bar opens.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (editText.getText().length() != 0) {
            PackIconImage packIconImage = new PackIconImage();
            packIconImage.setFilename(fontsItems.get(position));

            dummyText.setTypeface(Typeface.createFromAsset(SDKApplication.getContext().getAssets(), fontsItems.get(position)));

            addCanvasItemView(packIconImage);

            listener.onHideKeyboard(editText);

            // enableDrag reaches only the children present when it runs, so it comes after the new
            // item is added in order to give it the touch listener.
            enableDrag();

            showColors();
        }
    }

    public void next() {
        previewMode = true;
        // Re-encodes only after an edit. `changed` is cleared before the task starts, so edits
        // made during encoding mark it again for the next call. The frame length is cleared with
        // it, so getFrameRate rebuilds the slider for the frames as they are now.
        if (changed) {
            processingVideo = true;
            changed = false;
            currentFrameLength = 0;
            new PrepareFlipBook().execute();
        }
        // Runs whether or not an encode was started, so preview tools appear at once.
        setPreviewMode();
    }

    /**
     * Encodes the JPEG sequence written by PrepareFlipBook into fileVideo at getFrameRate frames
     * per second. With one frame or none nothing is encoded, and the listener is told at once that
     * processing has ended.
     */
    private void encodeFlipBook() {
        // Cleared first so that setPreviewMode does not load the video file while this encode is
        // writing it.
        videoReady = false;
        if (getFrames().size() > 1) {
            String inFiles = FilesHelper.getTmpDirectory() + "/" + FLIPBOOK_FILE_FORMAT;
            if (fileVideo == null) {
                fileVideo = FilesHelper.getTempVideoFile();
            }

            FFmpegUtils.createFlipBook(getContext(), inFiles, fileVideo, getFrameRate(), new CustomFFMPEGResponseHandler() {
                @Override
                public void onSuccess(String message) {
                    super.onSuccess(message);
                    processingVideo = false;
                    if (getContext() != null) {
                        // The speed button returns only when no other mode or selected item is
                        // using the tools area.
                        if (!speedMode && !textMode && currentItemView == null) {
                            AnimationsHelper.toggleView(speedModeButton, 0f, 1f);
                        }
                        // showVideo loads the new file; the prepared listener in initialize then
                        // starts playback.
                        showVideo();
                    }
                }

                @Override
                public void onProgress(String message) {
                    super.onProgress(message);
                    if (getContext() != null) {
                        listener.onProgress();
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // Set in onFinish, so they are set whether encoding succeeded or not.
                    // setPreviewMode uses videoReady to show the video straight away on later
                    // entries; a failed encode no longer holds back, close and the speed button.
                    videoReady = true;
                    processingVideo = false;
                    if (getContext() != null) {
                        listener.onProcessEnded();
                        listener.onCreateVideoFinished();
                    }
                }
            });
        } else {
            processingVideo = false;
            listener.onProcessEnded();
            listener.onCreateVideoFinished();
        }
    }

    /**
     * Shows the preview tools or the edit tools, depending on previewMode, and tells the listener
     * which. In preview the items can be dragged, the text button appears only when the overlay is
     * empty, and the speed button appears only after encoding with at least two frames. Leaving
     * preview closes speed mode, hides the video and the items, and restores the still image,
     * crop, options and carousel.
     */
    private void setPreviewMode() {
        if (previewMode) {
            listener.toggleSendButton(true);
            enableDrag();

            layoutItems.setVisibility(VISIBLE);
            if (layoutItems.getChildCount() == 0) {
                AnimationsHelper.toggleView(textModeButton, 0f, 1f);
            }

            if (!processingVideo && getFrames().size() > 1) {
                AnimationsHelper.toggleView(speedModeButton, 0f, 1f);
            }
            AnimationsHelper.toggleView(crop, 1, 0);
            AnimationsHelper.toggleView(options, 1, 0);

            AnimationsHelper.toggleAlphaView(framesCarouselView, 1, 0);

            if (videoReady) {
                showVideo();
            }

        } else {
            hideSpeed();

            frameVideo.setVisibility(GONE);
            // Alpha is restored because getRunnableStartVideo fades the frame image to 0 once the
            // video plays.
            frameImage.setAlpha(1f);
            frameImage.setVisibility(VISIBLE);

            listener.toggleSendButton(false);
            disableDrag();

            layoutItems.setVisibility(GONE);

            AnimationsHelper.toggleView(textModeButton, 1f, 0f);
            AnimationsHelper.toggleView(speedModeButton, 1f, 0f);
            AnimationsHelper.toggleView(crop, 0, 1);
            AnimationsHelper.toggleView(options, 0, 1);

            AnimationsHelper.toggleAlphaView(framesCarouselView, 0, 1);
        }

        listener.onPreviewMode(previewMode);
    }

    public boolean isPreviewMode() {
        return previewMode;
    }

    /**
     * Handles a back press by closing the innermost open layer, checked as speed, options,
     * colours, then preview. It returns true only when none of them was open and no video is being
     * processed, so a back press during preview only returns to editing.
     */
    public boolean canIGoBack() {
        boolean canIgoBack = false;
        if (speedMode) {
            hideSpeed();
        } else if (optionsMode) {
            hideOptions();
        } else if (colorsView.getVisibility() == VISIBLE) {
            hideColors();
            hideActions();
            listener.onItemUnSelected();
        } else if (previewMode) {
            previewMode = false;
            setPreviewMode();
        } else if (!processingVideo) {
            canIgoBack = true;
            TrackingHelper.trackEvent(R.string.nordeno_category_flipbook, R.string.nordeno_event_discard);
        }
        return canIgoBack;
    }

    /**
     * Reacts to the keyboard opening or closing. On open, the text panel's bottom padding animates
     * over 100 ms to the keyboard height plus the action bar height, e.g. 800 + 56 = 856 px, while
     * the panel fades in, and the font list gets that padding plus one tap size. On close the
     * panel is reset and hidden, and the speed, text and send controls return only if no item was
     * added.
     */
    public void setTextMode(boolean keyboardOpened) {
        textMode = keyboardOpened;
        if (textMode) {
            TrackingHelper.trackEvent(R.string.nordeno_category_flipbook, R.string.nordeno_event_text);

            AnimationsHelper.toggleView(speedModeButton, 1f, 0f);
            AnimationsHelper.toggleView(textModeButton, 1f, 0f);

            int keyboardHeight = PreferencesHelper.getKeyboardHeight() +
                    Utilities.actionBarHeight;

            fontsListView.setPadding(
                    0,
                    0,
                    0,
                    keyboardHeight +
                            ResourcesHelper.getDimensionPixelSize(R.dimen.nordeno_tap_size));

            ValueAnimator heightAnimator = ValueAnimator.ofInt(textLayout.getPaddingBottom(), keyboardHeight);
            heightAnimator.setDuration(100);
            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    textLayout.setPadding(0, 0, 0, (Integer) (animation.getAnimatedValue()));
                }
            });

            ObjectAnimator animator = ObjectAnimator.ofFloat(textLayout, "alpha", 0, 1);
            animator.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(heightAnimator, animator);
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animatorSet.start();

            dimmedLayoutTools.setVisibility(VISIBLE);

            fontsListView.setVisibility(VISIBLE);
            // Posted so that the scroll to the first font runs after the list has been made
            // visible.
            fontsListView.post(new Runnable() {
                @Override
                public void run() {
                    fontsListView.setSelection(0);
                }
            });

            listener.onTextMode(true, true);
        } else {
            listener.onTextMode(false, layoutItems.getChildCount() == 0);

            if (layoutItems.getChildCount() == 0) {
                if (!processingVideo && getFrames().size() > 1) {
                    AnimationsHelper.toggleView(speedModeButton, 0f, 1f);
                }
                AnimationsHelper.toggleView(textModeButton, 0f, 1f);

                listener.toggleSendButton(true);
            }


            // Clearing the text triggers onTextChanged while the watcher is attached, which dims
            // the align button again.
            editText.setText(null);
            textGravity = Gravity.START;
            textLayout.setPadding(0, 0, 0, 0);
            textLayout.setVisibility(GONE);

            fontsListView.post(new Runnable() {
                @Override
                public void run() {
                    fontsListView.setVisibility(GONE);
                    dimmedLayoutTools.setVisibility(GONE);
                }
            });
        }
    }

    /**
     * Cycles START, CENTER_HORIZONTAL, END and back to START, changing the icon and applying the
     * gravity to both the editor and the dummy text that new items copy.
     */
    private void changeAlign() {
        if (textGravity == Gravity.START) {
            textGravity = Gravity.CENTER_HORIZONTAL;
            alignText.setImageResource(R.drawable.nordeno_ic_compose_center_align);
        } else if (textGravity == Gravity.CENTER_HORIZONTAL) {
            textGravity = Gravity.END;
            alignText.setImageResource(R.drawable.nordeno_ic_compose_right_align_unselected);
        } else if (textGravity == Gravity.END) {
            textGravity = Gravity.START;
            alignText.setImageResource(R.drawable.nordeno_ic_compose_left_align);
        }

        editText.setGravity(textGravity);
        dummyText.setGravity(textGravity);
    }

    /**
     * Pairs with removeListeners; each call adds this watcher once more, so repeated calls would
     * run onTextChanged several times per edit.
     */
    public void setListeners() {
        editText.addTextChangedListener(this);
    }

    public void removeListeners() {
        editText.removeTextChangedListener(this);
    }

    /**
     * A selected colour of 0 is treated as no selection, so white becomes the default.
     */
    private void fillDrawingColors() {
        int selectedColor = colorsView.getSelectedColor();
        colorsView.fillColors(
                getResources().getStringArray(R.array.nordeno_overlay_colors),
                null,
                selectedColor == 0 ? Color.WHITE : selectedColor);
    }

    /**
     * Tints the current item; with no item selected the pick has no effect.
     */
    @Override
    public void onColorSelected() {
        if (currentItemView != null) {
            currentItemView.setColorFilter(colorsView.getSelectedColor());
        }
    }

    private void showColors() {
        AnimationsHelper.toggleView(speedModeButton, 1f, 0f);
        AnimationsHelper.toggleAlphaView(colorsView, 0, 1);
    }

    /**
     * The send and speed controls return only if the colour bar was actually visible, while the
     * fade-out call runs either way.
     */
    public void hideColors() {
        if (colorsView.getVisibility() == VISIBLE) {
            listener.toggleSendButton(true);
            if (!processingVideo && getFrames().size() > 1) {
                AnimationsHelper.toggleView(speedModeButton, 0f, 1f);
            }
        }
        AnimationsHelper.toggleAlphaView(colorsView, 1, 0);
    }

    /**
     * Only ACTION_DOWN is handled: it selects the touched item, shows the remove button and starts
     * a framework drag that both drag listeners follow. Returning true for every action keeps the
     * whole gesture in this listener.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //Hide showing options, only can be drag one at time
            hideActions();

            // The cast holds because enableDrag sets this listener only on overlay children, which
            // addFrameItem creates as CanvasItemView.
            currentItemView = (CanvasItemView) view;

            showRemoveButton();

            listener.onItemSelected();

            listener.onColorsMode();

            //Move the item to the front
            layoutItems.bringChildToFront(currentItemView);

            // Create an empty ClipData.Item
            ClipData.Item item = new ClipData.Item("");

            // Create a new ClipData with an empty label, the plain text MIME type, and
            // the already-created item. This will create a new ClipDescription object within the
            // ClipData, and set its MIME type entry to "text/plain"
            ClipData dragData = new ClipData("", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);

            // Offset between the finger and the item corner; raw coordinates are measured from the
            // top of the screen, so the status bar height is taken off, e.g. raw (500, 900), item
            // at (400, 600) and a 72 px bar give (100, 228).
            float dragX = event.getRawX() - currentItemView.getX();
            float dragY = event.getRawY() - currentItemView.getY() - Utilities.statusBarHeight;

            // This two-float overload belongs to CanvasItemView and receives the grab offset; the
            // call below it starts the framework drag.
            currentItemView.startDrag(dragX, dragY);

            //Start the drag and drop data
            currentItemView.startDrag(dragData, // the data to be dragged
                    new View.DragShadowBuilder(new View(getContext())), // The drag shadow builder to always hide the shadow
                    CANVAS,                           // Local state checked by the drag listeners
                    0);                             // Flags (not currently used, set to 0)

        }

        return true;
    }

    /**
     * Removes the item touch listeners, the overlay click and the main layout's drag listener, so
     * items stay fixed outside preview.
     */
    public void disableDrag() {
        layoutItems.setOnClickListener(null);
        layoutItems.setClickable(false);
        for (int i = 0; i < this.layoutItems.getChildCount(); i++) {
            this.layoutItems.getChildAt(i).setOnTouchListener(null);
        }
        findViewById(R.id.nordeno_main_flip_book_layout).setOnDragListener(null);
    }

    /**
     * Opposite of disableDrag; only children present now get the touch listener.
     */
    public void enableDrag() {
        layoutItems.setOnClickListener(this);
        layoutItems.setClickable(true);
        for (int i = 0; i < this.layoutItems.getChildCount(); i++) {
            this.layoutItems.getChildAt(i).setOnTouchListener(this);
        }
        findViewById(R.id.nordeno_main_flip_book_layout).setOnDragListener(new DragCanvasEventListener());
    }

    /**
     * Closes a drag: hides the remove button and the dim layer, shows the item's actions at once,
     * and unselects it unless it was dropped for removal, in which case the removal path unselects
     * it.
     */
    private void endedDragOnMoving() {
        //Avoid twice call with sometimes will be a DragEvent.ACTION_DRAG_LOCATION and after the DragEvent.ACTION_DRAG_ENDED
        if (!endedDragOnMovingAlreadyCalled) {
            endedDragOnMovingAlreadyCalled = true;

            hideRemoveButton();

            if (currentItemView != null) {

                currentItemView.showActions(0);

                //If the user did not remove it, unselect it
                if (!removing) {
                    listener.onItemUnSelected();
                }
            }
        }
    }

    /**
     * Every overlay child is cast to CanvasItemView, so the overlay must hold only those; the same
     * holds for the overload below.
     */
    public void hideActions(int duration) {
        for (int i = 0; i < this.layoutItems.getChildCount(); i++) {
            CanvasItemView itemView = (CanvasItemView) this.layoutItems.getChildAt(i);
            if (itemView.isShowingActions()) {
                itemView.hideActions(duration);
            }
        }
    }

    public void hideActions() {
        for (int i = 0; i < this.layoutItems.getChildCount(); i++) {
            CanvasItemView itemView = (CanvasItemView) this.layoutItems.getChildAt(i);
            if (itemView.isShowingActions()) {
                itemView.hideActions();
            }
        }
    }

    public View getItemsView() {
        return layoutItems;
    }

    public View getFrameView() {
        return frameImage;
    }

    /**
     * Closing is refused while preparation or an encode is running.
     */
    public boolean canClose() {
        return !processingVideo;
    }

    /**
     * Seekbar and frame lengths are in milliseconds, as the divide by 1000f shows. The slider is
     * rebuilt only when no length is set yet, as after an edit (see next), or while `changed` is
     * true. Worked example: a 3000 ms limit and 10 frames give maxFrameLength 300, a slider max
     * of 200 and a starting length of 150. That gives (300 - 150) / 1000 = 0.15 s per frame,
     * about 6.67 fps. A higher slider value means a shorter frame and a faster flipbook.
     */
    public float getFrameRate() {
        // A zero length marks an unset slider; onStopTrackingTouch never stores zero.
        if (currentFrameLength == 0 || changed) {
            maxFrameLength = (int) ((float) SDKApplication.getVideoMaxSize() / getFrames().size());
            speedBar.setMax(maxFrameLength - MIN_FRAME_LENGTH);
            currentFrameLength = (int) (maxFrameLength / 2f);
            speedBar.setProgress(currentFrameLength);
        }
        float frameSeconds = (maxFrameLength - currentFrameLength) / 1000f;
        return 1f / frameSeconds;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * The +1 keeps the stored length above zero, so getFrameRate keeps the chosen value unless
     * `changed` is set; with maxFrameLength 300, position 0 gives 300 - 1 = 299 ms per frame,
     * about 3.34 fps. The encode reads the JPEGs already written, so no PrepareFlipBook run comes
     * first.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        currentFrameLength = speedBar.getProgress() + 1;
        processingVideo = true;
        encodeFlipBook();
        listener.onProcessStarted();
    }

    /**
     * While an item is dragged, the send button, colour bar and speed button are hidden, the tools
     * are dimmed, and the remove button grows in.
     */
    private void showRemoveButton() {
        listener.toggleSendButton(false);
        dimmedLayoutTools.setVisibility(VISIBLE);
        AnimationsHelper.growAnimation(removeButton, true);
        AnimationsHelper.toggleAlphaView(colorsView, 1, 0);
        AnimationsHelper.toggleView(speedModeButton, 1f, 0f);
    }

    /**
     * The colour bar comes back for the dragged item unless it was dropped on the remove button.
     */
    private void hideRemoveButton() {
        dimmedLayoutTools.setVisibility(GONE);
        removeButton.setVisibility(GONE);
        if (!removing) {
            showColors();
        }
    }

    /**
     * Brings back the text button, and the speed button when it is allowed, then animates
     * currentItemView away; the view leaves the overlay when the animation ends.
     */
    public void removeCurrentItem() {
        if (!processingVideo && getFrames().size() > 1) {
            AnimationsHelper.toggleView(speedModeButton, 0f, 1f);
        }

        AnimationsHelper.toggleView(textModeButton, 0f, 1f);
        shrinkAnimation(currentItemView);
    }

    /**
     * Grows the item by 10% over 100 ms, then scales it to 0 over 200 ms while it fades out; the
     * fade has no duration set, so it takes the default 300 ms and ends with the scale. A scale of
     * 1.5, for example, goes to 1.65 and then to 0, after which the view is removed from the
     * overlay.
     */
    private void shrinkAnimation(final CanvasItemView view) {
        float scaleX = view.getScaleX();
        float scaleY = view.getScaleY();
        // From a zero scale both steps would run from 0 to 0, so 1 is used instead.
        if (scaleX == 0) {
            scaleX = 1f;
            scaleY = 1f;
        }

        ObjectAnimator animateXGrow = ObjectAnimator.ofFloat(view, "scaleX", scaleX, scaleX * 1.1f);
        ObjectAnimator animateYGrow = ObjectAnimator.ofFloat(view, "scaleY", scaleY, scaleY * 1.1f);

        final AnimatorSet growAnimator = new AnimatorSet();
        growAnimator.setInterpolator(new DecelerateInterpolator());
        growAnimator.setDuration(100);
        growAnimator.playTogether(animateXGrow, animateYGrow);

        ObjectAnimator animateXShrink = ObjectAnimator.ofFloat(view, "scaleX", scaleX * 1.1f, 0);
        ObjectAnimator animateYShrink = ObjectAnimator.ofFloat(view, "scaleY", scaleY * 1.1f, 0);

        final AnimatorSet shrinkAnimator = new AnimatorSet();
        shrinkAnimator.setInterpolator(new DecelerateInterpolator());
        shrinkAnimator.setDuration(200);
        shrinkAnimator.playTogether(animateXShrink, animateYShrink);


        final AnimatorSet scaleAnimator = new AnimatorSet();
        scaleAnimator.playSequentially(growAnimator, shrinkAnimator);

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);

        final AnimatorSet fadeAnimator = new AnimatorSet();
        fadeAnimator.playTogether(scaleAnimator, fadeOut);

        fadeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    layoutItems.removeView(view);
                    FlipbookView.this.invalidate();
                } catch (Exception e) {

                } finally {
                    // Listeners are cleared in finally, whether or not the removal throws.
                    fadeAnimator.removeAllListeners();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        fadeAnimator.start();
    }

    /**
     * Marks the remove button red and animates it from 1 to 1.2 and the item from 1 to 0.8 while
     * the item is over the button, and reverses this on leaving; removeMode keeps each step from
     * running twice. The item is not grown back when it is being removed, since it is about to
     * shrink away. Ghost mode is set on every call, so currentItemView must not be null.
     */
    private void setRemoveMode(boolean remove) {
        if (remove) {
            if (!removeMode) {
                removeMode = true;
                removeImage.setColorFilter(Color.RED);
                removeImage.setBackgroundResource(R.drawable.nordeno_remove_border_active);
                AnimationsHelper.toggleView(removeButton, 1f, 1.2f);
                AnimationsHelper.toggleView(currentItemView, 1f, 0.8f);
            }
        } else {
            if (removeMode) {
                removeMode = false;
                if (!removing) {
                    AnimationsHelper.toggleView(currentItemView, 0.8f, 1f);
                }
                AnimationsHelper.toggleView(removeButton, 1.2f, 1f);
                removeImage.clearColorFilter();
                removeImage.setBackgroundResource(R.drawable.nordeno_remove_border_inactive);
            }
        }

        currentItemView.setGhostMode(remove);
    }

    /**
     * Polls every 10 ms until the VideoView reports playing, then waits 200 ms and fades the still
     * frame out over 500 ms to uncover the video beneath. Each poll posts a new runnable, and
     * polling goes on for as long as playback has not started.
     */
    private Runnable getRunnableStartVideo() {
        return new Runnable() {
            @Override
            public void run() {
                if (!frameVideo.isPlaying()) {
                    frameVideo.postDelayed(getRunnableStartVideo(), 10);
                } else {
                    frameVideo.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AnimationsHelper.toggleAlphaView(frameImage, 1, 0, 500);
                        }
                    }, 200);
                }
            }
        };
    }

    /**
     * Setting the path starts preparation; the prepared listener in initialize then starts looping
     * playback.
     */
    private void showVideo() {
        frameVideo.setVisibility(VISIBLE);
        frameVideo.setVideoPath(fileVideo);
    }

    /**
     * Copies the original picture to newFramePath off the UI thread, then runs onCropImage on the
     * UI thread. Both paths are read from fields, so they must stay unchanged while the task runs.
     */
    class CopyFile extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            onCropImage();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            publishProgress();
            FilesHelper.copyFile(originalFramePath, newFramePath);
            return null;
        }
    }

    /**
     * Follows item drags over the remove button: entering arms remove mode, leaving disarms it, a
     * drop sets removing, and the end of the drag carries out the removal on posted runnables.
     */
    public class RemoveDragEventListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View view, DragEvent event) {
            // Check if the dragged event contains a text data and return true. Return false otherwise.
            boolean isEventHandled;

            if (event.getLocalState() != null &&
                    event.getLocalState().equals(CANVAS)) {
                int action = event.getAction();
                switch (action) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        endedDragOnMovingAlreadyCalled = false;
                        // Returning true here for the plain text clip that onTouch creates
                        // subscribes this listener to the rest of the drag.
                        isEventHandled = event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
                        removing = false;
                        setRemoveMode(false);
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        setRemoveMode(true);
                        isEventHandled = false;
                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        if (currentItemView != null) {
                            // Event coordinates are relative to the remove button here, so its
                            // position is added to keep the item under the finger while over it.
                            currentItemView.setNewPosition(removeButton.getX() + event.getX(), removeButton.getY() + event.getY());
                        }
                        isEventHandled = false;
                        break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        setRemoveMode(false);
                        isEventHandled = false;
                        break;
                    case DragEvent.ACTION_DROP:
                        removing = true;
                        isEventHandled = true;
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        // Posted so it runs after this event returns. When removing,
                        // endedDragOnMoving runs first while currentItemView is still set, and the
                        // nested post then shrinks the item away, clears the field and unselects.
                        currentItemView.post(new Runnable() {
                            @Override
                            public void run() {
                                setRemoveMode(false);
                                if (removing) {
                                    hideColors();
                                    currentItemView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeCurrentItem();
                                            currentItemView = null;
                                            listener.onItemUnSelected();
                                        }
                                    });

                                }

                                endedDragOnMoving();
                            }
                        });

                        isEventHandled = true;
                        break;
                    default:
                        isEventHandled = false;
                }
            } else {
                isEventHandled = false;
            }

            return isEventHandled;
        }
    }

    /**
     * Moves the dragged item across the main layout: location and drop events place it at the
     * event point, and the end of the drag goes to endedDragOnMoving. Both listeners receive
     * ACTION_DRAG_ENDED, and the flag checked there lets only the first posted call act.
     */
    public class DragCanvasEventListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View view, DragEvent event) {
            // Check if the dragged event contains a text data and return true. Return false otherwise.
            boolean isEventHandled;

            if (event.getLocalState() != null &&
                    event.getLocalState().equals(CANVAS)) {

                int action = event.getAction();
                switch (action) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        endedDragOnMovingAlreadyCalled = false;
                        isEventHandled = event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        isEventHandled = true;
                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        if (currentItemView != null) {
                            currentItemView.setNewPosition(event.getX(), event.getY());
                        }
                        isEventHandled = true;
                        break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        isEventHandled = true;
                        break;
                    case DragEvent.ACTION_DROP:
                        if (currentItemView != null) {
                            currentItemView.setNewPosition(event.getX(), event.getY());
                        }
                        isEventHandled = true;
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        currentItemView.post(new Runnable() {
                            @Override
                            public void run() {
                                endedDragOnMoving();
                            }
                        });

                        isEventHandled = true;
                        break;
                    default:
                        isEventHandled = false;
                }
            } else {
                isEventHandled = false;
            }

            return isEventHandled;
        }
    }

    /**
     * Computes a blurred background of screen size from a frame's picture off the UI thread and
     * crossfades it in. The blur is stored on the frame so that showing the frame again reuses it;
     * if decoding or blurring throws, the result is null and the background stays as it is.
     */
    public class BlurImage extends AsyncTask<Frame, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Frame... frames) {
            // If the blur bitmap is set in the frame it indicates that it has been calculated previously
            Bitmap result;
            if (frames[0].getBlurBitmap() == null) {
                try {
                    String path = frames[0].getAlbumImage().getImage().getSource();
                    Bitmap bitmap = ImagesHelper.centerCrop(path, ResourcesHelper.getScreenSize().x, ResourcesHelper.getScreenSize().y);
                    result = ImagesHelper.fastBlur(bitmap, 8, 8);
                    frames[0].setBlurBitmap(result);
                } catch (Exception e) {
                    result = null;
                }
            } else {
                result = frames[0].getBlurBitmap();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            if (bitmap != null && getContext() != null) {
                // Add transition from current background to new background.
                Drawable previousDrawable = new ColorDrawable(getResources().getColor(android.R.color.transparent));

                // When the current background is already a transition, its second layer is the
                // blur shown last, so the new fade starts from that image instead of nesting
                // transitions.
                if (backgroundImage.getDrawable() instanceof TransitionDrawable) {
                    previousDrawable = ((TransitionDrawable) backgroundImage.getDrawable()).getDrawable(1);
                }
                Drawable[] drawables = {
                        previousDrawable,
                        new BitmapDrawable(getResources(), bitmap)
                };
                TransitionDrawable td = new TransitionDrawable(drawables);

                backgroundImage.setImageDrawable(td);
                td.startTransition(ANIMATION_TIME);
            }
        }
    }

    /**
     * Renders each frame to a numbered JPEG in a fresh temp directory, then calls encodeFlipBook
     * on the UI thread. The frame list is read in onPreExecute on the UI thread, and the start
     * callback fires only with more than one frame, the same condition encodeFlipBook uses to
     * encode.
     */
    class PrepareFlipBook extends AsyncTask<Void, Void, Void> {

        private ArrayList<Frame> frames;

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            listener.onProgress();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            encodeFlipBook();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            frames = framesCarouselView.getFrames();
            if (frames.size() > 1) {
                listener.onCreateVideoStarted();
            }
        }

        @Override
        protected Void doInBackground(Void... values) {

            // Starts from an empty directory, so only this run's files are present.
            FilesHelper.destroyTmpDir();
            FilesHelper.createTmpDir();

            int fileIndex = 0;
            int index = 0;
            SaveBitmapsHelper helper = new SaveBitmapsHelper();
            // One square RGB_565 bitmap of screen width serves as the drawing surface for every
            // frame in turn.
            Bitmap bmp = Bitmap.createBitmap(ResourcesHelper.getScreenSize().x, ResourcesHelper.getScreenSize().x, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmp);
            String destination = null;

            int total = frames.size();
            for (Frame frame : frames) {
                // Percent done before each frame, e.g. 4 frames report 0, 25, 50 and 75.
                FFmpegUtils.progress(index * 100 / total);
                destination = FilesHelper.getTmpDirectory() + "/" + String.format(Locale.ENGLISH, FLIPBOOK_FILE_FORMAT, fileIndex);

                // The frame records which file it became.
                frame.setFlipbookFrame(destination);
                helper.drawBackground(frame.getPath(), canvas);

                // Files are written at half the screen width, e.g. 1080 px gives 540 x 540 JPEGs
                // at quality 100.
                Bitmap mutableBitmap = Bitmap.createScaledBitmap(bmp, ResourcesHelper.getScreenSize().x / 2, ResourcesHelper.getScreenSize().x / 2, true);
                try {
                    FileOutputStream out = new FileOutputStream(new File(destination));
                    mutableBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                fileIndex++;
                // Each written frame publishes progress, which onProgressUpdate forwards to the
                // listener.
                publishProgress();
                index++;
            }

            // Add a duplicate of the last frame at the end of the video.
            FilesHelper.copyFile(destination, FilesHelper.getTmpDirectory() + "/" + String.format(Locale.ENGLISH, FLIPBOOK_FILE_FORMAT, fileIndex));
            // With 3 frames the directory now holds flipbook-0 to flipbook-3.jpg, the last one a
            // copy of flipbook-2.
            helper.clean();
            return null;
        }
    }

    /**
     * Callbacks through which the view asks its host to show or hide the keyboard, the send button
     * and progress, and reports mode and item changes. onCreateVideoStarted precedes a full
     * preparation of more than one frame, onProcessStarted precedes a re-encode from the speed
     * slider, and encodeFlipBook reports the end of its work with onProcessEnded followed by
     * onCreateVideoFinished.
     */
    public interface FlipbookListener {
        void onColorsMode();

        void onCreateVideoFinished();

        void onCreateVideoStarted();

        /**
         * Sent as 1 and 1 for a square crop.
         */
        void onCropImage(String originalPath, String newPath, int aspectX, int aspectY);

        void onEmptyFrames();

        void onHideKeyboard(View view);

        void onItemSelected();

        void onItemUnSelected();

        void onNewStampAdded();

        void onOptions(boolean enabled);

        void onPreviewMode(boolean enabled);

        void onProcessEnded();

        void onProcessStarted();

        void onProgress();

        void onSetFrame();

        void onShowKeyboard(View view);

        void onSpeedMode(boolean enabled);

        /**
         * noItems is true on open, and on close only when the overlay holds no item.
         */
        void onTextMode(boolean enabled, boolean noItems);

        void toggleSendButton(boolean visible);
    }
}
