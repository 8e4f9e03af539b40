/*
 * Robolectric tests of the non-GL editor: opened from a file path, a content Uri or an arguments
 * Bundle, edited with strokes, stickers, overlays and text, then saved with Send or discarded.
 * Saved files are checked by decoding bitmaps or with ffprobe, and the SDKResponse by parsing its
 * printed item rects. ProbingRetriever replaces MediaMetadataRetriever with ffprobe/ffmpeg calls,
 * so video sizes, durations and first frames are real. setUp and tearDown save and restore the
 * static SDKApplication settings the tests change, so one test's settings do not reach the next.
 * Helpers such as open, addStamp, save and touch perform the UI steps and wait through Sdk.await
 * and Sdk.idle.
 */
package com.nordeno.android.sdk.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.nordeno.android.sdk.Constants.ExtraKeys;
import com.nordeno.android.sdk.IntentFactory;
import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.helpers.FFmpegUtils;
import com.nordeno.android.sdk.helpers.FilesHelper;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.models.EditToolsConfig;
import com.nordeno.android.sdk.models.FrameItem;
import com.nordeno.android.sdk.models.Frame.ClipType;
import com.nordeno.android.sdk.models.SDKResponse;
import com.nordeno.android.sdk.testing.Sdk;
import com.nordeno.android.sdk.ui.activities.FullScreenEditToolsActivity;
import com.nordeno.android.sdk.ui.activities.FullScreenLandscapeEditToolsActivity;
import com.nordeno.android.sdk.ui.views.BrushesView;
import com.nordeno.android.sdk.ui.views.CanvasItemView;
import com.nordeno.android.sdk.ui.views.DrawingView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J4 without server styles and GL: the editor opened by path, content Uri and Bundle, edited and
 * saved or discarded. The non-GL editor (EditToolsView) is used, as Robolectric's GL draws nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = EditToolsTest.ProbingRetriever.class)
public class EditToolsTest {

    /**
     * Colour of the test picture; also expected where the eyedropper's stroke lands and where the
     * picture is untouched.
     */
    private static final int GREEN = 0xFF00C000;

    /** The device's MediaMetadataRetriever: reads size, duration and first frame with ffprobe/ffmpeg. */
    @Implements(MediaMetadataRetriever.class)
    public static class ProbingRetriever {
        /**
         * File the shadow's methods probe; set by either setDataSource.
         */
        private String path;

        @Implementation protected void setDataSource(String path) {
            this.path = path;
        }

        @Implementation protected void setDataSource(Context context, Uri uri) throws Exception {
            // ffprobe needs a file path, so the Uri's content is copied to a temp file first.
            File copy = File.createTempFile("source", ".mp4");
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            path = copy.getPath();
        }

        @Implementation protected String extractMetadata(int key) throws Exception {
            // Only width, height and duration map to ffprobe entries; any other key returns null.
            String entry = key == MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH ? "stream=width"
                    : key == MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT ? "stream=height"
                    : key == MediaMetadataRetriever.METADATA_KEY_DURATION ? "format=duration" : null;
            if (entry == null) return null;
            String value = Sdk.run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entry, "-of", "csv=p=0", path).trim();
            // ffprobe gives the duration in seconds and the metadata key expects milliseconds, so
            // "2.000000" becomes "2000".
            return entry.startsWith("format") ? String.valueOf(Math.round(Double.parseDouble(value) * 1000)) : value;
        }

        /**
         * Extracts the first video frame to a PNG with ffmpeg and decodes that.
         */
        @Implementation protected Bitmap getFrameAtTime() throws Exception {
            File png = File.createTempFile("frame", ".png");
            Sdk.run("ffmpeg", "-y", "-v", "error", "-i", path, "-frames:v", "1", png.getPath());
            return BitmapFactory.decodeFile(png.getPath());
        }

        /**
         * Nothing is held between calls, so release has nothing to free.
         */
        @Implementation protected void release() {
        }
    }

    /**
     * Per-test folder that JUnit deletes afterwards; greenPicture and the GIF tests write into it.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private Context ctx;
    /**
     * GIF scale found before a test may change it, put back in tearDown.
     */
    private float gifScale;

    @Before
    public void setUp() throws Exception {
        ctx = Sdk.create();
        // Static flag, so tearDown resets it and the next test does not inherit it.
        SDKApplication.setForceOldCamera(true);
        gifScale = SDKApplication.getGifScale();
        Sdk.startServer();
        Sdk.loadPacks();
    }

    @After
    public void tearDown() {
        // Resets both statics even if a test failed part way.
        SDKApplication.setForceOldCamera(false);
        SDKApplication.setGifScale(gifScale);
    }

    @Test
    public void pictureByPathIsSavedWithStrokesStickerAndText() throws Exception {
        Activity a = openPicture();
        View root = a.getWindow().getDecorView();
        a.findViewById(R.id.nordeno_draw).performClick();
        // Brush colour before the eyedropper, expected later along the first stroke at y = 100.
        int brush = ((BrushesView) a.findViewById(R.id.nordeno_drawing_brushes)).getCurrentBrushColor();
        // Draws across y = 100 from x 20 to x 300.
        stroke(root, 100);
        // The eyedropper takes the picture's colour for the next stroke.
        a.findViewById(R.id.nordeno_drawing_brushes).findViewById(R.id.nordeno_color_picker_dropper).performClick();
        // With the dropper on, a tap at (50, 330) on the green picture picks the colour the next
        // stroke uses.
        touch(root, MotionEvent.ACTION_DOWN, 50, 330);
        touch(root, MotionEvent.ACTION_UP, 50, 330);
        stroke(root, 330);
        // Leaves drawing mode before the sticker tool opens.
        a.findViewById(R.id.nordeno_close).performClick();
        View sticker = addStamp(a, 0);
        a.findViewById(R.id.nordeno_text).performClick();
        ((EditText) a.findViewById(R.id.nordeno_edit_text)).setText("Hello");
        Sdk.idle();
        ListView fonts = a.findViewById(R.id.nordeno_fonts_list);
        // Picking the first font; the text item is then read as the last child of the items layer.
        fonts.performItemClick(fonts.getChildAt(0), 0, 0);
        ViewGroup items = a.findViewById(R.id.nordeno_layout_items);
        View text = items.getChildAt(items.getChildCount() - 1);

        Intent data = save(a, ClipType.PICTURE);

        Bitmap out = BitmapFactory.decodeFile(data.getStringExtra(ExtraKeys.DATA));
        // Three checks: the first stroke has the brush colour, the dropper stroke is green, and
        // (20, 250), drawn on by neither stroke, shows the green picture.
        assertNear(brush, out.getPixel(160, 100));
        assertNear(GREEN, out.getPixel(160, 330));
        assertNear(GREEN, out.getPixel(20, 250));
        SDKResponse response = (SDKResponse) data.getSerializableExtra(ExtraKeys.SDK_RESPONSE);
        // Each response rect must match the on-screen bounds of the item's picture or text to
        // within one pixel.
        assertRect(onScreen(sticker, R.id.nordeno_icon), response.getStickers());
        assertRect(onScreen(text, R.id.nordeno_text), response.getTexts());
        assertTrue(String.valueOf(response.getTexts()).contains("Text: Hello"));
    }

    @Test
    public void landscapeVideoByUriIsReopenedInLandscapeAndSavedWithAnOverlayByFfmpeg() throws Exception {
        File mp4 = new File(ctx.getExternalCacheDir(), "clip.mp4");
        // A 2-second 320x240 clip, wider than tall, so the portrait editor hands it on to the
        // landscape one.
        Sdk.run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-t", "2", "-pix_fmt", "yuv420p", mp4.getPath());
        // FileProvider keeps the roots of the first context it served in this JVM.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The private static map is cleared so the Uri below is built from this test's context.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", mp4);
        // The configuration whose enableText() is checked below, after it has been passed on to
        // the landscape editor.
        EditToolsConfig noText = new EditToolsConfig(true, true, false, false, true, false, false, false, false, true, true);
        // The portrait editor receives only the Uri and config, and must itself start the
        // landscape editor for result.
        Activity portrait = open(FullScreenEditToolsActivity.class, IntentFactory.getFullScreenEditToolsActivityIntent(ctx, uri, noText));
        Sdk.await(() -> shadowOf(portrait).peekNextStartedActivityForResult() != null);
        IntentForResult started = shadowOf(portrait).getNextStartedActivityForResult();
        assertEquals(FullScreenLandscapeEditToolsActivity.class.getName(), started.intent.getComponent().getClassName());
        Bundle arguments = started.intent.getBundleExtra(ExtraKeys.ARGUMENTS);
        assertFalse(((EditToolsConfig) arguments.getSerializable(ExtraKeys.EDIT_TOOLS_CONFIGURATION)).enableText());

        // Landscape qualifiers apply to the activity built next.
        RuntimeEnvironment.setQualifiers("+land");
        Activity a = open(FullScreenLandscapeEditToolsActivity.class, started.intent);
        Sdk.await(() -> a.findViewById(R.id.nordeno_send).hasOnClickListeners());
        // The overlays selector is opened first, so the first grid item becomes an overlay rather
        // than a sticker.
        addStamp(a, R.id.nordeno_overlays_selector);
        Intent data = save(a, ClipType.VIDEO);

        // Prints the codec and the container's artist tag, which must name the author.
        String probe = Sdk.run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name:format_tags=artist", "-of", "csv=p=0", data.getStringExtra(ExtraKeys.DATA));
        assertTrue(probe, probe.contains("h264") && probe.contains("Author:Nordeno"));
        SDKResponse response = (SDKResponse) data.getSerializableExtra(ExtraKeys.SDK_RESPONSE);
        assertEquals(1, ((List<?>) response.getOverlays()).size());
        // The landscape result is passed back; the portrait editor must finish and return the same
        // intent.
        shadowOf(portrait).receiveResult(started.intent, Activity.RESULT_OK, data);
        assertTrue(portrait.isFinishing());
        assertEquals(data, shadowOf(portrait).getResultIntent());
    }

    @Test
    public void portraitVideoByUriIsResizedToTheScreenAndSaved() throws Exception {
        File mp4 = new File(ctx.getExternalCacheDir(), "portrait.mp4");
        // A 240x480 clip, taller than wide, which the editor resizes to the screen.
        Sdk.run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=240x480:rate=10", "-t", "1", "-pix_fmt", "yuv420p", mp4.getPath());
        Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", mp4);
        // As in a fresh process, where neither the camera nor the flipbook made the temp folder (its
        // path is fixed when FilesHelper loads, so it may be an earlier test's).
        File tmp = new File(FilesHelper.getTempVideoFile()).getParentFile();
        if (tmp.exists()) for (File f : tmp.listFiles()) f.delete();
        tmp.delete();
        // Send is taken away while the clip is resized into the temp folder. The clock moves a
        // millisecond a step while ffmpeg works, so its callbacks arrive while Send still fades out;
        // then frames run on for a second.
        ShadowChoreographer.setPaused(true);
        Activity a = open(FullScreenEditToolsActivity.class, IntentFactory.getFullScreenEditToolsActivityIntent(ctx, uri));
        View send = a.findViewById(R.id.nordeno_send);
        // Polls for up to 30 seconds of real time until the temp folder has a file and Send has a
        // listener again, moving the clock 1 ms and sleeping 50 ms of real time per step so ffmpeg
        // can progress.
        for (long end = System.currentTimeMillis() + 30000; !(tmp.list() != null && tmp.list().length > 0 && send.hasOnClickListeners())
                && System.currentTimeMillis() < end; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1)))
            Thread.sleep(50);
        // 100 steps of 10 ms give the one second of frames in which Send finishes coming back.
        for (int i = 0; i < 100; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        ShadowChoreographer.setPaused(false);
        // Send must have its width back and its icon showing before a sticker is added.
        assertTrue(send.getWidth() > 0 && a.findViewById(R.id.nordeno_send_icon).isShown());
        addStamp(a, 0);

        Intent data = save(a, ClipType.VIDEO);

        float factor = SDKApplication.getDestinationVideoResolutionFactor();
        // The screen's size, made even for yuv420p.
        String size = ((int) (ResourcesHelper.getScreenSize().x * factor) & ~1) + "," + ((int) (ResourcesHelper.getScreenSize().y * factor) & ~1);
        assertEquals(size, Sdk.run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height", "-of", "csv=p=0", data.getStringExtra(ExtraKeys.DATA)).trim());
    }

    @Test
    public void gifBurstIsExportedAtTheSdkGifScale() throws Exception {
        File mp4 = dir.newFile("burst.mp4");
        // A 240x320 source, so the 0.25 scale set below gives 60x80.
        Sdk.run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=240x320:rate=10", "-t", "1", "-pix_fmt", "yuv420p", mp4.getPath());
        SDKApplication.setGifScale(0.25f);
        Bundle arguments = new Bundle();
        // Both the untouched and the working path point to the same clip.
        arguments.putString(ExtraKeys.FILE_UNTOUCHED_PATH, mp4.getPath());
        arguments.putString(ExtraKeys.FILE_PATH, mp4.getPath());
        arguments.putSerializable(ExtraKeys.FILE_TYPE, ClipType.GIF);
        Activity a = open(FullScreenEditToolsActivity.class, IntentFactory.getFullScreenEditToolsActivityIntent(ctx, arguments));

        Intent data = save(a, ClipType.GIF);

        Bitmap gif = BitmapFactory.decodeFile(data.getStringExtra(ExtraKeys.DATA));
        assertEquals(60, gif.getWidth());
        assertEquals(80, gif.getHeight());
    }

    @Test
    public void discardingAnEditAfterTheDialogLeavesTheResultCanceled() throws Exception {
        Activity a = openPicture();
        addStamp(a, 0);
        // With an unsaved sticker, Back shows a confirmation dialog instead of finishing.
        a.findViewById(R.id.nordeno_back).performClick();
        Sdk.idle();
        assertFalse(a.isFinishing());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Sdk.idle();

        // Confirming the dialog must finish the activity without setting a result code other than
        // RESULT_CANCELED.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    /** A 300 x 300 green JPEG in the test's folder. */
    private File greenPicture(String name) throws Exception {
        // Created in the per-test folder and filled with GREEN; JPEG compression can shift the
        // colour slightly, which assertNear allows for.
        File jpg = dir.newFile(name);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(GREEN);
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return jpg;
    }

    private Activity openPicture() throws Exception {
        File jpg = greenPicture("picture.jpg");
        Activity a = open(FullScreenEditToolsActivity.class, IntentFactory.getFullScreenEditToolsActivityIntent(ctx, jpg.getPath()));
        ImageView image = a.findViewById(R.id.nordeno_image_view);
        // The editor loads the picture asynchronously, so the activity is returned only once the
        // image view has a drawable.
        Sdk.await(() -> image.getDrawable() != null);
        return a;
    }

    private static Activity open(Class<? extends Activity> screen, Intent intent) {
        // setup() runs create, start and resume, as for a shown screen.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps the first item of the stickers (or the given selector's) grid; waits for it on the canvas. */
    private static View addStamp(Activity a, int selector) throws Exception {
        a.findViewById(R.id.nordeno_stamps).performClick();
        // A selector id of 0 keeps the stickers grid that the stamps button opens.
        if (selector != 0) a.findViewById(selector).performClick();
        Sdk.idle();
        ((RecyclerView) a.findViewById(R.id.nordeno_stickers_grid)).getChildAt(0).performClick();
        ViewGroup items = a.findViewById(R.id.nordeno_layout_items);
        // The new item is the last child of the items layer; it is returned only once it becomes
        // visible.
        View item = items.getChildAt(items.getChildCount() - 1);
        Sdk.await(() -> item.getVisibility() == View.VISIBLE);
        return item;
    }

    private static Intent save(Activity a, ClipType type) throws Exception {
        // Saving finishes the activity, which must report RESULT_OK with the expected clip type in
        // DATA_EXTRA.
        a.findViewById(R.id.nordeno_send).performClick();
        Sdk.await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent data = shadowOf(a).getResultIntent();
        assertEquals(type, data.getSerializableExtra(ExtraKeys.DATA_EXTRA));
        return data;
    }

    private static void stroke(View root, float y) {
        // A horizontal stroke at height y through x = 20, 160 and 300, idling after each event.
        touch(root, MotionEvent.ACTION_DOWN, 20, y);
        touch(root, MotionEvent.ACTION_MOVE, 160, y);
        touch(root, MotionEvent.ACTION_MOVE, 300, y);
        touch(root, MotionEvent.ACTION_UP, 300, y);
    }

    private static void touch(View root, int action, float x, float y) {
        // Every event uses the same time for down and event time, the current uptime.
        long time = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
        Sdk.idle();
    }

    /** Where the item's picture or text is on screen. */
    private static RectF onScreen(View item, int content) {
        // The item's position plus the child's offset within it gives the child's bounds in the
        // items layer.
        View v = item.findViewById(content);
        return new RectF(item.getX() + v.getLeft(), item.getY() + v.getTop(), item.getX() + v.getRight(), item.getY() + v.getBottom());
    }

    /** The one item's rect, as the SDKResponse lists it, is where it is on screen, to the pixel. */
    private static void assertRect(RectF expected, Object items) {
        // Exactly one item is expected; its list's text is searched for "RectF(...)".
        assertEquals(1, ((List<?>) items).size());
        // The regex keeps only what is inside the RectF parentheses, across newlines thanks to
        // (?s); "RectF(10.0, 20.0, 110.0, 120.0)" becomes {"10.0", "20.0", "110.0", "120.0"}.
        String[] sides = String.valueOf(items).replaceAll("(?s).*RectF\\((.*?)\\).*", "$1").split(", ");
        float[] wanted = {expected.left, expected.top, expected.right, expected.bottom};
        for (int i = 0; i < 4; i++)
            assertEquals(items + " " + expected, wanted[i], Float.parseFloat(sides[i]), 1f);
    }

    private static void assertNear(int expected, int actual) {
        // Sum of the absolute red, green and blue differences, ignoring alpha; 0xFF00C000 against
        // 0xFF05BA03 gives 5 + 6 + 3 = 14, below the limit of 40.
        int d = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(Integer.toHexString(actual) + " is not near " + Integer.toHexString(expected), d < 40);
    }

    @Test
    public void themeGifIsOverlaidOnAPictureWithoutADrawingLayer() throws Exception {
        File jpg = greenPicture("still.jpg");
        File theme = new File(dir.getRoot(), "theme.gif");
        // A 1-second 160x120 animated GIF used as the theme over the picture.
        Sdk.run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "1", theme.getPath());
        File mp4 = new File(dir.getRoot(), "themed.mp4");
        String[] result = new String[1];

        // The pair's second element, the drawing layer, is null; the handler stores "success" or
        // the failure message.
        FFmpegUtils.overlay(ctx, new Pair<>(jpg.getPath(), null), theme.getPath(), mp4.getPath(), 10, new ExecuteBinaryResponseHandler() {
            @Override public void onSuccess(String message) { result[0] = "success"; }
            @Override public void onFailure(String message) { result[0] = message; }
        });
        Sdk.await(() -> result[0] != null);

        assertEquals("success", result[0]);
        // The output takes the 300x300 picture's size, not the 160x120 theme's.
        assertEquals("300,300", Sdk.run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height", "-of", "csv=p=0", mp4.getPath()).trim());
    }

    @Test
    public void rotationEndingAfterTheEditorClosedLeavesTheGoneScreenAlone() throws Exception {
        // A camera clip in the temp folder is turned by the new camera's path.
        File tmp = new File(FilesHelper.getTempVideoFile()).getParentFile();
        tmp.mkdirs();
        File mp4 = new File(tmp, "clip.mp4");
        Sdk.run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=240x320:rate=10", "-t", "1", "-pix_fmt", "yuv420p", mp4.getPath());
        // Changed after setUp set it to true; tearDown resets it to false.
        SDKApplication.setForceOldCamera(false);
        Bundle arguments = new Bundle();
        arguments.putString(ExtraKeys.FILE_UNTOUCHED_PATH, mp4.getPath());
        arguments.putString(ExtraKeys.FILE_PATH, mp4.getPath());
        arguments.putSerializable(ExtraKeys.FILE_TYPE, ClipType.VIDEO);
        // Closed as soon as it shows, while ffmpeg still runs.
        ActivityController<FullScreenEditToolsActivity> editor = Robolectric.buildActivity(FullScreenEditToolsActivity.class,
                IntentFactory.getFullScreenEditToolsActivityIntent(ctx, arguments)).create().start();
        Fragment fragment = editor.get().getSupportFragmentManager().getFragments().get(0);
        // The private processingVideo flag is read by reflection; it must already be true after
        // start.
        Field processing = FullScreenEditToolsFragment.class.getDeclaredField("processingVideo");
        processing.setAccessible(true);
        assertTrue(processing.getBoolean(fragment));

        // Destroyed while ffmpeg is still running.
        editor.stop().destroy();

        // The flag must still clear once the work ends after the screen is gone.
        Sdk.await(() -> !processing.getBoolean(fragment));
    }

    @Test
    public void brushesAreRestoredWithTheirColourBrushAndEraser() {
        BrushesView saved = brushes();
        // Red colour, the fourth brush, then the eraser, so eraser mode and the colour behind it
        // are both saved.
        saved.setSelectedColor(Color.RED);
        saved.findViewById(R.id.nordeno_drawing_brush_4).performClick();
        saved.findViewById(R.id.nordeno_drawing_erase).performClick();
        SparseArray<Parcelable> state = new SparseArray<>();
        // Hierarchy state is keyed by view id, which brushes() sets so the second instance can
        // take this state.
        saved.saveHierarchyState(state);

        BrushesView restored = brushes();
        restored.restoreHierarchyState(state);

        // In eraser mode the current colour is transparent and brush 4 shows the delete colour.
        assertEquals(Color.TRANSPARENT, restored.getCurrentBrushColor());
        ImageView brush = restored.findViewById(R.id.nordeno_drawing_brush_4);
        assertEquals(ctx.getColor(R.color.nordeno_brush_delete), ((GradientDrawable) brush.getDrawable()).getColor().getDefaultColor());
        // Turning the eraser off must bring back the saved red.
        restored.findViewById(R.id.nordeno_drawing_erase).performClick();
        assertEquals(Color.RED, restored.getCurrentBrushColor());
    }

    @Test
    public void brushesTakeAColourFromTheGradientAfterTheyAreAttachedAgain() throws Exception {
        Activity a = openPicture();
        a.findViewById(R.id.nordeno_draw).performClick();
        BrushesView brushes = a.findViewById(R.id.nordeno_drawing_brushes);
        // Eraser on before the view is detached and attached again at the same index.
        brushes.findViewById(R.id.nordeno_drawing_erase).performClick();
        ViewGroup parent = (ViewGroup) brushes.getParent();
        int index = parent.indexOfChild(brushes);
        parent.removeView(brushes);
        parent.addView(brushes, index);
        Sdk.idle();

        // The gradient's left end is red.
        touch(brushes.findViewById(R.id.nordeno_color_picker_selector), MotionEvent.ACTION_DOWN, 0, 5);

        // Touching the selector at x = 0 takes red and replaces the transparent eraser colour.
        assertEquals(0xFFFF0000, brushes.getCurrentBrushColor());
    }

    @Test
    public void anItemPlacedFromAStoredItemKeepsItsColour() throws Exception {
        Activity a = openPicture();
        // A new FrameItem copied from a placed overlay, then given a red colour filter.
        FrameItem item = ((CanvasItemView) addStamp(a, R.id.nordeno_overlays_selector)).getFrameItem().newItem();
        item.setColorFilter(Color.RED);
        CanvasItemView placed = new CanvasItemView(a);
        ((ViewGroup) a.findViewById(R.id.nordeno_layout_items)).addView(placed);

        // setData on a freshly added view must apply the item's stored filter.
        placed.setData(item, 0);

        assertEquals(Color.RED, placed.getColorFilter());
    }

    @Test
    public void anItemTurnsOnPast180Degrees() throws Exception {
        Activity a = openPicture();
        CanvasItemView item = (CanvasItemView) addStamp(a, 0);
        // Starting angle 170 degrees, so another 30 takes it past 180.
        item.getFrameItem().setAngle(170);
        int[] top = new int[2];
        ((View) item.getParent().getParent()).getLocationInWindow(top);
        PointF size = item.getSize();
        float x = item.getX() + size.x / 2, y = item.getY() + size.y / 2 + top[1];
        View handle = item.findViewById(R.id.nordeno_scale);

        // The handle goes 30 degrees on around the item's centre (y grows downwards).
        long time = SystemClock.uptimeMillis();
        // Down 100 px right of the centre, then a move to the point 30 degrees counterclockwise on
        // screen (y is subtracted).
        item.onTouch(handle, MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x + 100, y, 0));
        item.onTouch(handle, MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE,
                x + 100 * (float) Math.cos(Math.PI / 6), y - 100 * (float) Math.sin(Math.PI / 6), 0));
        item.onTouch(handle, MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));

        // 170 + 30 = 200 degrees, which must show as -160, the same direction within (-180, 180].
        assertEquals(-160, item.getRotation(), 0.5f);
    }

    @Test
    public void aDrawingIsSavedAsItWasWhenTheViewRedrawsMeanwhile() throws Exception {
        DrawingView drawing = new DrawingView(ctx);
        drawing.setCanDraw(true);
        drawing.setColor(GREEN);
        stroke(drawing, 100);
        // A 320x470 canvas; drawing onto it renders the stroke before the save.
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        drawing.draw(screen);

        // saveDrawing returns the path before the file is necessarily complete.
        File saved = new File(drawing.saveDrawing(new ArrayList<>()));
        // The stroke is taken away and the view redrawn while the file is written.
        drawing.getPaths().clear();
        drawing.draw(screen);

        Sdk.await(() -> BitmapFactory.decodeFile(saved.getPath()) != null);
        // Waits a further half second so that any later write to the file would show in the check.
        Thread.sleep(500);
        assertNear(GREEN, BitmapFactory.decodeFile(saved.getPath()).getPixel(160, 100));
    }

    /** A drawing tools' row, on its own, with a listener that does nothing. */
    private BrushesView brushes() {
        BrushesView brushes = new BrushesView(ctx);
        // The id lets restoreHierarchyState match state saved from another BrushesView instance.
        brushes.setId(R.id.nordeno_drawing_brushes);
        brushes.setBrushesListener(new BrushesView.BrushesListener() {
            @Override public void onPickerColorSelected() {
            }

            @Override public void onUndoSelected() {
            }

            @Override public void onBrushSizeChanged() {
            }

            @Override public void onBrushColorChanged() {
            }

            @Override public void onEraserSelected() {
            }
        });
        return brushes;
    }
}
