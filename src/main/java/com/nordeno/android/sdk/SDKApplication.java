/*
 * Holds the SDK's process-wide state in static fields and must be set up by create() before
 * anything else is used. create() keeps the application context, verifies the client id and fails
 * with a RuntimeException if it does not check out. It then initialises the helper classes, purges
 * old cache files, loads FFmpeg and sets up analytics, and finally starts and binds the data
 * service and starts the creation-packs service. Network calls go through the bound DataService,
 * whose reference arrives asynchronously in serviceConnection. destroy() closes the database and
 * releases the service and context.
 */
package com.nordeno.android.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.security.NetworkSecurityPolicy;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.nordeno.android.sdk.api.NordenoApi;
import com.nordeno.android.sdk.api.arguments.ServiceArguments;
import com.nordeno.android.sdk.api.model.APIResponse;
import com.nordeno.android.sdk.helpers.ClientNotVerifiedException;
import com.nordeno.android.sdk.helpers.CryptoHelper;
import com.nordeno.android.sdk.helpers.DBHelper;
import com.nordeno.android.sdk.helpers.FFmpegUtils;
import com.nordeno.android.sdk.helpers.FilesHelper;
import com.nordeno.android.sdk.helpers.PreferencesHelper;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.helpers.Utilities;
import com.nordeno.android.sdk.models.CreationPacks;
import com.nordeno.android.sdk.models.Themes;
import com.nordeno.android.sdk.services.CreationPacksService;
import com.nordeno.android.sdk.services.DataService;

import okhttp3.logging.HttpLoggingInterceptor;

public abstract class SDKApplication {

    private static final String VERSION = "1.2.00";
    private static final int VERSION_CODE = 1200;
    /**
     * Built when the class loads and never replaced, so destroy() and a later create() keep the
     * same packs object.
     */
    private static final CreationPacks packs = new CreationPacks();
    
    /**
     * 15 * 1000 = 15000, the starting value of videoMaxSize.
     */
    private static final int VIDEO_MAX_LENGTH = 15 * 1000;
    private static final int BURST_FRAMES = 6;
    private static final float BURST_TIME_STEP = 100;

    /**
     * Overwritten by create(); getApi() reads it only when it first builds the client, so a later
     * change does not alter the HTTP logging level of an existing api.
     */
    public static boolean DEBUG = true;
    private static Gson gson = new Gson();

    private static Tracker tracker;
    private static GoogleAnalytics analytics;
    private static DBHelper dbHelper;
    private static Context ctx;
    private static String clientId = null;
    private static int frames = BURST_FRAMES;
    private static float interval = BURST_TIME_STEP;

    private static boolean bound = false;
    /**
     * Null until onServiceConnected runs, which happens asynchronously after bindService;
     * makeNetworkCall dereferences it unchecked, so it may only be called once isBound() has
     * turned true.
     */
    private static DataService service;
    private static boolean exportAsVideo = false;
    private static float gifScale = 0.5f;
    private static int videoMaxSize = VIDEO_MAX_LENGTH;
    /**
     * Built lazily by getApi() and kept for the life of the process; destroy() does not reset it.
     */
    private static NordenoApi api;
    private static boolean validClient = false;
    private static Themes themes;
    /**
     * The four resolution factors and forceOldCamera are plain settings with no range checks; only
     * setGifScale validates its input.
     */
    private static float sourceResolutionFactor = 1;
    private static float sourceVideoResolutionFactor = 0.75f;
    private static float destinationVideoResolutionFactor = 0.5f;
    private static boolean forceOldCamera = false;

    /**
     * Prepares all the used objects.
     */
    public static void create(Context applicationContext, String clientId, String clientHash, String ffmpegKey, boolean debug, LoadBinaryResponseHandler ffmpegResponse) {
        // Only the application context is kept, so this static field never holds on to an Activity
        // passed in by the caller.
        ctx = applicationContext.getApplicationContext();
        SDKApplication.clientId = clientId;
        try {
            // If verification fails, or throws, create() stops here and nothing below runs;
            // clientId is already stored but validClient stays false.
            validClient = CryptoHelper.verifyClientId(clientId, clientHash);
            if (!validClient) throw new ClientNotVerifiedException(ctx.getString(R.string.nordeno_client_not_verified));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        DEBUG = debug;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
        }
        SDKApplication.dbHelper = new DBHelper(ctx);
        PreferencesHelper.initialize();
        ResourcesHelper.initialize();
        Utilities.initialize();
        AndroidUtilities.initialize(ctx);
        FilesHelper.initialize();
        //purges cache for files older than 1 day
        FilesHelper.purgeCache(86400000);
        // The outcome of loading the FFmpeg binary is reported through ffmpegResponse;
        // isSupported() and isLoaded() query the same helper.
        FFmpegUtils.initialize(ctx, ffmpegKey, ffmpegResponse);

        // GoogleAnalytics
        try {
            // Any failure in this block is swallowed, leaving analytics and tracker null, so
            // getTracker() callers must handle null.
            analytics = GoogleAnalytics.getInstance(ctx);
            // The library takes seconds: 1800 s is a 30-minute dispatch period, and the 300 s
            // session timeout below is 5 minutes.
            analytics.setLocalDispatchPeriod(1800);
            tracker = analytics.newTracker(ctx.getString(R.string.nordeno_google_analytics));
            tracker.setSessionTimeout(300);
            tracker.enableExceptionReporting(true);
        } catch (Exception e) {

        }

        // Services are started last, after the database and helpers they may rely on exist.
        initializeServices();
        initializePacks();
    }

    /**
     * Must follow a successful create() and run only once per create(), since it dereferences
     * dbHelper and ctx and then nulls them. The client id, validity flag, themes, api and all
     * settings survive it.
     */
    public static void destroy() {
        dbHelper.close();
        dbHelper = null;
        analytics = null;
        tracker = null;
        // create() bound and started the data service, whether or not it is connected now.
        // Unbinding alone does not end a service that was also started with startService, so
        // it is stopped explicitly afterwards.
        ctx.unbindService(serviceConnection);
        ctx.stopService(new Intent(ctx, DataService.class));
        bound = false;
        service = null;
        ctx = null;
    }

    public static DBHelper getDBHelper() {
        return dbHelper;
    }

    public static Gson getGson() {
        return gson;
    }

    public static Tracker getTracker() {
        return tracker;
    }

    public static Context getContext() {
        return ctx;
    }

    public static CreationPacks getPacks() {
        return packs;
    }

    public static Themes getThemes() {
        return themes;
    }

    public static void setThemes(Themes themes) {
        SDKApplication.themes = themes;
    }

    public static String getVersion() {
        return VERSION;
    }

    public static String getClientId() {
        return clientId;
    }

    public static boolean isValidClient() {
        return validClient;
    }

    public static int getBurstFrames() {
        return frames;
    }

    public static void setBurstFrames(int frames) {
        SDKApplication.frames = frames;
    }

    public static float getInterval() {
        return interval;
    }

    public static void setInterval(float interval) {
        SDKApplication.interval = interval;
    }

    public static int getVideoMaxSize() {
        return videoMaxSize;
    }

    public static void setVideoMaxSize(int videoMaxSize) {
        SDKApplication.videoMaxSize = videoMaxSize;
    }

    public static boolean isExportAsVideo() {
        return exportAsVideo;
    }

    public static void setExportAsVideo(boolean exportAsVideo) {
        SDKApplication.exportAsVideo = exportAsVideo;
    }

    public static float getGifScale() {
        return gifScale;
    }

    public static void setGifScale(float gifScale) {
        // Accepts values in (0, 2]: 0.5 and 2 pass, while 0 or 2.5 throw with a localised message.
        if (gifScale > 2 || gifScale <= 0)
            throw new IllegalArgumentException(ctx.getString(R.string.nordeno_gif_scale_parameter));
        SDKApplication.gifScale = gifScale;
    }

    public static int getVersionCode() {
        return VERSION_CODE;
    }

    public static boolean isSupported() {
        return FFmpegUtils.isSupported();
    }

    public static boolean isLoaded() {
        return FFmpegUtils.isLoaded();
    }

    public static void hideKeyboard(IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Sends both a forced toggle and a forced show request for the given view.
     */
    public static void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    private static void initializePacks() {
        // The running check keeps repeated create() calls from starting a second copy of the packs
        // service.
        if (!CreationPacksService.isRunning())
            ctx.startService(IntentFactory.getCreationPacksServiceIntent(ctx));
    }

    public static boolean isBound() {
        return bound;
    }

    public static void makeNetworkCall(ServiceArguments args, final String id) {
        // The same id is what removeResponse(id) later takes to fetch the result from the service.
        service.makeNetworkCall(args, id);
    }

    public static APIResponse removeResponse(String id) {
        // Returns null while no service is connected instead of failing.
        return service != null ? service.removeResponse(id) : null;
    }

    public static void firePendingResponses() {
        if (service != null) service.firePendingResponses();
    }

    public static NordenoApi getApi() {
        // The logging level is fixed at construction: BODY when DEBUG is true, NONE otherwise.
        if (api == null)
            api = new NordenoApi(getAPIUrl(), Utilities.getPackageName(), Utilities.getVersion(), Build.VERSION.RELEASE, Utilities.getPhoneInfo(), DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        return api;
    }

    private static String getAPIUrl() {
    	return "https://api3.example/v1/";
    }

    private static void initializeServices() {
        // service is only set in the connection callback, so a second create() before the
        // connection arrives starts and binds again.
        if (service == null) {
            // The service is both started and bound: the start keeps it running beyond the
            // binding, and BIND_AUTO_CREATE creates it if needed.
            ctx.startService(IntentFactory.getDataServiceIntent(ctx));
            ctx.bindService(IntentFactory.getDataServiceIntent(ctx), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private static ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast requires the binder to be DataService's own DataBinder, which holds only
            // for a service in this process.
            DataService.DataBinder b = (DataService.DataBinder) binder;
            service = b.getService();
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared: the binding stays, and destroy() still unbinds and stops
            // the service.
            bound = false;
        }
    };

    public static boolean supportsNewCamera() {
        // True only when the old camera is not forced and the device runs API 18 (JELLY_BEAN_MR2)
        // or later.
        return !forceOldCamera && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static float getSourceResolutionFactor() {
        return sourceResolutionFactor;
    }

    public static void setSourceResolutionFactor(float sourceResolutionFactor) {
        SDKApplication.sourceResolutionFactor = sourceResolutionFactor;
    }

    public static float getDestinationVideoResolutionFactor() {
        return destinationVideoResolutionFactor;
    }

    public static void setDestinationVideoResolutionFactor(float destinationVideoResolutionFactor) {
        SDKApplication.destinationVideoResolutionFactor = destinationVideoResolutionFactor;
    }

    public static float getSourceVideoResolutionFactor() {
        return sourceVideoResolutionFactor;
    }

    public static void setSourceVideoResolutionFactor(float sourceVideoResolutionFactor) {
        SDKApplication.sourceVideoResolutionFactor = sourceVideoResolutionFactor;
    }

    public static boolean isForceOldCamera() {
        return forceOldCamera;
    }

    public static void setForceOldCamera(boolean forceOldCamera) {
        SDKApplication.forceOldCamera = forceOldCamera;
    }
}
