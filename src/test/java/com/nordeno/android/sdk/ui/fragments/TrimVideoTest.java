/*
 * Tests the trim screen on its own and when the editor opens it for a video that is too long. Each
 * test starts from a fresh SDK and a 6 s video that ffmpeg makes in setUp. In each test the result
 * of a trim is checked by probing the output file's length with ffprobe. The editor test also
 * checks that the editor receives the trim result and reports it in its response.
 */
package com.nordeno.android.sdk.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.nordeno.android.sdk.Constants.ExtraKeys;
import com.nordeno.android.sdk.IntentFactory;
import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.models.Frame.ClipType;
import com.nordeno.android.sdk.models.SDKResponse;
import com.nordeno.android.sdk.testing.Sdk;
import com.nordeno.android.sdk.ui.activities.FullScreenEditToolsActivity;
import com.nordeno.android.sdk.ui.activities.TrimVideoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J7: a 6 s video trimmed by ffmpeg, alone and from the editor's trim icon. MediaMetadataRetriever
 * reads the videos with ffprobe (EditToolsTest.ProbingRetriever), as the device would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EditToolsTest.ProbingRetriever.class)
public class TrimVideoTest {

    /**
     * Each test gets its own folder, deleted afterwards, so no video or output file carries over
     * to the next test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private Context ctx;
    private String video;

    @Before
    public void setUp() throws Exception {
        // Sdk.create destroys the previous test's SDK and builds a new one with DataService bound,
        // so it runs before the settings below are changed.
        ctx = Sdk.create();
        SDKApplication.setForceOldCamera(true);
        video = new File(dir.getRoot(), "six.mp4").getPath();
        // The testsrc pattern at 320x240 and 10 frames a second, cut by -t 6, gives a 6 s video of
        // 60 frames; -y overwrites any file already there.
        Sdk.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-t", "6", "-pix_fmt", "yuv420p", video);
    }

    /**
     * The SDKApplication settings are static and outlive the test, so they are reset here even
     * when a test fails.
     */
    @After
    public void tearDown() {
        SDKApplication.setForceOldCamera(false);
        SDKApplication.setVideoMaxSize(15000);
    }

    @Test
    public void rangeIsTrimmedIntoTheOutputAndCancelLeavesNone() throws Exception {
        String out = new File(dir.getRoot(), "out.mp4").getPath();
        Activity a = trimScreen(IntentFactory.getTrimVideoActivityIntent(ctx, video, out));
        ((SeekBar) a.findViewById(R.id.nordeno_trim_start)).setProgress(2000);
        ((SeekBar) a.findViewById(R.id.nordeno_trim_end)).setProgress(4000);
        done(a);
        // Start 2000 and end 4000 give a 2000 ms range, so the output should probe at 2.0 s,
        // within 0.3 s.
        assertEquals(2.0, seconds(out), 0.3);

        // The output file exists before the screen opens, so the final assertion shows that cancel
        // deletes it rather than merely not writing it.
        File stale = dir.newFile("stale.mp4");
        Activity cancel = trimScreen(IntentFactory.getTrimVideoActivityIntent(ctx, video, stale.getPath()));
        cancel.findViewById(R.id.nordeno_trim_cancel).performClick();
        assertTrue(cancel.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
        assertFalse(stale.exists());
    }

    @Test
    public void editorTrimsAVideoLongerThanTheMaximumAndReportsIt() throws Exception {
        // A 2000 ms maximum is below the 6 s video, so the editor must send it to trimming.
        SDKApplication.setVideoMaxSize(2000);
        Bundle arguments = new Bundle();
        arguments.putString(ExtraKeys.FILE_PATH, video);
        arguments.putString(ExtraKeys.FILE_UNTOUCHED_PATH, video);
        arguments.putSerializable(ExtraKeys.FILE_TYPE, ClipType.VIDEO);
        Activity editor = Robolectric.buildActivity(FullScreenEditToolsActivity.class,
                IntentFactory.getFullScreenEditToolsActivityIntent(ctx, arguments)).setup().get();
        // The editor sets this click listener only after its own loading, which can finish on
        // another thread or in a delayed post.
        Sdk.await(() -> editor.findViewById(R.id.nordeno_crop_icon).hasOnClickListeners());
        editor.findViewById(R.id.nordeno_crop_icon).performClick();

        IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(0x7D09, started.requestCode);
        Activity trim = trimScreen(started.intent);
        done(trim);
        // Robolectric does not return a result on its own, so the trim screen's code and data are
        // fed back to the editor here.
        shadowOf(editor).receiveResult(started.intent, shadowOf(trim).getResultCode(), shadowOf(trim).getResultIntent());
        String trimmed = started.intent.getStringExtra(ExtraKeys.FILE_OUTPUT);
        assertEquals(trimmed, shadowOf((VideoView) editor.findViewById(R.id.nordeno_video_view)).getVideoPath());

        editor.findViewById(R.id.nordeno_send).performClick();
        Sdk.await(editor::isFinishing);
        SDKResponse response = (SDKResponse) shadowOf(editor).getResultIntent().getSerializableExtra(ExtraKeys.SDK_RESPONSE);
        assertTrue(response.isTrimmed());
        // The response length matches the 2000 ms maximum, 2.0 s.
        assertEquals(2.0, response.getLength(), 0.3);
    }

    private static Activity trimScreen(Intent intent) {
        return Robolectric.buildActivity(TrimVideoActivity.class, intent).setup().get();
    }

    /** Taps done and waits for the trim to finish the screen with RESULT_OK. */
    private static void done(Activity a) throws Exception {
        a.findViewById(R.id.nordeno_trim_done).performClick();
        Sdk.await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    private static double seconds(String path) throws Exception {
        // With format=duration and csv=p=0, ffprobe prints only the duration in seconds; trim
        // drops the trailing newline before parsing.
        return Double.parseDouble(Sdk.run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path).trim());
    }
}
