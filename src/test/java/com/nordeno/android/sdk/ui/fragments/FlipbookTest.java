/*
 * Robolectric tests drive the flipbook composer activity from intents built by IntentFactory,
 * clicking its carousel, options menu, text tool and send button, then checking the file handed
 * back in the result intent. Each picture is a solid-colour JPEG in a temporary folder. open waits
 * until the FlipbookView holds the expected number of frames, addText places text over them, and
 * send previews, sends and reads the result. Exports are decoded into PNG frames by an external
 * ffmpeg process so each frame's colour and text can be checked pixel by pixel. setUp must create
 * the SDK, start its server and load the packs before any activity opens.
 */
package com.nordeno.android.sdk.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.nordeno.android.sdk.IntentFactory;
import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.helpers.FilesHelper;
import com.nordeno.android.sdk.helpers.GifHelper;
import com.nordeno.android.sdk.imageloader.RemoteImageView;
import com.nordeno.android.sdk.models.Frame;
import com.nordeno.android.sdk.testing.Sdk;
import com.nordeno.android.sdk.ui.activities.FlipBookActivity;
import com.nordeno.android.sdk.ui.views.FlipbookView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6: the flipbook composer from its IntentFactory starts, with ffmpeg (the stand-in runs Debian's).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlipbookTest {

    /**
     * A fresh folder per test holds the source pictures and the decoded frames, and is deleted
     * after the test.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Sdk.create();
        Sdk.startServer();
        Sdk.loadPacks(); // the fonts
    }

    /**
     * A 400x300 bitmap filled with one colour, saved as JPEG at quality 90; compression shifts
     * colours slightly, which is why near allows a tolerance.
     */
    private File picture(int color) throws Exception {
        File f = dir.newFile();
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        return f;
    }

    /**
     * setup() runs the activity through create, start and resume; frames are loaded after that, so
     * the helper blocks until the view's list reaches the given size.
     */
    private Activity open(Intent intent, int frames) throws Exception {
        Activity a = Robolectric.buildActivity(FlipBookActivity.class, intent).setup().get();
        Sdk.await(() -> frames(a).getFrames().size() == frames);
        return a;
    }

    /**
     * The test keeps the list returned by getFrames and reads it again after deleting and
     * duplicating, so it relies on this being the view's own list rather than a snapshot.
     */
    private static FlipbookView frames(Activity a) {
        return a.findViewById(R.id.nordeno_flipbook_view);
    }

    /** Types a text and picks the first font, which places it on the frames. */
    private static void addText(Activity a) throws Exception {
        // The frame fades in as a display draws it (a TransitionDrawable): drawn once, it shows a second later.
        RemoteImageView frame = (RemoteImageView) frames(a).getFrameView();
        Sdk.await(() -> frame.getImage().getDrawable() != null);
        frame.draw(new Canvas(Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Text mode is entered only after the fade has finished, so the text is placed on a fully
        // shown frame.
        a.findViewById(R.id.nordeno_text_mode).performClick();
        ((EditText) a.findViewById(R.id.nordeno_edit_text)).setText("Hello flipbook");
        // Sdk.idle runs the queued main-thread work, so the typed text is applied before the font
        // list is read.
        Sdk.idle();
        ListView fonts = a.findViewById(R.id.nordeno_fonts_list);
        // Clicking position 0 chooses the first font; the second idle lets the text be placed on
        // every frame before the caller moves on.
        fonts.performItemClick(fonts.getChildAt(0), 0, 0);
        Sdk.idle();
    }

    /** Every frame of a video or GIF, decoded by ffmpeg. */
    private File[] frames(String clip) throws Exception {
        File out = dir.newFolder();
        // -vsync 0 writes each decoded frame once, with none dropped or duplicated, and %03d names
        // them 001.png, 002.png and so on, so a name sort gives frame order for up to 999 frames.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", clip, "-vsync", "0", out + "/%03d.png").inheritIO().start();
        // A failed decode fails the test here rather than yielding an empty folder.
        assertEquals(0, p.waitFor());
        File[] files = out.listFiles();
        // listFiles returns files in no set order, so they are sorted by name to match frame
        // order.
        Arrays.sort(files);
        return files;
    }

    /** The picture shows its colour at its left edge, and the text is drawn on it somewhere. */
    private static void assertShowsWithText(int color, File picture) throws Exception {
        BufferedImage image = ImageIO.read(picture);
        // The pixel two columns in from the left edge, halfway down, stands for the background
        // colour.
        assertTrue(picture + " is not the picture", near(color, image.getRGB(2, image.getHeight() / 2)));
        int text = 0;
        // Every pixel far from the background colour counts as text; on a 400x300 frame that is
        // 120000 pixels checked.
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if (!near(color, image.getRGB(x, y))) text++;
        // More than 20 differing pixels are needed.
        assertTrue(picture + " has no text", text > 20);
    }

    /**
     * Sums the absolute red, green and blue differences against a limit of 90 out of a possible
     * 765; for example, pure red against (230, 20, 10) gives 25 + 20 + 10 = 55, which counts as
     * near.
     */
    private static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b)) < 90;
    }

    /** Previews (encoding the video), sends, and returns the result's path after checking its type. */
    private static String send(Activity a, Frame.ClipType type) throws Exception {
        // Next starts the preview, which encodes the result; send only gets its click listener
        // once that is done, hence the wait.
        a.findViewById(R.id.nordeno_next_button).performClick();
        Sdk.await(() -> a.findViewById(R.id.nordeno_send).hasOnClickListeners());
        a.findViewById(R.id.nordeno_send).performClick();
        // Sending finishes the activity, so the result code and intent are read only after
        // isFinishing turns true.
        Sdk.await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        // The dataExtra key carries the clip type and the data key the exported file's path.
        assertEquals(type, result.getSerializableExtra("com.nordeno.android.sdk.extraKeys.dataExtra"));
        return result.getStringExtra("com.nordeno.android.sdk.extraKeys.data");
    }

    @Test
    public void pathsEditedIntoAGifWithTheSdkComment() throws Exception {
        // Export as GIF rather than video; the setting is held by SDKApplication, not by the
        // intent.
        SDKApplication.setExportAsVideo(false);
        ArrayList<String> paths = new ArrayList<>();
        for (int color : new int[]{Color.RED, Color.GREEN, Color.BLUE}) paths.add(picture(color).getPath());
        Activity a = open(IntentFactory.getFlipbookComposerActivityIntent(SDKApplication.getContext(), paths), 3);
        ArrayList<Frame> frames = frames(a).getFrames();
        // The red and blue paths are saved before the edits, since the list changes under them.
        String red = frames.get(0).getPath(), blue = frames.get(2).getPath();

        // Select the green frame in the carousel, delete it, then duplicate the blue one now selected.
        ((ViewGroup) a.findViewById(R.id.nordeno_frames)).getChildAt(1).performClick();
        // The options menu is opened again before each edit.
        a.findViewById(R.id.nordeno_options).performClick();
        a.findViewById(R.id.nordeno_edit_delete).performClick();
        a.findViewById(R.id.nordeno_options).performClick();
        a.findViewById(R.id.nordeno_edit_duplicate).performClick();
        // With green deleted, blue becomes selected and its duplicate is placed after it, sharing
        // its path: red, blue, blue.
        assertEquals(Arrays.asList(red, blue, blue), Arrays.asList(frames.get(0).getPath(), frames.get(1).getPath(), frames.get(2).getPath()));
        addText(a);

        String gif = send(a, Frame.ClipType.GIF);
        // The GIF must carry the SDK's own comment, as GifHelper checks it.
        assertTrue(GifHelper.isMadeByNordeno(gif));
        File[] shown = frames(gif);
        // Three frames go in and exactly three come out, in carousel order.
        assertEquals(3, shown.length);
        assertShowsWithText(Color.RED, shown[0]);
        assertShowsWithText(Color.BLUE, shown[1]);
        assertShowsWithText(Color.BLUE, shown[2]);
    }

    @Test
    public void urisAndAGalleryPickExportAsMp4AndOneFrameAsJpg() throws Exception {
        // Video export this time, so a result with more than one frame comes back as MP4.
        SDKApplication.setExportAsVideo(true);
        Activity a = open(IntentFactory.getFlipbookComposerWithUrisActivityIntent(SDKApplication.getContext(),
                new ArrayList<>(Arrays.asList(Uri.fromFile(picture(Color.RED))))), 1);
        a.findViewById(R.id.nordeno_add_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        Intent picked = new Intent();
        // The gallery answers with ClipData holding one URI, the form a multi-pick result takes.
        picked.setClipData(ClipData.newRawUri("", Uri.fromFile(picture(Color.BLUE))));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        // The picked picture is loaded asynchronously, so the test waits for the second frame.
        Sdk.await(() -> frames(a).getFrames().size() == 2);
        addText(a);
        String mp4 = send(a, Frame.ClipType.VIDEO);
        assertTrue(mp4.endsWith(".mp4"));
        File[] shown = frames(mp4);
        // The number of video frames depends on frame timing, so only the first and last are
        // checked: red first, blue last.
        assertShowsWithText(Color.RED, shown[0]);
        assertShowsWithText(Color.BLUE, shown[shown.length - 1]);

        ArrayList<String> one = new ArrayList<>(Arrays.asList(picture(Color.GREEN).getPath()));
        Activity single = open(IntentFactory.getFlipbookComposerActivityIntent(SDKApplication.getContext(), one), 1);
        addText(single);
        // A single frame is exported as a picture, a JPEG that is checked directly without ffmpeg.
        String jpg = send(single, Frame.ClipType.PICTURE);
        assertTrue(jpg.endsWith(".jpg"));
        assertShowsWithText(Color.GREEN, new File(jpg));
    }

    @Test
    public void aPreviewAfterADeleteTimesTheFramesLeftAndAFailedEncodeLetsTheScreenClose() throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (int color : new int[]{Color.RED, Color.GREEN, Color.BLUE}) paths.add(picture(color).getPath());
        Activity a = open(IntentFactory.getFlipbookComposerActivityIntent(SDKApplication.getContext(), paths), 3);
        a.findViewById(R.id.nordeno_next_button).performClick();
        Sdk.await(() -> a.findViewById(R.id.nordeno_send).hasOnClickListeners());
        // back to the frames, delete one, and preview the two left
        a.onBackPressed();
        a.findViewById(R.id.nordeno_options).performClick();
        a.findViewById(R.id.nordeno_edit_delete).performClick();
        a.findViewById(R.id.nordeno_next_button).performClick();
        Sdk.await(() -> a.findViewById(R.id.nordeno_send).hasOnClickListeners());
        a.findViewById(R.id.nordeno_speed_mode).performClick();
        SeekBar speed = a.findViewById(R.id.nordeno_speed_bar);
        // each of the two frames may last up to half the maximum length, less the 100 ms minimum
        assertEquals(SDKApplication.getVideoMaxSize() / 2 - 100, speed.getMax());

        // The cache is cleared, so the encode for a new speed finds no frames and fails.
        FilesHelper.destroyTmpDir();
        // setProgress does not raise touch callbacks, so onStopTrackingTouch is called directly to
        // start the new encode.
        speed.setProgress(10);
        frames(a).onStopTrackingTouch(speed);
        // The latest dialog is the wait dialog shown for the encode; its closing marks that the
        // failed encode has ended.
        Dialog wait = ShadowDialog.getLatestDialog();
        Sdk.await(() -> !wait.isShowing());
        a.findViewById(R.id.nordeno_close_button).performClick();
        // With the encode failed and the preview closed, back must still act, asking whether to
        // discard instead of hanging.
        a.findViewById(R.id.nordeno_back_button).performClick();
        Sdk.idle();
        boolean discardAsked = false;
        // The discard prompt is found by scanning the fragments for a CustomDialogFragment.
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments())
            discardAsked |= f instanceof CustomDialogFragment;
        assertTrue(discardAsked);
    }

    @Test
    public void cropHandsTheOriginalToTheCropAppEachTime() throws Exception {
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(picture(Color.RED).getPath()));
        Activity a = open(IntentFactory.getFlipbookComposerActivityIntent(SDKApplication.getContext(), paths), 1);
        Frame frame = frames(a).getFrames().get(0);
        String original = frame.getPath();
        // Installs an app that answers the crop intent, so the crop button has something to start.
        Sdk.installCropApp(a);

        String previous = null;
        for (int i = 0; i < 3; i++) {
            // The third crop is of a duplicate of the cropped frame.
            if (i == 2) {
                a.findViewById(R.id.nordeno_options).performClick();
                a.findViewById(R.id.nordeno_edit_duplicate).performClick();
                frame = frames(a).getFrames().get(1);
            }
            a.findViewById(R.id.nordeno_crop).performClick();
            // The crop intent is started asynchronously, so the test peeks until it appears before
            // taking it.
            Sdk.await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(32008, crop.requestCode);
            // Every crop, including the third one on a duplicate, is given the original file, not
            // the last cropped one.
            assertEquals(new File(original).getName(), crop.intent.getData().getLastPathSegment());
            Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The crop app's result carries no data; the SDK reads the file at the EXTRA_OUTPUT
            // URI it chose.
            shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
            Sdk.idle();
            // After the result, the frame's path is the crop's output file, while its original
            // path stays the first picture.
            assertEquals(output.getLastPathSegment(), new File(frame.getPath()).getName());
            assertEquals(original, frame.getOriginalPath());
            // A second crop replaces the first one's file; the duplicate's crop leaves its original's.
            // (Robolectric's decoder leaves an empty file where a late thumbnail load asks for a deleted one.)
            if (previous != null) assertEquals(i == 2, new File(previous).length() > 0);
            previous = frame.getPath();
        }
        // The duplicate adds a second frame, and the first frame still remembers the same
        // original.
        assertEquals(Arrays.asList(2, original), Arrays.asList(frames(a).getFrames().size(), frames(a).getFrames().get(0).getOriginalPath()));
        // The duplicate's crop got its own output file, separate from the first frame's.
        assertFalse(frame.getPath().equals(frames(a).getFrames().get(0).getPath()));
    }
}
