/*
 * Runs the GL editor FullScreenEditToolsActivity end to end and checks a GL view's frame buffers
 * after a turn. The first test needs the server, the SDK and the loaded packs. It picks grid cell
 * 1 in the filters tab and in the borders tab, then compares the activity's result and views with
 * the first filter and first border of the packs. The second test calls GLImageView's renderer
 * callbacks directly.
 */
package com.nordeno.android.sdk.opengl;

import android.app.Activity;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;

import com.nordeno.android.sdk.IntentFactory;
import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.imageloader.RemoteImageView;
import com.nordeno.android.sdk.models.SDKResponse;
import com.nordeno.android.sdk.opengl.filters.FilterGroup;
import com.nordeno.android.sdk.testing.Sdk;
import com.nordeno.android.sdk.ui.activities.FullScreenEditToolsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditFiltersTest {

    /**
     * Picks the first filter and the first border in the GL editor and saves. GLSurfaceView gets no
     * surface here, so the test runs the renderer callbacks itself; GL draws nothing.
     */
    @Test
    public void pickedFilterAndBorderAreShownAndReturned() throws Exception {
        Sdk.startServer();
        Sdk.create();
        Sdk.loadPacks();
        SDKApplication.setForceOldCamera(false);
        File jpeg = File.createTempFile("picture", ".jpg");
        jpeg.deleteOnExit();
        // A 300 by 400 JPEG on disk is what the editor opens; it is deleted when the JVM exits.
        ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Activity activity = Robolectric.buildActivity(FullScreenEditToolsActivity.class,
                IntentFactory.getFullScreenEditToolsActivityIntent(SDKApplication.getContext(), jpeg.getPath())).setup().get();
        // Waits until the filters icon has a click listener; a click before that would do nothing.
        Sdk.await(() -> activity.findViewById(R.id.nordeno_filters_icon).hasOnClickListeners());

        activity.findViewById(R.id.nordeno_filters_icon).performClick();
        Sdk.idle();
        RecyclerView grid = activity.findViewById(R.id.nordeno_filters_grid);
        // Cell 1 in the filters tab; after the switch to borders, the same grid is used and cell 1
        // is clicked again.
        grid.getChildAt(1).performClick();
        activity.findViewById(R.id.nordeno_filters_borders).performClick();
        Sdk.idle();
        grid.getChildAt(1).performClick();
        Sdk.idle();
        RemoteImageView border = activity.findViewById(R.id.nordeno_image_border);
        // The border image loads asynchronously, so the test waits until a drawable is set.
        Sdk.await(() -> border.getImage().getDrawable() != null);

        activity.findViewById(R.id.nordeno_send).performClick();
        GLImageView gl = activity.findViewById(R.id.nordeno_gl_image);
        // After send, the renderer callbacks run by hand in GLSurfaceView's order: created,
        // changed, then one frame.
        gl.onSurfaceCreated(null, null);
        gl.onSurfaceChanged(null, gl.getWidth(), gl.getHeight());
        gl.onDrawFrame(null);
        // The activity finishing marks the end of the save.
        Sdk.await(activity::isFinishing);

        String filter = SDKApplication.getPacks().getFilters().iterator().next().getName();
        // mFilter is a FilterGroup; its entry 1 is the picked filter, whose class's simple name
        // equals the pack filter's name.
        assertEquals(filter, ((FilterGroup) gl.mFilter).getFilters().get(1).getClass().getSimpleName());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        SDKResponse response = (SDKResponse) shadowOf(activity).getResultIntent()
                .getSerializableExtra("com.nordeno.android.sdk.extraKeys.sdkResponse");
        assertEquals(filter, response.getEditFilter());
        // SDKResponse.Border is private: its fields are read from the response's text.
        String url = SDKApplication.getPacks().getBorders().iterator().next().getItems().get(0);
        // The border view's tag holds the URL of the first item of the first border pack.
        assertEquals(url, border.getTag());
        int color = ((PorterDuffColorFilter) border.getImage().getColorFilter()).getColor();
        // The colour is read from the PorterDuff filter on the border image and must appear after
        // the URL in the response's text, laid out as "URL: …", newline, two tabs, "Color: …".
        assertTrue(response.toString(), response.toString().contains("URL: " + url + "\n\t\tColor: " + color + "\n"));
    }

    /** A view turned from portrait to landscape rebuilds its buffers at the new surface size. */
    @Test
    public void turnedViewRebuildsItsBuffersAtTheNewSize() {
        Sdk.create();
        GLImageView gl = new GLImageView(SDKApplication.getContext());
        // Laid out first, so the view's size matches the 300 by 400 surface size given next.
        gl.layout(0, 0, 300, 400);
        gl.onSurfaceCreated(null, null);
        gl.onSurfaceChanged(null, 300, 400);
        // The turn: the layout and the surface both swap to 400 by 300.
        gl.layout(0, 0, 400, 300);
        gl.onSurfaceChanged(null, 400, 300);
        // Both buffers follow the new size: the offscreen one is 400 wide, the external one 300
        // high.
        assertEquals(400, gl.mFboOffscreen.getWidth());
        assertEquals(300, gl.mFboExternal.getHeight());
    }
}
