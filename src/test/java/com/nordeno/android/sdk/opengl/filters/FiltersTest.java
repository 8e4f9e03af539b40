/*
 * Checks the GL filters under Robolectric in three ways. Every filter class named by the loaded
 * packs or by the bundled filters.json is made by reflection, and its vertex and fragment shader
 * resources go to the external glslangValidator. `compile` recurses into groups so that only leaf
 * filters reach the validator. A two-level FilterGroup of Recorder filters is drawn so the log
 * shows which texture each child reads and writes. An OverlayCSBFilter built from a bitmap alone
 * is checked for neutral contrast and saturation.
 */
package com.nordeno.android.sdk.opengl.filters;

import android.graphics.Bitmap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.models.PackFile;
import com.nordeno.android.sdk.opengl.TextureFrameBuffer;
import com.nordeno.android.sdk.testing.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

    /** Every class the bundled and the server's manifests name loads as EditToolsBaseView loads it, and its shaders compile. */
    @Test
    public void namedFiltersInstantiateAndTheirShadersCompile() throws Exception {
        // Order matters: loadPacks runs the CreationPacksService that create() started, and the
        // server must already be up for the packs to come from it.
        Sdk.startServer();
        Sdk.create();
        Sdk.loadPacks();
        // A TreeSet drops names found in both the packs and the asset file, and its sorted order
        // makes failures come in the same order on each run.
        Set<String> names = new TreeSet<>();
        for (PackFile pf : SDKApplication.getPacks().getFilters()) names.add(pf.getName());
        for (PackFile pf : SDKApplication.getPacks().getEffects()) names.add(pf.getName());
        // The asset file holds "filters" and "effects" arrays, and each entry's "class" string is
        // a simple class name in this package.
        try (InputStream in = SDKApplication.getContext().getAssets().open("filters.json")) {
            JsonObject json = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (String list : new String[]{"filters", "effects"})
                for (JsonElement e : json.getAsJsonArray(list)) names.add(e.getAsJsonObject().get("class").getAsString());
        }
        // Needs at least five names so that an empty load cannot pass the loop below without
        // checking anything; the message lists the names that were found.
        assertTrue(names.toString(), names.size() >= 5);
        for (String name : names) {
            // An unknown name throws ClassNotFoundException, and a class without an accessible
            // no-argument constructor fails in newInstance; either way the test fails.
            Filter filter = (Filter) Class.forName("com.nordeno.android.sdk.opengl.filters." + name).newInstance();
            compile(filter);
        }
    }

    private void compile(Filter filter) throws Exception {
        // A group's shaders are not checked here; each child is compiled in its place, and nested
        // groups are walked the same way.
        if (filter instanceof FilterGroup) {
            for (Filter child : ((FilterGroup) filter).getFilters()) compile(child);
            return;
        }
        File dir = Files.createTempDirectory("glsl").toFile();
        dir.deleteOnExit();
        // With "-l" glslangValidator links both stage files into one program, so the vertex
        // outputs must agree with the fragment inputs. The tool must be on the PATH.
        List<String> command = new ArrayList<>(Arrays.asList("glslangValidator", "-l"));
        // Each pair is a private field of Filter holding a raw resource id, and the file suffix
        // from which the validator picks the stage.
        for (String[] stage : new String[][]{{"mVertexShader", "vert"}, {"mFragmentShader", "frag"}}) {
            Field field = Filter.class.getDeclaredField(stage[0]);
            field.setAccessible(true);
            // The "\A" delimiter makes the whole stream one token, so the full shader source is
            // read in a single next().
            String source = new Scanner(SDKApplication.getContext().getResources().openRawResource(field.getInt(filter)),
                    "UTF-8").useDelimiter("\\A").next();
            File file = new File(dir, "shader." + stage[1]);
            file.deleteOnExit();
            // A source with no #version anywhere gets "#version 100" put in front, so it is
            // checked as GLSL ES 1.00; a source that already has one is written unchanged.
            Files.write(file.toPath(), ((source.contains("#version") ? "" : "#version 100\n") + source).getBytes(StandardCharsets.UTF_8));
            command.add(file.getPath());
        }
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the validator cannot stall on a full
        // pipe.
        String output = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // Exit code 0 means both stages compiled and linked; on failure the message names the
        // filter and carries the validator's output.
        assertEquals(filter.getClass().getSimpleName() + "\n" + output, 0, process.waitFor());
    }

    /** A group (here with a nested group) draws its children in order through its own buffers, the last into the target. */
    @Test
    public void groupDrawsChildrenInOrderAndRelaysRenderRequests() {
        List<String> log = new ArrayList<>();
        Recorder a = new Recorder("a", log), b = new Recorder("b", log), c = new Recorder("c", log);
        FilterGroup inner = new FilterGroup();
        // The list is cleared after addFilters. If the group kept this list instead of its own
        // copy, inner would have no children and b and c would be missing from the log.
        List<Filter> children = new ArrayList<>(Arrays.asList(b, c));
        inner.addFilters(children);
        children.clear();
        FilterGroup group = new FilterGroup();
        group.addFilters(Arrays.asList(a, inner));
        // init and onOutputSizeChanged come before drawing, so that the group's intermediate 64x64
        // buffers exist.
        group.init();
        group.onOutputSizeChanged(64, 64);
        TextureFrameBuffer target = new TextureFrameBuffer();
        target.init(64, 64, 1, false);

        // 7 is the input texture that the first child should receive; the vertices are null
        // because Recorder never reads them.
        group.onDraw(7, null, target);
        // x is the texture that a drew into and y the one b drew into. Neither is known in
        // advance, so both are read back from the log.
        String x = log.get(0).split(" ")[2], y = log.get(1).split(" ")[2];
        // The chain expected: a reads 7 and writes x, b reads x and writes y, and c, the last
        // leaf, writes into the target's texture.
        assertEquals(Arrays.asList("a 7 " + x, "b " + x + " " + y, "c " + y + " " + target.getTexture(0)), log);
        // Recorder logs 0 for a null buffer, so non-zero values show that a and b got real
        // buffers, and x differing from y shows that b does not read and write the same texture.
        assertTrue(log.toString(), !x.equals("0") && !y.equals("0") && !x.equals(y));

        int[] requests = new int[1];
        group.setRequestRenderListener(new Filter.RequestRenderListener() {
            @Override
            public void onRequestRender() {
                requests[0]++;
            }

            @Override
            public void onBitmapLoaded() {
            }
        });
        // A request raised by c, two levels down, is passed up through inner to the outer group's
        // listener exactly once.
        c.onRequestRender();
        assertEquals(1, requests[0]);
    }

    /** An overlay made with only its image leaves contrast and saturation as they are. */
    @Test
    public void overlayWithoutSetValuesKeepsContrastAndSaturation() {
        OverlayCSBFilter overlay = new OverlayCSBFilter(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // A render request must not push unset values into the colour filters.
        overlay.onRequestRender();
        // The second child of the overlay group is the CSBFilter.
        CSBFilter csb = (CSBFilter) overlay.getFilters().get(1);
        // 1 is the neutral value for both contrast and saturation, compared here with zero
        // tolerance.
        assertEquals(1f, csb.contrastFilter.contrast, 0f);
        assertEquals(1f, csb.saturationFilter.saturation, 0f);
    }

    /** Logs its name, its input texture and the texture it draws into. */
    static class Recorder extends Filter {
        private final String name;
        private final List<String> log;

        Recorder(String name, List<String> log) {
            this.name = name;
            this.log = log;
        }

        @Override
        public void onDraw(int textureId, java.nio.FloatBuffer vertices, TextureFrameBuffer fbo) {
            // 0 stands for drawing with no buffer.
            log.add(name + " " + textureId + " " + (fbo == null ? 0 : fbo.getTexture(0)));
        }
    }
}
