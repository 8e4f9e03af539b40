/*
 * Robolectric tests open the full-screen editor on a 1200x1600 single-colour JPEG and exercise
 * keyword sticker packs and server-side styles against the test server that Sdk.startServer runs.
 * The setup waits until the styles button is visible, and after each test the SDK is destroyed so
 * the next Sdk.create starts afresh. Sticker results are read from the icon tags in the grid.
 * Style results are read from the files that FilesHelper.getStyleImageFile names, by comparing
 * their centre pixel with a known colour. Loading dialogs are tracked through ShadowDialog's
 * latest dialog. Two tests call DataService directly through SDKApplication.makeNetworkCall and
 * removeResponse, or drive the styles picker without touching the network.
 */
package com.nordeno.android.sdk.ui.fragments;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordeno.android.sdk.IntentFactory;
import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.api.arguments.SnapItemsArguments;
import com.nordeno.android.sdk.api.model.SnapItem;
import com.nordeno.android.sdk.api.model.SnapItemsResponse;
import com.nordeno.android.sdk.helpers.FilesHelper;
import com.nordeno.android.sdk.testing.Sdk;
import com.nordeno.android.sdk.ui.activities.FullScreenEditToolsActivity;
import com.nordeno.android.sdk.ui.activities.NordenoBaseActivity;
import com.nordeno.android.sdk.ui.views.EditToolsBaseView;
import com.nordeno.android.sdk.ui.views.PackIconTab;
import com.nordeno.android.sdk.ui.views.StylesPickerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 7: keyword sticker packs and server styles in the editor, through DataService and the
 * stand-in server. GL draws nothing here, so the styles are checked in the picture the server
 * returned (the style cache), not in the mix on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapStickersAndStylesTest {

    /**
     * The source colour; a style counts as applied when the centre of its result moves away from
     * this.
     */
    private static final int PICTURE = Color.rgb(30, 140, 200);

    private FragmentActivity activity;
    private EditToolsBaseView editor;

    @Before
    public void openEditor() throws Exception {
        Application app = Sdk.create();
        Sdk.startServer();
        Sdk.loadPacks();
        // The picture goes into the app's cache directory, because the editor intent takes a file
        // path.
        File jpeg = new File(app.getCacheDir(), "picture.jpg");
        Bitmap picture = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
        picture.eraseColor(PICTURE);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        activity = Robolectric.buildActivity(FullScreenEditToolsActivity.class,
                IntentFactory.getFullScreenEditToolsActivityIntent(app, jpeg.getAbsolutePath())).setup().get();
        // The stamps layout sits directly inside the editor view, so its parent is the editor
        // whose overlay and filter state the tests query.
        editor = (EditToolsBaseView) activity.findViewById(R.id.nordeno_stamps_layout).getParent();
        // A visible styles button is taken as the sign that the editor has finished loading.
        Sdk.await(() -> activity.findViewById(R.id.nordeno_styles).getVisibility() == View.VISIBLE);
    }

    /** Each test has its own DataService (and DB) from Sdk.create(). */
    @After
    public void destroySdk() {
        SDKApplication.destroy();
    }

    @Test
    public void keywordPackShowsTheTaggedAssetsAndTracksTheOneAdded() throws Exception {
        openKeywordPack();
        RecyclerView grid = activity.findViewById(R.id.nordeno_stickers_grid);
        // Waits until the grid shows the pack's remote assets; before that, its items carry other
        // tags.
        Sdk.await(() -> grid.getChildCount() > 0 && tag(grid.getChildAt(0)).contains("media-assets"));
        String[] shown = new String[grid.getChildCount()];
        for (int i = 0; i < shown.length; i++) shown[i] = tag(grid.getChildAt(i));
        // cat3 (a GIF) and cat4 (iOS) carry the tag too.
        assertEquals(Arrays.asList("https://media-assets.example/files/cat1.png", "https://media-assets.example/files/cat2.png"),
                Arrays.asList(shown));

        // Clicking an asset places it as an overlay at once; the tracking call that follows is
        // asynchronous.
        grid.getChildAt(0).performClick();
        assertTrue(editor.hasOverlay());
        // Polls the server's events log until it records the added asset's id with its keyword.
        Sdk.await(() -> get().contains("{\"id\":\"cat1\",\"keyword\":\"cats\"}"));
    }

    @Test
    public void stylesAreRestyledByTheServerAndCached() throws Exception {
        RecyclerView styles = openStyles();
        // One child per style, plus the "none" entry at position 0.
        assertEquals(4, styles.getChildCount()); // "none", candy, mosaic, sketch
        styles.getChildAt(1).performClick();
        Sdk.await(() -> editor.hasFilter());
        // Candy must move the centre away from the source colour.
        assertFalse(near(PICTURE, centre("candy")));

        // A second style restyles the first upload (its source URL on the server).
        styles.getChildAt(3).performClick();
        // The file alone is not enough; the wait dialog must also be gone, so the result is
        // complete.
        Sdk.await(() -> new File(FilesHelper.getStyleImageFile("sketch")).exists() && !waiting());
        // Sketch turns the centre near white.
        assertTrue(near(Color.WHITE, centre("sketch")));
    }

    @Test
    public void stylesAfterACropAreMadeFromTheCroppedPicture() throws Exception {
        openStyles().getChildAt(1).performClick();
        Sdk.await(() -> editor.hasFilter());
        // Candy's centre on the uncropped picture, kept so it can be compared after the crop.
        int candy = centre("candy");
        Sdk.installCropApp(activity);

        // The crop app answers with a picture of another colour.
        activity.findViewById(R.id.nordeno_crop_icon).performClick();
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        Bitmap cropped = Bitmap.createBitmap(900, 900, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.RED);
        // The test writes a red picture to the EXTRA_OUTPUT URI itself, as a crop app would.
        try (OutputStream out = activity.getContentResolver().openOutputStream(crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        Sdk.idle();

        // mosaic uploads the cropped picture, and candy restyles that upload.
        openStyles().getChildAt(2).performClick();
        Sdk.await(() -> new File(FilesHelper.getStyleImageFile("mosaic")).exists() && !waiting());
        // Mosaic is made from the red crop, so its centre stays red.
        assertTrue(near(Color.RED, centre("mosaic")));
        openStyles().getChildAt(1).performClick();
        Sdk.await(() -> new File(FilesHelper.getStyleImageFile("candy")).exists() && !waiting());
        // Candy is made again from the cropped upload, so its centre differs from the first candy.
        assertFalse(near(candy, centre("candy")));
    }

    @Test
    public void withTheServerDownAnErrorShowsAndTheEditorStaysUsable() throws Exception {
        Sdk.stopServer();
        openKeywordPack();
        // The error comes up as a dialog fragment tagged "nordenoDialog0"; it is awaited because
        // the failed request ends asynchronously.
        Sdk.await(() -> activity.getSupportFragmentManager().findFragmentByTag("nordenoDialog0") != null);
        Dialog error = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("nordenoDialog0")).getDialog();
        assertTrue(error.isShowing());
        error.dismiss();
        // Back closes the sticker pack and returns to the editor's tools.
        activity.onBackPressed();
        Sdk.idle();

        RecyclerView styles = openStyles();
        styles.getChildAt(1).performClick();
        // A new wait dialog replaces the error as the latest dialog; the style request has ended
        // once that closes.
        Sdk.await(() -> ShadowDialog.getLatestDialog() != error && !waiting());
        // No filter is applied while the server is down.
        assertFalse(editor.hasFilter());

        Sdk.startServer();
        // With the server back, clicking the same style again succeeds, and the activity stays
        // open throughout.
        styles.getChildAt(1).performClick();
        Sdk.await(() -> editor.hasFilter());
        assertFalse(near(PICTURE, centre("candy")));
        assertFalse(activity.isFinishing());
    }

    private void openKeywordPack() {
        activity.findViewById(R.id.nordeno_stamps).performClick();
        Sdk.idle();
        ViewGroup tabs = activity.findViewById(R.id.nordeno_large_stickers_packs);
        // Scans every pack tab and clicks the one whose file has the keyword "cats"; nothing is
        // clicked if no tab has it.
        for (int i = 0; i < tabs.getChildCount(); i++)
            if ("cats".equals(((PackIconTab) tabs.getChildAt(i)).getFile().getKeyword())) tabs.getChildAt(i).performClick();
    }

    private RecyclerView openStyles() throws Exception {
        activity.findViewById(R.id.nordeno_styles).performClick();
        RecyclerView styles = activity.findViewById(R.id.nordeno_styles_grid);
        Sdk.await(() -> styles.getChildCount() > 0);
        return styles;
    }

    private static String tag(View item) {
        // String.valueOf turns a missing tag into "null", so contains checks never meet a null.
        return String.valueOf(item.findViewById(R.id.nordeno_icon).getTag());
    }

    private static boolean waiting() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // True while the latest dialog, typically a wait dialog, is still on screen.
        return latest != null && latest.isShowing();
    }

    private static int centre(String style) {
        // Callers wait for the style file to exist before reading it.
        Bitmap result = BitmapFactory.decodeFile(FilesHelper.getStyleImageFile(style));
        return result.getPixel(result.getWidth() / 2, result.getHeight() / 2);
    }

    private static boolean near(int a, int b) {
        // The tolerance here is 30, tighter than the flipbook test's 90, since style results are
        // compared with distinct colours.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b)) < 30;
    }

    private static String get() throws Exception {
        try (InputStream in = new URL("https://media-assets.example/api/events/keywordsAssetCopy").openStream()) {
            // The "\\A" delimiter makes the whole response body a single token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void aCachedKeywordSearchKeepsItsPagesApart() throws Exception {
        assertEquals(Arrays.asList("cat1", "cat2"), snapPage(0));
        // Pages starting at 0 and at 2, two items each, must not overlap even when the second is
        // read from cache.
        assertEquals(Arrays.asList("cat3", "cat4"), snapPage(2));
    }

    /** Asks DataService for two "cats" assets from first, cache first; unbroadcast, the editor leaves the reply here. */
    private static List<String> snapPage(int first) throws Exception {
        SnapItemsArguments args = new SnapItemsArguments(true, "cats", first, 2);
        // With broadcasting off, the reply is stored under the call's key rather than sent to the
        // editor.
        args.setBroadcastResult(false);
        SDKApplication.makeNetworkCall(args, "page" + first);
        SnapItemsResponse[] page = new SnapItemsResponse[1];
        // The one-element array carries the reply out of the lambda; removeResponse returns null
        // until the reply arrives, and also removes it.
        Sdk.await(() -> (page[0] = (SnapItemsResponse) SDKApplication.removeResponse("page" + first)) != null);
        List<String> ids = new ArrayList<>();
        for (SnapItem item : page[0].getItems()) ids.add(item.getId());
        return ids;
    }

    @Test
    public void aKeywordPackAnsweredAfterTheOverlaysWereChosenLeavesTheOverlaysShown() throws Exception {
        openKeywordPack();
        // The overlays tab is chosen before the keyword pack's reply arrives.
        activity.findViewById(R.id.nordeno_overlays_selector).performClick();

        // Waits until the "requestIdSnapcats" request has finished, so its late reply has been
        // handled.
        Sdk.await(() -> !((NordenoBaseActivity) activity).isRunning("requestIdSnapcats"));

        RecyclerView grid = activity.findViewById(R.id.nordeno_stickers_grid);
        // Waits for the grid's pending layout, so the children read below reflect the final state.
        Sdk.await(() -> !grid.isLayoutRequested());
        assertTrue(grid.getChildCount() > 0);
        // None of the shown items may be the keyword pack's assets; the late reply must not
        // replace the overlays.
        for (int i = 0; i < grid.getChildCount(); i++)
            assertFalse(tag(grid.getChildAt(i)).contains("media-assets"));
    }

    @Test
    public void stylesShownAgainInLandscapeKeepTheirOrder() {
        StylesPickerView picker = activity.findViewById(R.id.nordeno_styles_picker);
        RecyclerView styles = activity.findViewById(R.id.nordeno_styles_grid);
        picker.setLandscape(true);
        // The picker is shown twice in landscape, and its order must not change between the two.
        picker.show();
        List<String> shown = names(styles);

        picker.show();

        assertEquals(shown, names(styles));
    }

    /** The style names in the picker's list, in its order, as its rows show them. */
    @SuppressWarnings("unchecked")
    private static List<String> names(RecyclerView styles) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) styles.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position is bound into a new holder, so every item is read, not only those laid
            // out on screen.
            RecyclerView.ViewHolder row = adapter.createViewHolder(styles, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            names.add(String.valueOf(((TextView) row.itemView.findViewById(R.id.nordeno_name)).getText()));
        }
        return names;
    }
}
