package com.nordeno.android.sdk.testing;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.services.CreationPacksService;
import com.nordeno.android.sdk.services.DataService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test-only set-up: creates the SDK for the test client (see ShadowCryptoHelper), runs the services
 * it starts the way Android would, and runs the stand-in server in its own JVM.
 */
public final class Sdk {

    public static final String CLIENT_ID = "test-client";

    private Sdk() {
    }

    /** Creates the SDK behind the check, with DataService started and bound. */
    public static Application create() {
        Application app = RuntimeEnvironment.getApplication();
        // Each test has its own application: the previous test's database and DataService go.
        if (SDKApplication.getDBHelper() != null) SDKApplication.destroy();
        forgetFileProviderRoots();
        DataService service = Robolectric.buildService(DataService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataService.class), service.onBind(null));
        SDKApplication.create(app, CLIENT_ID, "", "", false, new LoadBinaryResponseHandler());
        idle();
        return app;
    }

    /**
     * FileProvider keeps the roots it read in a static map, which outlives the test: each test has
     * its own files and cache dirs.
     */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the CreationPacksService that create() started, and waits for its four steps. */
    public static void loadPacks() throws InterruptedException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (intent != null && !CreationPacksService.class.getName().equals(intent.getComponent().getClassName()))
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(CreationPacksService.class, intent).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 20000;
        do {
            Thread.sleep(50);
        } while (CreationPacksService.isRunning() && System.currentTimeMillis() < end);
        idle();
    }

    /** Installs an app that answers the crop action for pictures, as a gallery does. */
    public static void installCropApp(Context context) throws Exception {
        ComponentName app = new ComponentName("crop.app", "crop.app.Crop");
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** Runs a command (ffmpeg, ffprobe) to its end and returns what it printed, errors included. */
    public static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    /** Runs what is posted to the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to thirty seconds for a condition that a background thread or a delayed post makes true. */
    public static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
            // The main looper's clock moves with the wall clock, so delayed posts run too.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    /** Starts the stand-in server (stubs/server) once for the test JVM. */
    public static synchronized void startServer() throws Exception {
        if (isServerUp()) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "-cp", System.getProperty("nordeno.classes"), "server.StubServer",
                System.getProperty("nordeno.store"), "nordeno").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 15000;
        while (!isServerUp()) {
            if (System.currentTimeMillis() > end || !server.isAlive()) throw new IllegalStateException("stand-in server did not start");
            Thread.sleep(100);
        }
    }

    /**
     * Stops the stand-in server, for tests of the server being down. It looks the process up among
     * this JVM's children, since a test in another Robolectric sandbox may have started it.
     */
    public static synchronized void stopServer() {
        ProcessHandle.current().children()
                .filter(p -> p.info().commandLine().orElse("").contains("server.StubServer"))
                .forEach(p -> {
                    p.destroy();
                    p.onExit().join();
                });
    }

    private static boolean isServerUp() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
