/*
 * Provides an abstract editing surface that layers stickers, text items, free-hand drawing, a
 * border and an animated theme over a background image or video, and reports selection, edit-mode
 * and keyboard changes to an EditToolsListener. initialize() inflates the subclass layout, finds
 * the child views and registers this object as their click, touch, drag, text and picker listener,
 * so almost all control flows back through methods of this class. The mode field and
 * currentItemView together decide which tool is open and which canvas item is selected, and
 * exitMode() and removeOptionMode() return the surface to its idle state. Moving and deleting
 * items uses the platform drag-and-drop framework: two drag listeners react only to drags tagged
 * with CANVAS, and both finish in endedDragOnMoving(). mFrame, editToolsConfig, sdkResponse and
 * listener are used without null checks, so setFrame, setEditToolsConfig, setSdkResponse and
 * setEditToolsListener have to be called before the tools are used.
 */
package com.nordeno.android.sdk.ui.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.adapters.FontsAdapter;
import com.nordeno.android.sdk.api.model.SnapItemsResponse;
import com.nordeno.android.sdk.helpers.AnimationsHelper;
import com.nordeno.android.sdk.helpers.LogInternal;
import com.nordeno.android.sdk.helpers.PreferencesHelper;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.helpers.TrackingHelper;
import com.nordeno.android.sdk.helpers.Utilities;
import com.nordeno.android.sdk.imageloader.RemoteImageView;
import com.nordeno.android.sdk.models.EditToolsConfig;
import com.nordeno.android.sdk.models.Frame;
import com.nordeno.android.sdk.models.FrameItem;
import com.nordeno.android.sdk.models.PackIconImage;
import com.nordeno.android.sdk.models.SDKResponse;
import com.nordeno.android.sdk.models.SavedPaintedPath;
import com.nordeno.android.sdk.opengl.filters.Filter;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements every child callback interface so that one instance receives all events from its own
 * child views. Subclasses supply the layout, the extra views, the background rendering, bitmap
 * capture for colour sampling and how a filter is applied.
 */
public abstract class EditToolsBaseView extends FrameLayout implements DrawingView.OnDrawingListener,
        View.OnClickListener, View.OnTouchListener, BrushesView.BrushesListener, StampsView.StickersListener,
        TextWatcher, AdapterView.OnItemClickListener, CanvasItemView.CanvasItemActions,
        CustomEditText.KeyboardListener, FiltersPickerView.FiltersListener, StylesPickerView.StylesListener,
        ColorPickerView.ColorGradientListener {
    /**
     * Local-state tag passed to startDrag in onTouch. Both drag listeners ignore any drag whose
     * local state is not equal to this value, so only item drags started here move or delete
     * items.
     */
    private static final String CANVAS = "canvas";

    protected EditToolsListener listener;
    private ImageView alignText;
    private ImageView removeImage;
    /**
     * Set on ACTION_DROP over the remove button and cleared when a drag starts. While true, the
     * dragged item is about to be deleted, so hideRemoveButton, setRemoveMode and
     * endedDragOnMoving skip the steps that would restore or unselect it.
     */
    private boolean removing;
    /**
     * Whether the dragged item is currently hovering over the remove button. setRemoveMode uses it
     * so the scale and tint changes run only when the state actually changes.
     */
    private boolean removeMode;
    private View dimmedLayout;
    private View dimmedLayoutOverlay;
    private View buttonsBackground;
    private View textLayout;
    private View stamps;
    private View styles;
    private EditToolsConfig editToolsConfig;
    private View text;
    private View draw;
    /**
     * Tool panel that showTools fades in and hideTools fades out; showText sets it to null so
     * removeOptionMode skips the fade for text mode.
     */
    private View showingView;
    private CustomEditText editText;
    private TextView dummyText;
    private ArrayList<String> fontsItems = new ArrayList<>();
    private FontsAdapter fontsAdapter;
    private ListView fontsListView;
    /**
     * Both drag listeners receive ACTION_DRAG_ENDED and each one posts endedDragOnMoving. This
     * flag is reset on ACTION_DRAG_STARTED and makes that cleanup run only once per drag.
     */
    private boolean endedDragOnMovingAlreadyCalled = false;
    /**
     * The selected canvas item, or null when nothing is selected. coloredItem, onColorSelected,
     * removeCurrentItem and the drag listeners all act on it.
     */
    private CanvasItemView currentItemView;
    private Frame mFrame;
    private DrawingView drawingView;
    private FrameLayout layoutItems;
    private RemoteImageView imageBorder;
    private StampsView stampsView;
    private String themeUrl;
    private BrushesView drawingBrushes;
    private ColorPickerView mColorPicker;
    /**
     * Tint applied to the border image; sdkResponse receives it together with the border file.
     */
    private int imageBorderColor;
    /**
     * Path of the current border; null means no border, and showBorder then resets the border
     * view.
     */
    private String imageBorderFile;
    /**
     * Indicate gravity state of text to apply when adding to canvas
     */
    private int textGravity = Gravity.START;
    private SDKResponse sdkResponse;
    private RemoteImageView overlayTheme;
    /**
     * Computed only in landscape by setNavigationBar and stays false in portrait. setTextMode uses
     * it to decide whether the navigation bar height is added to the padding.
     */
    private boolean bottomNavigationBar;
    private StylesPickerView stylesPickerView;
    private FiltersPickerView filtersPickerView;
    private ObjectAnimator filtersAnimation;
    private ObjectAnimator stylesAnimation;
    /**
     * hasStyle and hasFilter are combined by hasFilter(), so either an applied style or an applied
     * filter counts.
     */
    private boolean hasStyle = false;
    private boolean hasFilter = false;
    private View filterPickerHeader;
    private View effectsButton;
    private View bordersButton;
    private View filtersButton;
    /**
     * Screen-sized buffer used for colour picking. onPickerColorSelected clears it, the subclass
     * supplies the background through setBitmapForColorPicker, the overlays are drawn on top, and
     * onTouch reads pixels from it.
     */
    private Bitmap screenBitmap;
    private Canvas screenCanvas;
    /**
     * True from onPickerColorSelected until the next ACTION_UP on layoutItems. While it is set,
     * touches on layoutItems sample colours and touches on items are not consumed.
     */
    private boolean colorPickerMode = false;
    private View removeButton;
    /**
     * This view's position in the window. addFrameItem fills it on demand while the top offset is
     * still 0, and passes index 1 (the top offset) to each new item.
     */
    private int[] locations = new int[2];
    /**
     * Current tool. Every value except NONE counts as editing in isEditing().
     */
    private Modes mode = Modes.NONE;

    /**
     * Every constructor ends in initialize(), which calls the abstract getLayoutId() and
     * createViews() before the subclass constructor body and field initialisers have run. Subclass
     * overrides therefore cannot rely on their own instance fields being set yet.
     */
    public EditToolsBaseView(Context context) {
        super(context);

        initialize();
    }

    public EditToolsBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public EditToolsBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize();
    }

    /**
     * Stores the frame and shows the tool icons after the platform short animation time, posted on
     * the stamps view. Each icon check reads editToolsConfig, so the config has to be set before
     * the delayed runnable runs.
     */
    public void setFrame(Frame frame) {
        mFrame = frame;

        stamps.postDelayed(new Runnable() {
            @Override
            public void run() {
                showToolsButtons();
            }
        }, getResources().getInteger(android.R.integer.config_shortAnimTime));
    }

    /**
     * The styles tool is offered only for picture frames, never for video frames, and only when
     * the config enables it.
     */
    private void showStylesIcon() {
        if (editToolsConfig.enableStyles() && mFrame.getType() == Frame.ClipType.PICTURE)
            AnimationsHelper.toggleView(styles, 0, 1);
    }

    private void showDrawIcon() {
        if (editToolsConfig.enableDrawing())
            AnimationsHelper.toggleView(draw, 0, 1);
    }

    private void showTextIcon() {
        if (editToolsConfig.enableText())
            AnimationsHelper.toggleView(text, 0, 1);
    }

    /**
     * The stamps icon appears when any of stickers, overlays or themes is enabled, because all
     * three are chosen from the same stamps panel.
     */
    private void showStampsIcon() {
        if (editToolsConfig.enableStickers() ||
                editToolsConfig.enableOverlays() ||
                editToolsConfig.enableThemes()) {
            AnimationsHelper.toggleView(stamps, 0, 1);
        }
    }

    /**
     * Re-runs the per-tool visibility checks, for example after the config or the frame type has
     * changed.
     */
    public void updateIcons() {
        showToolsButtons();
    }

    /**
     * @return The main view of items.
     */
    public View getItemsView() {
        return layoutItems;
    }

    /**
     * @return The border view
     */
    public View getBorderView() {
        return imageBorder;
    }

    /**
     * @return The main view drawing.
     */
    public View getDrawingView() {
        return drawingView;
    }

    /**
     * Casts the context to Activity, so this view must be inflated with an Activity context. In
     * landscape, the visible frame width is compared with the screen width: with a screen width of
     * 1920 and a visible width of 1920 the navigation bar is taken to be at the bottom, while a
     * visible width of 1794 means the bar takes side space.
     */
    private void setNavigationBar() {
        Rect r = new Rect();
        ((Activity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

        if (!isPortrait())
            bottomNavigationBar = r.width() == ResourcesHelper.getScreenSize().x;
    }

    /**
     * The order matters: the fonts are collected before the adapter is built, the layout is
     * inflated before any findViewById, createViews runs right after inflation, and the pickers
     * are found before setImageBorder or setEditToolsConfig can use them. The colour buffer is
     * allocated last.
     */
    protected void initialize() {
        setNavigationBar();

        // Each entry is an asset path that onItemClick later passes to Typeface.createFromAsset,
        // and the adapter shows rows in the same order.
        for (String typeFace : SDKApplication.getPacks().getFonts()) {
            fontsItems.add(typeFace);
        }

        fontsAdapter = new FontsAdapter(getContext(), fontsItems);

        // Inflating with this as the root attaches the layout's views as direct children, which is
        // why the lookups below use this view's findViewById.
        inflate(getContext(), getLayoutId(), this);

        createViews();

        overlayTheme = (RemoteImageView) findViewById(R.id.nordeno_overlay_theme);
        // Placeholder 0 and no transition, so the theme and border images appear at once without a
        // fade or a default image.
        overlayTheme.setPlaceHolderResource(0);
        overlayTheme.setEnableTransition(false);

        imageBorder = (RemoteImageView) findViewById(R.id.nordeno_image_border);
        imageBorder.setPlaceHolderResource(0);
        imageBorder.setEnableTransition(false);

        dummyText = (TextView) findViewById(R.id.nordeno_dummy_text);

        drawingView = (DrawingView) findViewById(R.id.nordeno_drawing_view);
        // Strokes stay disabled until showDrawing enables them, so touches on the canvas do not
        // paint while another tool is open.
        drawingView.setCanDraw(false);
        drawingView.setOnDrawingListener(this);

        layoutItems = (FrameLayout) findViewById(R.id.nordeno_layout_items);
        layoutItems.setOnClickListener(this);
        layoutItems.setOnTouchListener(this);
        // Taps on empty canvas close the current mode through onClick, and no click sound is
        // played for them.
        layoutItems.setSoundEffectsEnabled(false);

        removeButton = findViewById(R.id.nordeno_remove_button);
        removeButton.setVisibility(GONE);
        // The remove button gets its own drag listener. Drag events it receives carry coordinates
        // relative to the button, which that listener converts back to this view's space.
        removeButton.setOnDragListener(new RemoveDragEventListener());

        dimmedLayout = findViewById(R.id.nordeno_dimmed_layout_tools);
        dimmedLayout.setVisibility(GONE);

        dimmedLayoutOverlay = findViewById(R.id.nordeno_dimmed_overlay_layout_tools);
        // INVISIBLE rather than GONE, so the overlay keeps its layout size while hidden.
        dimmedLayoutOverlay.setVisibility(INVISIBLE);

        buttonsBackground = findViewById(R.id.nordeno_buttons_background);

        removeImage = (ImageView) findViewById(R.id.nordeno_remove_image);

        drawingBrushes = (BrushesView) findViewById(R.id.nordeno_drawing_brushes);
        drawingBrushes.setBrushesListener(this);
        drawingBrushes.setVisibility(GONE);

        // Copies the brushes panel's default colour and size into the drawing view so the first
        // stroke matches the selected brush.
        setBrushesColorAndSize();

        stampsView = (StampsView) findViewById(R.id.nordeno_stamps_layout);
        stampsView.setStickersListener(this);
        stampsView.setVisibility(GONE);

        textLayout = findViewById(R.id.nordeno_text_layout);
        textLayout.setVisibility(GONE);

        alignText = (ImageView) findViewById(R.id.nordeno_align);
        // The alignment button stays dimmed and has no click listener until onTextChanged sees at
        // least one character.
        alignText.setAlpha(0.2f);

        editText = (CustomEditText) findViewById(R.id.nordeno_edit_text);
        editText.setGravity(Gravity.START);
        editText.setOnKeyboardListener(this);
        // On the IME Done action: with empty text, text mode closes; otherwise the mode becomes
        // TEXT_SELECTION and the fonts list opens, padded for the status bar at the top and one
        // tap size at the bottom. Returning false lets the default editor action handling run as
        // well.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    listener.onKeyboardChanged(false);

                    if (editText.getText().length() == 0) {
                        listener.onHideKeyboard();
                        setTextMode(false);
                    } else {
                        mode = Modes.TEXT_SELECTION;
                        fontsListView.setPadding(0, Utilities.statusBarHeight, 0, ResourcesHelper.getDimensionPixelSize(R.dimen.nordeno_tap_size));
                        showFontsList();
                    }
                }

                return false;
            }
        });

        fontsListView = (ListView) findViewById(R.id.nordeno_fonts_list);
        fontsListView.setVisibility(INVISIBLE);
        fontsListView.setAdapter(fontsAdapter);
        fontsListView.setOnItemClickListener(this);
        fontsListView.setClipToPadding(true);
        // Starting padding keeps the first rows below the action bar and status bar. setTextMode
        // and the Done handler replace it later.
        fontsListView.setPadding(0, Utilities.actionBarHeight + Utilities.statusBarHeight, 0, 0);

        stamps = findViewById(R.id.nordeno_stamps);
        stamps.setVisibility(GONE);

        styles = findViewById(R.id.nordeno_styles);
        styles.setVisibility(GONE);

        text = findViewById(R.id.nordeno_text);
        text.setVisibility(GONE);

        draw = findViewById(R.id.nordeno_draw);
        draw.setVisibility(GONE);

        // All four tool icons are dispatched by id in onClick.
        stamps.setOnClickListener(this);
        styles.setOnClickListener(this);
        text.setOnClickListener(this);
        draw.setOnClickListener(this);

        mColorPicker = (ColorPickerView) findViewById(R.id.nordeno_colors_view);
        mColorPicker.setVisibility(GONE);
        mColorPicker.setColorGradientListener(this);

        initializeFiltersPicker();
        initializeStylesPicker();

        // Sized to the full screen so that onTouch can index it directly with raw screen
        // coordinates.
        screenBitmap = Bitmap.createBitmap(ResourcesHelper.getScreenSize().x, ResourcesHelper.getScreenSize().y, Bitmap.Config.ARGB_8888);
        screenCanvas = new Canvas(screenBitmap);
    }

    /**
     * Sets the border of the image.
     *
     * @param imageBorder The path to the border
     * @param color       The color for the border
     */
    public void setImageBorder(String imageBorder, int color) {
        imageBorderFile = imageBorder;
        imageBorderColor = color;

        filtersPickerView.setBorderColor(color);

        showBorder();
    }

    /**
     * Loads the border at full-screen size with a rotation of 90 in landscape and 0 in portrait,
     * then tints it. With no border file, the image and its tint are cleared.
     */
    public void showBorder() {
        if (imageBorderFile != null) {
            this.imageBorder.loadImage(imageBorderFile, new PointF(ResourcesHelper.getScreenSize().x, ResourcesHelper.getScreenSize().y), isPortrait() ? 0 : 90);
            this.imageBorder.setColorFilter(imageBorderColor);
        } else {
            this.imageBorder.reset();
            this.imageBorder.clearColorFilter();
        }
    }

    @Override
    public void onDrawingFinished() {
        drawingBrushes.setVisibility(GONE);
        AnimationsHelper.toggleAlphaView(drawingBrushes, 0, 1);
        buttonsBackground.setVisibility(GONE);
        AnimationsHelper.toggleAlphaView(buttonsBackground, 0, 1);
        mFrame.setDrawing(drawingView.saveDrawing(mFrame.getDrawingPaths()));
        TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_draw_stroke);
        listener.onDrawingFinished();
    }

    @Override
    public void onDrawingStarted() {
        AnimationsHelper.toggleAlphaView(buttonsBackground, 1, 0);
        AnimationsHelper.toggleAlphaView(drawingBrushes, 1, 0);
        listener.onDrawingStarted();
    }

    @Override
    public void onDraw(float x, float y) {

    }

    @Override
    public void onUpdate() {

    }

    /**
     * True when a style or a filter is applied.
     */
    public boolean hasFilter() {
        return hasStyle || hasFilter;
    }

    /**
     * True when there is a border, any drawn stroke, or at least one canvas item.
     */
    public boolean hasOverlay() {
        return imageBorderFile != null || drawingView.hasDrawing() || layoutItems.getChildCount() > 0;
    }

    public boolean hasTheme() {
        return themeUrl != null;
    }

    public String getThemeUrl() {
        return themeUrl;
    }

    @Override
    public void onClick(View view) {
        LogInternal.error("ONCLICK " + view);

        hideActions(getResources().getInteger(android.R.integer.config_longAnimTime));
        hideColors();
        currentItemView = null;

        if (view.getId() == R.id.nordeno_layout_items) {
            listener.onLayoutClick();

            exitMode();
        } else if (view.getId() == R.id.nordeno_align) {
            changeAlign();
        } else if (view.getId() == R.id.nordeno_draw) {
            showDrawing();
        } else if (view.getId() == R.id.nordeno_stamps) {
            showStamps();
        } else if (view.getId() == R.id.nordeno_styles) {
            showStyles();
        } else if (view.getId() == R.id.nordeno_text) {
            showText();
        } else if (view.getId() == R.id.nordeno_filters_filters_landscape) {
            changeFilters(FiltersPickerView.Modes.FILTERS);
        } else if (view.getId() == R.id.nordeno_filters_effects_landscape) {
            changeFilters(FiltersPickerView.Modes.EFFECTS);
        } else if (view.getId() == R.id.nordeno_filters_borders_landscape) {
            changeFilters(FiltersPickerView.Modes.BORDERS);
        }
    }

    /**
     * Casts every child of layoutItems to CanvasItemView. layoutItems must hold only items added
     * through addFrameItem, or this loop throws ClassCastException. The handles are hidden at the
     * given speed.
     */
    public void hideActions(int speed) {
        for (int i = 0; i < layoutItems.getChildCount(); i++) {
            CanvasItemView item = ((CanvasItemView) layoutItems.getChildAt(i));
            if (item.isShowingActions()) {
                item.hideActions(speed);
            }
        }
    }

    /**
     * Same loop as above, but uses the item's own default hide speed.
     */
    public void hideActions() {
        for (int i = 0; i < layoutItems.getChildCount(); i++) {
            CanvasItemView item = ((CanvasItemView) layoutItems.getChildAt(i));
            if (item.isShowingActions()) {
                item.hideActions();
            }
        }
    }

    @Override
    public void onScaleStart(CanvasItemView item) {
        listener.onItemSelected(item, false);
    }

    @Override
    public void onScaleEnd(CanvasItemView item) {
        listener.onItemUnSelected(item, false);
    }

    /**
     * Wraps a chosen sticker, overlay or font in a FrameItem. For a font, the size comes from
     * dummyText's current measured size, the text from the edit field and the alignment from
     * textGravity. Colourable items sync the picker to their tint, and snap stickers also send
     * their id and keyword to tracking.
     */
    private void addCanvasItemView(PackIconImage packIconImage) {
        FrameItem frameItem = new FrameItem();
        frameItem.setPackIconImage(packIconImage);

        if (frameItem.isFont()) {
            frameItem.setSize(new PointF(dummyText.getWidth(), dummyText.getHeight()));
            frameItem.setText(editText.getText().toString());
            frameItem.setTextSize(getResources().getDimension(R.dimen.nordeno_default_text_item_size));
            frameItem.setTextAlign(textGravity);
        }

        currentItemView = addFrameItem(frameItem, true);

        if (coloredItem())
            mColorPicker.setSelectedColor(currentItemView.getColorFilter());

        listener.onNewStampAdded();

        TrackingHelper.trackEvent(R.string.nordeno_category_tools, TrackingHelper.getItemAction(packIconImage), packIconImage.getName());

        if (packIconImage.getSnapItem() != null)
            TrackingHelper.trackSnap(packIconImage.getSnapItem().getId(), packIconImage.getSnapItem().getKeyword());
    }

    /**
     * Fetches the window location while its top offset is still 0, so the lookup is repeated until
     * the view has a non-zero position. The view is added to layoutItems before setData, and the
     * item is also added to the frame model. removeCurrentItem removes it from both again.
     */
    private CanvasItemView addFrameItem(FrameItem item, boolean animate) {
        if (locations[1] == 0)
            getLocationInWindow(locations);

        CanvasItemView canvasItemView = new CanvasItemView(getContext());
        canvasItemView.setCanvasItemActions(this);
        layoutItems.addView(canvasItemView);

        if (animate) {
            AnimationsHelper.growAnimation(canvasItemView, false);
        }

        canvasItemView.setData(item, locations[1]);

        mFrame.addItem(item);

        return canvasItemView;
    }

    /**
     * Hides the tool icons while an item is being dragged.
     */
    private void hideUI() {
        resetButtonsBackgroundHeight();
        hideToolsButtons();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean consumed = false;

        if (view == layoutItems) {
            if (colorPickerMode) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    drawingBrushes.onPickerColorFinished();
                    mColorPicker.onPickerColorFinished();
                    colorPickerMode = false;

                    // Pairs with the onDrawingStarted sent by onPickerColorSelected when no item
                    // was selected.
                    if (currentItemView == null)
                        listener.onDrawingFinished();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Raw coordinates are screen-relative, which matches the screen-sized buffer.
                    // Rebuilding the colour with Color.rgb drops alpha: a half-transparent
                    // 0x80FF0000 pixel becomes opaque 0xFFFF0000.
                    int color = screenBitmap.getPixel((int) event.getRawX(), (int) event.getRawY());
                    int r = Color.red(color);
                    int b = Color.blue(color);
                    int g = Color.green(color);
                    drawingBrushes.setSelectedColor(Color.rgb(r, g, b));
                    mColorPicker.setSelectedColor(Color.rgb(r, g, b));
                }

                consumed = true;
            }
        } else {
            // While colour picking is active, item touches are returned unconsumed and cannot
            // start a drag.
            if (colorPickerMode)
                return consumed;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (isFiltersVisible())
                    toggleFilters();

                if (isStylesVisible())
                    toggleStyles();

                hideActions();

                // Only CanvasItemView children get this touch listener, through enableDrag, so the
                // cast holds for item touches.
                currentItemView = ((CanvasItemView) view);

                if (coloredItem())
                    mColorPicker.setSelectedColor(currentItemView.getColorFilter());

                showRemoveButton();

                hideUI();

                listener.onItemSelected(currentItemView, true);

                // Moving the item to the end of the child list makes it draw above the other
                // items, and it stays on top after the drag.
                layoutItems.bringChildToFront(currentItemView);

                ClipData.Item item = new ClipData.Item("");

                ClipData dragData = new ClipData("",
                        new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN},
                        item);

                // Offset of the finger from the item's position. A finger at raw x 300 on an item
                // at x 250 gives diffX 50. The offset is handed to the item before the platform
                // drag starts.
                float diffX = event.getRawX() - currentItemView.getX();
                float diffY = event.getRawY() - currentItemView.getY();

                currentItemView.startDrag(diffX, diffY);

                // The shadow is built from a fresh View that has never been laid out, so the
                // movement the user sees comes from the setNewPosition calls in the drag
                // listeners. The CANVAS local state lets those listeners recognise the drag.
                currentItemView.startDrag(dragData, new View.DragShadowBuilder(new View(getContext())), CANVAS, 0);
            }

            consumed = true;
        }

        return consumed;
    }

    /**
     * Dims the screen, hides the button background, grows the remove button in and fades out the
     * colour picker while an item is dragged.
     */
    private void showRemoveButton() {
        dimmedLayout.setVisibility(VISIBLE);
        buttonsBackground.setVisibility(GONE);
        AnimationsHelper.growAnimation(removeButton, true);
        AnimationsHelper.toggleAlphaView(mColorPicker, 1, 0);
    }

    /**
     * Restores the normal controls after a drag. The colour picker returns only when the item is
     * not being deleted.
     */
    private void hideRemoveButton() {
        buttonsBackground.setVisibility(VISIBLE);
        dimmedLayout.setVisibility(GONE);
        removeButton.setVisibility(GONE);

        if (!removing)
            showColors();
    }

    /**
     * Needs a selected item. Tracks the deletion by item type, removes the item from the frame
     * model right away, and removes its view from layoutItems only when shrinkAnimation ends.
     */
    public void removeCurrentItem() {
        if (currentItemView.getFrameItem().isSticker())
            TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_delete_stamp);
        else if (currentItemView.getFrameItem().isFont())
            TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_delete_text);
        else if (currentItemView.getFrameItem().isOverlay())
            TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_delete_overlay);

        mFrame.removeItem(currentItemView.getFrameItem());
        shrinkAnimation(currentItemView);
    }

    @Override
    public void onBrushSizeChanged() {
        setBrushesColorAndSize();
    }

    @Override
    public void onBrushColorChanged() {
        setBrushesColorAndSize();
    }

    @Override
    public void onUndoSelected() {
        drawingView.undo();
        TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_undo);
    }

    @Override
    public void onEraserSelected() {
        TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_erase);
    }

    /**
     * Copies the brushes panel's current colour and size into the drawing view; both brush
     * callbacks reuse it.
     */
    private void setBrushesColorAndSize() {
        drawingView.setColor(drawingBrushes.getCurrentBrushColor());
        drawingView.setSize(drawingBrushes.getCurrentBrushSize());
    }

    /**
     * Acts only on state changes. Entering tints the remove icon red, sets the active border,
     * grows the button from 1 to 1.2 and shrinks the item from 1 to 0.8. Leaving reverses these
     * steps, except that a deleted item is not grown back because shrinkAnimation takes it to
     * zero. Ghost mode is applied on every call.
     */
    private void setRemoveMode(boolean remove) {
        if (remove) {
            if (!removeMode) {
                removeMode = true;
                removeImage.setColorFilter(Color.RED);
                removeImage.setBackgroundResource(R.drawable.nordeno_remove_border_active);
                AnimationsHelper.toggleView(removeButton, 1, 1.2f);
                AnimationsHelper.toggleView(currentItemView, 1, 0.8f);
            }
        } else {
            if (removeMode) {
                removeMode = false;

                if (!removing)
                    AnimationsHelper.toggleView(currentItemView, 0.8f, 1);

                AnimationsHelper.toggleView(removeButton, 1.2f, 1);
                removeImage.clearColorFilter();
                removeImage.setBackgroundResource(R.drawable.nordeno_remove_border_inactive);
            }
        }

        currentItemView.setGhostMode(remove);
    }

    /**
     * Grows the item by 10% over 100 ms, then shrinks it to 0 over 200 ms, while the alpha fades
     * from 1 to 0 with the default 300 ms duration. A scale of 2 therefore goes 2 → 2.2 → 0. A
     * current X scale of 0 is treated as 1, so the animation never starts from nothing.
     */
    private void shrinkAnimation(final CanvasItemView view) {
        float currentScaleX = view.getScaleX();
        float currentScaleY = view.getScaleY();

        if (currentScaleX == 0) {
            currentScaleX = 1;
            currentScaleY = 1;
        }

        ObjectAnimator animateXGrow = ObjectAnimator.ofFloat(view, View.SCALE_X, currentScaleX,
                currentScaleX * 1.1f);
        ObjectAnimator animateYGrow = ObjectAnimator.ofFloat(view, View.SCALE_Y, currentScaleY,
                currentScaleY * 1.1f);


        final AnimatorSet growAnimator = new AnimatorSet();
        growAnimator.setInterpolator(new DecelerateInterpolator());
        growAnimator.setDuration(100l);
        growAnimator.playTogether(animateXGrow, animateYGrow);

        ObjectAnimator animateXShrink = ObjectAnimator.ofFloat(view, View.SCALE_X,
                currentScaleX * 1.1f,
                0f);
        ObjectAnimator animateYShrink = ObjectAnimator.ofFloat(view, View.SCALE_Y,
                currentScaleY * 1.1f,
                0f);

        final AnimatorSet shrinkAnimator = new AnimatorSet();
        shrinkAnimator.setInterpolator(new DecelerateInterpolator());
        shrinkAnimator.setDuration(200l);
        shrinkAnimator.playTogether(animateXShrink, animateYShrink);

        final AnimatorSet scaleAnimator = new AnimatorSet();
        scaleAnimator.playSequentially(growAnimator, shrinkAnimator);

        ObjectAnimator animateOut = ObjectAnimator.ofFloat(view, View.ALPHA, 1, 0);

        final AnimatorSet fadeAnimator = new AnimatorSet();
        fadeAnimator.playTogether(scaleAnimator, animateOut);

        fadeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            // When the animation ends, the view is removed and the layout redrawn. A failure is
            // only logged, and the listeners are dropped in every case so this runs only once.
            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    layoutItems.removeView(view);
                    invalidate();
                } catch (Exception ex) {
                    LogInternal.error(ex.getLocalizedMessage());
                } finally {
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
     * Host callbacks are called without null checks throughout this class, so this has to be set
     * before any interaction.
     */
    public void setEditToolsListener(EditToolsListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The picker clears its listener on detach, so it is set again on each attach.
        mColorPicker.setColorGradientListener(this);
    }

    /**
     * Detaches the canvas click handler, every item's touch listener and the surface drag
     * listener, so drawing strokes are not taken as taps or drags. enableDrag restores all three.
     */
    public void disableDrag() {
        this.layoutItems.setOnClickListener(null);
        this.layoutItems.setClickable(false);

        for (int i = 0; i < this.layoutItems.getChildCount(); i++)
            this.layoutItems.getChildAt(i).setOnTouchListener(null);

        this.setOnDragListener(null);
    }

    /**
     * Reattaches the handlers removed by disableDrag. A new canvas drag listener on the whole
     * surface receives item drags in this view's coordinates.
     */
    public void enableDrag() {
        this.layoutItems.setOnClickListener(this);
        this.layoutItems.setClickable(true);

        for (int i = 0; i < this.layoutItems.getChildCount(); i++)
            this.layoutItems.getChildAt(i).setOnTouchListener(this);

        this.setOnDragListener(new DragCanvasEventListener());
    }

    /**
     * The styles icon is toggled only for picture frames, which matches showStylesIcon.
     */
    private void hideToolsButtons() {
        AnimationsHelper.toggleView(stamps, 1, 0);

        if (mFrame.getType() == Frame.ClipType.PICTURE)
            AnimationsHelper.toggleView(styles, 1, 0);

        AnimationsHelper.toggleView(text, 1, 0);
        AnimationsHelper.toggleView(draw, 1, 0);
    }

    private void showToolsButtons() {
        showStampsIcon();
        showStylesIcon();
        showTextIcon();
        showDrawIcon();
    }

    /**
     * Reports editing while any tool mode is open or the colour picker is visible.
     */
    public boolean isEditing() {
        return mode != Modes.NONE || mColorPicker.getVisibility() == VISIBLE;
    }

    /**
     * Order matters: the picker is hidden and strokes enabled before the host is told; the brushes
     * panel becomes showingView before showTools fades it in; dragging is disabled so touches
     * reach the drawing view.
     */
    private void showDrawing() {
        mColorPicker.setVisibility(GONE);
        this.drawingView.setCanDraw(true);
        mode = Modes.DRAWING;
        hideToolsButtons();

        this.listener.onEditMode(true, null);

        showingView = drawingBrushes;
        disableDrag();
        showTools();

        TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_open_draw);
    }

    /**
     * Shows the dimming overlay behind the stamps panel and hides the tool icons and background
     * before the panel opens.
     */
    private void showStamps() {
        mode = Modes.STAMPS;
        dimmedLayoutOverlay.setVisibility(VISIBLE);
        hideToolsButtons();
        buttonsBackground.setVisibility(GONE);

        this.listener.onEditMode(true, null);

        showingView = stampsView;
        TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_open_stamps);
        stampsView.show();
        showTools();
    }

    /**
     * Public entry to the filters tool. It slides in the filters picker and, in landscape, its
     * header.
     */
    public void showFilters() {
        mode = Modes.FILTERS;
        hideToolsButtons();

        listener.onEditMode(true, null);

        TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_open_drawer);

        toggleFilters();
        togglePickersHeader();
    }

    /**
     * Opens the styles picker. STYLES mode lets exitMode close it again.
     */
    private void showStyles() {
        mode = Modes.STYLES;
        hideToolsButtons();

        listener.onEditMode(true, null);

        TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_open_styles);
        toggleStyles();
    }

    /**
     * Text mode uses its own layout rather than showingView, so that field is set to null. The
     * alignment is reset to START, and the host shows the keyboard for the edit field.
     */
    private void showText() {
        mode = Modes.TEXT;
        hideToolsButtons();
        buttonsBackground.setVisibility(GONE);

        this.listener.onEditMode(true, null);

        showingView = null;
        textLayout.setVisibility(VISIBLE);
        editText.requestFocus();
        textGravity = Gravity.START;
        setAlignText();

        listener.onShowKeyboard(editText);
    }

    private void showTools() {
        AnimationsHelper.toggleAlphaView(showingView, 0, 1);
    }

    private void hideTools() {
        AnimationsHelper.toggleAlphaView(showingView, 1, 0);
    }

    /**
     * Back handling closes one layer per call, in this order: the item selection, then an open
     * tool mode, then the colour picker. It returns true only when none of these was open and the
     * host may handle back itself.
     */
    public boolean canIGoBack() {
        boolean hasBack = false;

        if (currentItemView != null) {
            unselectItem();
            exitMode();
        } else if (mode != Modes.NONE) {
            buttonsBackground.setVisibility(VISIBLE);
            exitMode();
        } else if (mColorPicker.getVisibility() == VISIBLE) {
            hideColors();
            listener.onItemUnSelected(null, true);
        } else {
            hasBack = true;
        }

        return hasBack;
    }

    /**
     * Hides the handles, notifies the host, restores the tool icons and hides the colour picker
     * before dropping the selection.
     */
    private void unselectItem() {
        hideActions(getResources().getInteger(android.R.integer.config_longAnimTime));
        listener.onItemUnSelected(currentItemView, true);
        showToolsButtons();
        hideColors();
        currentItemView = null;
    }

    /**
     * Returns to the idle state: the mode is reset, the overlay hidden, strokes disabled and
     * dragging enabled, and the host is told with the still-selected item if any. The tool icons
     * come back only when no text or overlay item is selected.
     */
    public void removeOptionMode() {
        mode = Modes.NONE;

        if (!coloredItem())
            showToolsButtons();

        dimmedLayoutOverlay.setVisibility(INVISIBLE);

        buttonsBackground.setVisibility(VISIBLE);
        this.drawingView.setCanDraw(false);

        this.listener.onEditMode(false, currentItemView);

        enableDrag();

        if (showingView != null)
            hideTools();
    }

    @Override
    public void onStickerSelected(PackIconImage sticker) {
        if (sticker.isAnimated()) {
            themeUrl = sticker.getFilename();
            overlayTheme.loadImage(themeUrl, new PointF(ResourcesHelper.getScreenSize().x, ResourcesHelper.getScreenSize().y));
        } else
            addCanvasItemView(sticker);

        selectItem();
    }

    public long getOverlayDuration() {
        return overlayTheme.getDuration();
    }

    @Override
    public void onSnapStickerRequested(boolean force, String keyword) {
        listener.onSnapStickerRequested(force, keyword);
    }

    /**
     * Leaves the current mode and shows the colour picker for text and overlay items. Other items
     * are unselected right away, since they have nothing to colour.
     */
    private void selectItem() {
        this.listener.onEditMode(true, null);

        removeOptionMode();
        showColors();

        if (!coloredItem())
            currentItemView = null;
    }

    private void showColors() {
        if (coloredItem()) {
            buttonsBackground.requestLayout();
            mColorPicker.setAlpha(0);
            AnimationsHelper.toggleAlphaView(mColorPicker, 0, 1);
        }
    }

    public void hideColors() {
        if (coloredItem()) {
            AnimationsHelper.toggleAlphaView(mColorPicker, 1, 0);
            resetButtonsBackgroundHeight();
        }
    }

    /**
     * Only overlay and text items can be tinted; stickers cannot.
     */
    public boolean coloredItem() {
        return currentItemView != null && (currentItemView.getFrameItem().isOverlay() || currentItemView.getFrameItem().isFont());
    }

    private void resetButtonsBackgroundHeight() {
        buttonsBackground.requestLayout();
    }

    /**
     * Opening adds keyboard height and action bar height, plus the navigation bar unless it sits
     * at the bottom, plus the status bar on devices with hardware keys. With a keyboard of 800, an
     * action bar of 168 and a navigation bar of 144 this gives 1112. The fonts list gets this
     * padding plus one tap size. Closing clears the text and alignment and hides the fonts list on
     * a later frame.
     */
    public void setTextMode(boolean show) {
        if (show) {
            int paddingBottom = PreferencesHelper.getKeyboardHeight() + Utilities.actionBarHeight;

            if (!bottomNavigationBar) {
                paddingBottom += Utilities.navigationBarHeight;
            }

            if (ResourcesHelper.hasHardwareKeys())
                paddingBottom += Utilities.statusBarHeight;

            if (isPortrait()) {
                fontsListView.setPadding(0, 0, 0, paddingBottom + ResourcesHelper.getDimensionPixelSize(R.dimen.nordeno_tap_size));
            } else if (bottomNavigationBar) {
                fontsListView.setPadding(0, 0, 0, (paddingBottom + ResourcesHelper.getDimensionPixelSize(R.dimen.nordeno_tap_size) + Utilities.navigationBarHeight));
            }

            // The text layout's bottom padding is animated from its current value to the computed
            // value over 100 ms, while the layout fades in over the medium animation time.
            ValueAnimator paddingAnimator = ValueAnimator.ofInt(textLayout.getPaddingBottom(), paddingBottom);
            paddingAnimator.setDuration(100l);
            paddingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    textLayout.setPadding(0, 0, 0, (Integer) valueAnimator.getAnimatedValue());
                }
            });

            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(textLayout, View.ALPHA, 0f, 1f);
            alphaAnimator.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));

            AnimatorSet set = new AnimatorSet();
            set.playTogether(paddingAnimator, alphaAnimator);
            set.setInterpolator(new AccelerateDecelerateInterpolator());
            set.start();

            showFontsList();
        } else {
            editText.clearFocus();
            removeOptionMode();
            editText.setText(null);
            textGravity = Gravity.START;
            setAlignText();
            textLayout.setPadding(0, 0, 0, 0);
            textLayout.setVisibility(GONE);
            fontsListView.post(new Runnable() {
                @Override
                public void run() {
                    fontsListView.setVisibility(GONE);
                }
            });
        }
    }

    /**
     * setSelection is posted so that scrolling to the first font happens after the now-visible
     * list has been laid out.
     */
    private void showFontsList() {
        fontsListView.setVisibility(VISIBLE);
        dimmedLayoutOverlay.setVisibility(VISIBLE);
        fontsListView.post(new Runnable() {
            @Override
            public void run() {
                fontsListView.setSelection(0);
            }
        });
        TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_text);
    }

    /**
     * Cycles START → CENTER_HORIZONTAL → END → START and updates the icon. Any other gravity value
     * is left unchanged.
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

        setAlignText();
    }

    /**
     * dummyText copies the gravity so that the size later measured for the new text item matches
     * the edit field.
     */
    private void setAlignText() {
        editText.setGravity(textGravity);
        dummyText.setGravity(textGravity);
    }

    /**
     * addTextChangedListener adds the watcher each time it is called, so repeated calls without
     * removeListeners deliver every change more than once.
     */
    public void setListeners() {
        editText.addTextChangedListener(this);
    }

    public void removeListeners() {
        editText.removeTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        fontsAdapter.setText(editText.getText().toString());
        fontsAdapter.notifyDataSetChanged();

        if (dummyText != null)
            dummyText.setText(editText.getText().toString());

        if (editText.getText().length() == 0) {
            alignText.setAlpha(0.2f);
            alignText.setOnClickListener(null);
        } else {
            alignText.setAlpha(1.0f);
            alignText.setOnClickListener(this);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (editText.getText().length() != 0) {
            PackIconImage text = new PackIconImage();
            text.setFilename(fontsItems.get(position));
            dummyText.setTypeface(Typeface.createFromAsset(SDKApplication.getContext().getAssets(), fontsItems.get(position)));
            addCanvasItemView(text);

            listener.onHideKeyboard();

            buttonsBackground.setVisibility(View.VISIBLE);

            selectItem();

            if (!isPortrait()) {
                setTextMode(false);
            }
        }
    }

    public void cropEnded() {

    }

    /**
     * Item handles are hidden while cropping.
     */
    public void cropStarted() {
        hideActions();
    }

    private int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    private boolean isPortrait() {
        return getOrientation() == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Closes any open filters or styles picker first. In text modes, portrait only asks the host
     * to hide the keyboard, and the keyboard callbacks finish closing; landscape closes text mode
     * directly. Other modes return to idle through removeOptionMode.
     */
    public void exitMode() {
        if (isFiltersVisible()) {
            toggleFilters();
            togglePickersHeader();
        }

        if (isStylesVisible()) {
            toggleStyles();
        }

        if (mode == Modes.TEXT || mode == Modes.TEXT_SELECTION) {
            if (isPortrait()) {
                listener.onHideKeyboard();
            } else {
                setTextMode(false);
            }
        } else {
            removeOptionMode();
        }
    }

    public void setSnapItemsResponse(SnapItemsResponse snapItemsResponse) {
        stampsView.setSnapItemsResponse(snapItemsResponse);
    }

    /**
     * A shown keyboard is reported to the host; a hidden one closes text mode.
     */
    @Override
    public void onStateChanged(CustomEditText customEditText, boolean isKeyboardActive) {
        if (isKeyboardActive) {
            listener.onKeyboardChanged(isKeyboardActive);
        } else {
            setTextMode(false);
        }
    }

    @Override
    public void onKeyboardHide() {
        listener.onKeyboardChanged(false);

        if (mode == Modes.TEXT || editText.getText().length() == 0)
            setTextMode(false);
    }

    /**
     * Detaches both pickers so their callbacks do not arrive while paused, and closes any open
     * mode. onResume attaches them again.
     */
    public void onPause() {
        filtersPickerView.removeListener();
        stylesPickerView.removeListener();
        exitMode();
    }

    public void onResume() {
        filtersPickerView.setListener(this);
        stylesPickerView.setListener(this);
    }

    /**
     * Pauses or resumes only the animated theme overlay.
     */
    public void stopAnimations() {
        overlayTheme.pause();
    }

    public void startAnimations() {
        overlayTheme.play();
    }

    /**
     * Frees the colour buffer's pixels once; the null check makes repeated calls harmless.
     */
    public void onDestroy() {
        if (screenBitmap != null) {
            screenBitmap.recycle();
            screenBitmap = null;
        }
    }

    public abstract void saveVideo();

    /**
     * Handles item drags that pass over the remove button. Entering and leaving it toggles the
     * delete state, and a drop on it marks the item for deletion.
     */
    private class RemoveDragEventListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View view, DragEvent event) {
            boolean result = false;

            // Drags started elsewhere, without a local state, are ignored.
            if (event.getLocalState() == null)
                return result;

            if (event.getLocalState().equals(CANVAS)) {
                final int action = event.getAction();

                switch (action) {
                    // Resets the per-drag flags and accepts only the plain-text drag data that
                    // onTouch creates, so that later events of this drag are delivered here.
                    case DragEvent.ACTION_DRAG_STARTED:
                        endedDragOnMovingAlreadyCalled = false;
                        removing = false;
                        setRemoveMode(false);

                        if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                            result = true;
                        }
                        break;
                    // Adding the button's own position converts these into this view's space: a
                    // button at (500, 1600) and an event at (20, 30) give (520, 1630).
                    case DragEvent.ACTION_DRAG_LOCATION:
                        // Coordinates are relative to the remove button
                        if (currentItemView != null)
                            currentItemView.setNewPosition(removeButton.getX() + event.getX(),
                                    removeButton.getY() + event.getY());

                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        setRemoveMode(true);
                        break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        setRemoveMode(false);
                        break;
                    // Marks the item for deletion; returning true reports the drop as accepted.
                    case DragEvent.ACTION_DROP:
                        removing = true;
                        result = true;
                        break;
                    // Work is posted so it runs after drag dispatch. On deletion, the icons return
                    // and the colours are hidden, and the item itself is removed in a second post,
                    // so endedDragOnMoving runs first while currentItemView still points at the
                    // dragged item.
                    case DragEvent.ACTION_DRAG_ENDED:
                        currentItemView.post(new Runnable() {
                            @Override
                            public void run() {
                                setRemoveMode(false);

                                if (removing) {
                                    showToolsButtons();

                                    hideColors();

                                    currentItemView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeCurrentItem();
                                            currentItemView = null;
                                            listener.onItemUnSelected(currentItemView, true);
                                        }
                                    });
                                }

                                endedDragOnMoving();
                            }
                        });
                        result = true;
                        break;
                }
            }

            return result;
        }
    }

    /**
     * Runs once per drag. It hides the remove button and shows the item's handles right away.
     * Unless the item is being deleted, the host is told it was released, with the select flag
     * false for text and overlay items so they stay selected for colouring. For other items, the
     * icon alphas are set to 0 before they are shown again so they fade in, and the selection is
     * cleared unless deletion still needs it.
     */
    private void endedDragOnMoving() {
        if (!endedDragOnMovingAlreadyCalled) {
            endedDragOnMovingAlreadyCalled = true;

            hideRemoveButton();

            if (currentItemView != null) {
                currentItemView.showActions(0);

                if (!removing) {
                    listener.onItemUnSelected(currentItemView, !coloredItem());
                }

                if (!coloredItem()) {
                    stamps.setAlpha(0);

                    if (mFrame.getType() == Frame.ClipType.PICTURE)
                        styles.setAlpha(0);

                    text.setAlpha(0);
                    draw.setAlpha(0);
                    showToolsButtons();

                    if (!removing) {
                        currentItemView = null;
                    }
                }
            }
        }
    }

    /**
     * Only records that a style is active, which hasFilter() then reports.
     */
    public void setStyle(Bitmap bmp) {
        hasStyle = true;
    }

    /**
     * Clears the style flag and the picker's highlighted style.
     */
    public void removeStyle() {
        hasStyle = false;
        stylesPickerView.clearSelection();
    }

    /**
     * onPickerColorSelected calls this with true after clearing the colour buffer.
     */
    public abstract void getBitmap(boolean isForColor);

    public abstract void stopPlayback();

    public abstract void startPlayback();

    public abstract void setImage(String imageBackground);

    public abstract void setImage(Bitmap imageBackground);

    public abstract void setImage(File imageBackground);

    /**
     * Called from initialize right after the layout is inflated.
     */
    protected abstract void createViews();

    public abstract void showVideo(String videoBackground);

    public abstract void showImage();

    /**
     * The base surface never reports video processing; subclasses can override this.
     */
    public boolean isProcessingVideo() {
        return false;
    }

    /**
     * Inflated into this view by initialize. It has to contain every id looked up there, or the
     * casts and calls that follow fail.
     */
    protected abstract int getLayoutId();

    /**
     * Passes the config to the filters and stamps pickers and tells both pickers whether the
     * device is in landscape.
     */
    public void setEditToolsConfig(EditToolsConfig editToolsConfig) {
        this.editToolsConfig = editToolsConfig;
        this.filtersPickerView.setConfiguration(editToolsConfig);
        this.stampsView.setConfiguration(editToolsConfig);
        this.filtersPickerView.setLandscape(!isPortrait());
        this.stylesPickerView.setLandscape(!isPortrait());
    }

    /**
     * Rebuilds the response from the model. All four lists are cleared first, so repeated calls do
     * not duplicate entries. Fonts become texts with their colour and string, overlays keep name,
     * file, rect, angle and colour, and everything else is added as a sticker without colour. Each
     * drawn path adds its original points, stroke and colour.
     */
    public void getItems() {
        sdkResponse.clearTexts();
        sdkResponse.clearOverlays();
        sdkResponse.clearStickers();
        sdkResponse.clearDrawing();

        for (FrameItem frameItem : mFrame.getItems()) {
            if (frameItem.isFont()) {
                sdkResponse.addText(frameItem.getPackIconImage().getFilename(), null,
                        frameItem.getRect(), frameItem.getAngle(), frameItem.getColorFilter(),
                        frameItem.getText().toString());
            } else if (frameItem.isOverlay()) {
                sdkResponse.addOverlay(frameItem.getPackIconImage().getName(),
                        frameItem.getPackIconImage().getFilename(),
                        frameItem.getRect(),
                        frameItem.getAngle(),
                        frameItem.getColorFilter());
            } else {
                sdkResponse.addSticker(frameItem.getPackIconImage().getName(),
                        frameItem.getPackIconImage().getFilename(),
                        frameItem.getRect(),
                        frameItem.getAngle());
            }
        }

        for (SavedPaintedPath paintedPath : drawingView.getPaths()) {
            sdkResponse.addDrawing(paintedPath.getPath().getOriginalPoints(),
                    paintedPath.getStroke(),
                    paintedPath.getColor());
        }
    }

    public SDKResponse getSdkResponse() {
        return sdkResponse;
    }

    public void setSdkResponse(SDKResponse sdkResponse) {
        this.sdkResponse = sdkResponse;
    }

    private boolean isFiltersVisible() {
        return filtersPickerView.getVisibility() == VISIBLE;
    }

    private boolean isStylesVisible() {
        return stylesPickerView.getVisibility() == VISIBLE;
    }

    /**
     * Ignored while the previous slide is still running. The picker slides along Y in portrait and
     * X in landscape, between the screen edge and the edge minus the picker height. With a
     * portrait height of 1920 and a picker of 300, showing goes 1920 → 1620 and hiding 1620 →
     * 1920. Landscape uses the screen width and the button background height.
     */
    private void toggleStyles() {
        if (stylesAnimation != null && stylesAnimation.isRunning())
            return;

        boolean show = !isStylesVisible();
        int screenHeight;
        int moveTop;
        int stylesHeight = ResourcesHelper.getDimensionPixelSize(R.dimen.nordeno_styles_height);

        if (!isPortrait())
            stylesHeight = ResourcesHelper.getDimensionPixelSize(R.dimen.nordeno_button_background_height);

        if (show) {
            if (isPortrait()) {
                screenHeight = ResourcesHelper.getScreenSize().y;
                moveTop = ResourcesHelper.getScreenSize().y;
            } else {
                screenHeight = ResourcesHelper.getScreenSize().x;
                moveTop = ResourcesHelper.getScreenSize().x;
            }

            moveTop -= stylesHeight;
        } else {
            if (isPortrait()) {
                moveTop = ResourcesHelper.getScreenSize().y;
                screenHeight = ResourcesHelper.getScreenSize().y;
            } else {
                moveTop = ResourcesHelper.getScreenSize().x;
                screenHeight = ResourcesHelper.getScreenSize().x;
            }

            screenHeight -= stylesHeight;
        }

        if (isPortrait())
            stylesAnimation = ObjectAnimator.ofFloat(stylesPickerView, "Y", screenHeight, moveTop);
        else
            stylesAnimation = ObjectAnimator.ofFloat(stylesPickerView, "X", screenHeight, moveTop);

        stylesAnimation.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        stylesAnimation.setInterpolator(new DecelerateInterpolator());

        // The picker becomes visible when a show starts and GONE when a hide ends. The listeners
        // are removed at end or cancel, so each animation's listener fires for one run only.
        final boolean finalShow = show;
        stylesAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (finalShow) {
                    stylesPickerView.setVisibility(VISIBLE);
                    stylesPickerView.show();
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!finalShow)
                    stylesPickerView.setVisibility(GONE);

                animator.removeAllListeners();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                animator.removeAllListeners();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        stylesAnimation.start();
    }

    /**
     * Same slide logic as toggleStyles, using the filters height. Showing also tells the picker
     * whether the frame is a video, before it is displayed.
     */
    private void toggleFilters() {
        if (filtersAnimation != null && filtersAnimation.isRunning())
            return;

        boolean show = !isFiltersVisible();
        int topPosition;
        int finalPosition;
        int filtersHeight = ResourcesHelper.getDimensionPixelSize(R.dimen.nordeno_filters_height);

        if (!isPortrait())
            filtersHeight = (ResourcesHelper.getDimensionPixelSize(R.dimen.nordeno_button_background_height));

        if (show) {
            if (isPortrait()) {
                topPosition = ResourcesHelper.getScreenSize().y;
                finalPosition = ResourcesHelper.getScreenSize().y;
            } else {
                topPosition = ResourcesHelper.getScreenSize().x;
                finalPosition = ResourcesHelper.getScreenSize().x;
            }

            finalPosition -= filtersHeight;
        } else {
            if (isPortrait()) {
                finalPosition = ResourcesHelper.getScreenSize().y;
                topPosition = ResourcesHelper.getScreenSize().y;
            } else {
                finalPosition = ResourcesHelper.getScreenSize().x;
                topPosition = ResourcesHelper.getScreenSize().x;
            }

            topPosition -= filtersHeight;
        }

        if (isPortrait())
            filtersAnimation = ObjectAnimator.ofFloat(filtersPickerView, "Y", topPosition, finalPosition);
        else
            filtersAnimation = ObjectAnimator.ofFloat(filtersPickerView, "X", topPosition, finalPosition);

        filtersAnimation.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        filtersAnimation.setInterpolator(new DecelerateInterpolator());

        final boolean finalShow = show;
        filtersAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (finalShow) {
                    filtersPickerView.setVisibility(VISIBLE);
                    filtersPickerView.setVideo(mFrame.getType() != Frame.ClipType.PICTURE);
                    filtersPickerView.show(false);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!finalShow)
                    filtersPickerView.setVisibility(GONE);

                animator.removeAllListeners();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                animator.removeAllListeners();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        filtersAnimation.start();
    }

    public abstract void setFilter(Filter filter);

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void onFilterSelected(PackIconImage icon) {
        if (icon.getPosition() != -1) {
            sdkResponse.setEditFilter(icon.getName());

            if (icon.getName() == null) {
                hasFilter = false;
                setFilter(new Filter());
            } else {
                try {
                    Class filterClass = Class.forName("com.nordeno.android.sdk.opengl.filters." + icon.getName());
                    Filter filter = (Filter) filterClass.newInstance();
                    hasFilter = true;
                    setFilter(filter);
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e1) {
                    e1.printStackTrace();
                }
            }
        } else {
            imageBorderColor = filtersPickerView.getSelectedColor();

            if (icon.getName() == null) {
                sdkResponse.removeEditBorder();
                imageBorderFile = null;
            } else {
                imageBorderFile = icon.getFilename();
            }

            this.sdkResponse.setEditBorder(icon.getName(), imageBorderFile, imageBorderColor);
            showBorder();
        }
    }

    @Override
    public void onStyleSelected(PackIconImage style, float alpha) {
        this.listener.onStyleSelected(style, alpha);
    }

    @Override
    public void onStyleAlphaChanged(float alpha) {
        if (sdkResponse.getStyle() != null) {
            sdkResponse.setStyleAlpha(alpha);
        }
    }

    public abstract void updateStyleAlpha(float value);

    /**
     * The three landscape header buttons start dimmed at 0.5; setHeadersButtons raises the active
     * one to 1.
     */
    private void initializeFiltersPicker() {
        filtersPickerView = (FiltersPickerView) findViewById(R.id.nordeno_filters_picker);
        filtersPickerView.setVisibility(GONE);
        filterPickerHeader = findViewById(R.id.nordeno_filters_picker_header);
        filterPickerHeader.setVisibility(GONE);

        bordersButton = findViewById(R.id.nordeno_filters_borders_landscape);
        bordersButton.setOnClickListener(this);

        filtersButton = findViewById(R.id.nordeno_filters_filters_landscape);
        filtersButton.setOnClickListener(this);

        effectsButton = findViewById(R.id.nordeno_filters_effects_landscape);
        effectsButton.setOnClickListener(this);

        effectsButton.setAlpha(0.5f);
        filtersButton.setAlpha(0.5f);
        bordersButton.setAlpha(0.5f);
    }

    /**
     * The styles picker starts GONE; isStylesVisible relies on that to decide the first toggle
     * shows it.
     */
    private void initializeStylesPicker() {
        stylesPickerView = (StylesPickerView) findViewById(R.id.nordeno_styles_picker);
        stylesPickerView.setVisibility(GONE);
    }

    @Override
    public void onColorSelected(int color) {
        if (currentItemView != null) {
            currentItemView.setColorFilter(mColorPicker.getSelectedColor());
        } else if (imageBorderFile != null) {
            imageBorderColor = color;
            imageBorder.setColorFilter(imageBorderColor);
            this.sdkResponse.setEditBorderColor(imageBorderColor);
        }
    }

    @Override
    public void onPickerColorSelected() {
        if (currentItemView == null)
            listener.onDrawingStarted();

        colorPickerMode = true;
        screenCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        getBitmap(true);
    }

    /**
     * Draws the background at the origin and then recycles the passed bitmap, so the caller must
     * not use it afterwards. Drawing the overlays is posted to the UI thread: item handles are
     * hidden first so they are not sampled, then the strokes, the items and the border are drawn
     * over the background in that order.
     */
    public void setBitmapForColorPicker(final Bitmap bitmap) {
        screenCanvas.drawBitmap(bitmap, 0, 0, null);
        bitmap.recycle();

        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideActions(0);

                drawingView.draw(screenCanvas);

                layoutItems.draw(screenCanvas);

                imageBorder.draw(screenCanvas);
            }
        });
    }

    /**
     * Runs only in landscape on devices that support the new camera. The header slides on Y: with
     * a screen height of 1080 and a header of 120, showing goes 1080 → 960 and hiding 960 → 1081,
     * ending one pixel past the bottom edge.
     */
    private void togglePickersHeader() {
        if (SDKApplication.supportsNewCamera() && !isPortrait()) {
            setHeadersButtons();

            int moveTop;
            int moveBottom;
            boolean show = !(filterPickerHeader.getVisibility() == VISIBLE);

            moveTop = ResourcesHelper.getScreenSize().y;
            moveBottom = ResourcesHelper.getScreenSize().y - getResources().getDimensionPixelSize(R.dimen.nordeno_effects_grid_header);

            if (!show) {
                moveTop = moveBottom;
                moveBottom = ResourcesHelper.getScreenSize().y + 1;
            }

            ObjectAnimator layoutAnimation = ObjectAnimator.ofFloat(filterPickerHeader, "Y", moveTop, moveBottom);
            layoutAnimation.setInterpolator(new DecelerateInterpolator());
            layoutAnimation.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));

            final boolean finalShow = show;
            layoutAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (finalShow) {
                        filterPickerHeader.setVisibility(VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!finalShow) {
                        filterPickerHeader.setVisibility(GONE);
                    }

                    animation.removeAllListeners();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animation.removeAllListeners();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            layoutAnimation.start();
        }
    }

    /**
     * Switches the filters picker to the tapped mode and updates which header button looks active.
     */
    private void changeFilters(FiltersPickerView.Modes mode) {
        filtersPickerView.setMode(mode);
        setHeadersButtons();
    }

    /**
     * Landscape only. All three buttons are dimmed and the one for the picker's current mode is
     * raised to full alpha. Buttons whose feature is disabled in the config are hidden, and
     * nothing here makes them visible again.
     */
    private void setHeadersButtons() {
        if (!isPortrait()) {
            effectsButton.setAlpha(0.5f);
            filtersButton.setAlpha(0.5f);
            bordersButton.setAlpha(0.5f);

            switch (filtersPickerView.getMode()) {
                case BORDERS:
                    bordersButton.setAlpha(1f);
                    break;
                case EFFECTS:
                    effectsButton.setAlpha(1f);
                    break;
                case FILTERS:
                    filtersButton.setAlpha(1f);
                    break;
            }

            if (!editToolsConfig.enableEffects())
                effectsButton.setVisibility(GONE);

            if (!editToolsConfig.enableFilters())
                filtersButton.setVisibility(GONE);

            if (!editToolsConfig.enableBorders())
                bordersButton.setVisibility(GONE);
        }
    }

    /**
     * Attached to the whole surface by enableDrag. Its coordinates are already in this view's
     * space, so they are passed to the item unchanged. Entering and leaving are accepted without
     * any change.
     */
    private class DragCanvasEventListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View view, DragEvent event) {
            boolean result = false;

            if (event.getLocalState() == null)
                return result;

            if (event.getLocalState().equals(CANVAS)) {
                final int action = event.getAction();

                switch (action) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        endedDragOnMovingAlreadyCalled = false;

                        if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                            result = true;
                        }
                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                    // A drop outside the remove button is handled like a move, so the item stays
                    // at the point where it was released.
                    case DragEvent.ACTION_DROP:
                        if (currentItemView != null)
                            currentItemView.setNewPosition(event.getX(), event.getY());

                        result = true;
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        currentItemView.post(new Runnable() {
                            @Override
                            public void run() {
                                endedDragOnMoving();
                            }
                        });
                        result = true;
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                    case DragEvent.ACTION_DRAG_EXITED:
                        result = true;
                        break;
                }
            }

            return result;
        }
    }

    /**
     * Host callbacks. For select events the flag is true after a touch selection and false during
     * scaling. onEditMode carries whether a tool is open and, when a tool closes, the item that is
     * still selected.
     */
    public interface EditToolsListener {
        void onItemSelected(CanvasItemView itemSelected, boolean select);

        void onItemUnSelected(CanvasItemView itemSelected, boolean select);

        void onNewStampAdded();

        void onEditMode(boolean on, CanvasItemView itemSelected);

        void onDrawingStarted();

        void onDrawingFinished();

        void onBitmapReady(Bitmap bitmap);

        void onVideoReady(String videoPath);

        void onStyleSelected(PackIconImage style, float value);

        void onShowKeyboard(View view);

        void onHideKeyboard();

        void onLayoutClick();

        void onKeyboardChanged(boolean isKeyboardActive);

        void onSnapStickerRequested(boolean force, String keyword);
    }

    /**
     * TEXT is the typing step and TEXT_SELECTION the font choice after IME Done; exitMode handles
     * both the same way. NONE is the idle state.
     */
    private enum Modes {
        NONE,
        STAMPS,
        TEXT,
        DRAWING,
        TEXT_SELECTION,
        STYLES,
        FILTERS
    }
}
