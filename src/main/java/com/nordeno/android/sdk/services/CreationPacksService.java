/*
 * Loads the SDK's packs, filters, effects and styles once on a single background thread, then
 * stops itself. For packs, filters and styles it first reads a cached response from the DB helper.
 * It downloads a new copy when the cache is missing or stale and the device is online. It falls
 * back to a local JSON file when there is still no successful response. It stores fresh successful
 * results and hands each one to the shared packs holder. Effects come only from their local file,
 * and the static isRunning flag tells other code whether the load sequence is in progress.
 */
package com.nordeno.android.sdk.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.api.arguments.FiltersArguments;
import com.nordeno.android.sdk.api.arguments.PacksArguments;
import com.nordeno.android.sdk.api.arguments.StylesArguments;
import com.nordeno.android.sdk.api.model.FiltersResponse;
import com.nordeno.android.sdk.api.model.PacksResponse;
import com.nordeno.android.sdk.api.model.StylesResponse;
import com.nordeno.android.sdk.helpers.FilesHelper;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.models.Themes;
import com.nordeno.android.sdk.network.NetworkUtilities;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CreationPacksService extends Service {

    /**
     * Each version string is the single argument when the matching URL resource is formatted;
     * Locale.US keeps that formatting independent of the device locale.
     */
    private static final String PACKS_JSON_VERSION = "1";
    /**
     * These local files are read by FilesHelper.readFile only when neither cache nor network gives
     * a successful response, except effects.json, which is the only source for themes.
     */
    private static final String PACKS_FILE = "packs.json";
    private static final String FILTERS_JSON_VERSION = "1";
    private static final String FILTERS_FILE = "filters.json";
    private static final String STYLES_JSON_VERSION = "1";
    private static final String STYLES_FILE = "styles.json";
    private static final String EFFECTS_FILE = "effects.json";

    /**
     * Static, so it can be read without a service instance; the worker sets it only around the
     * four load steps, and only when an application context exists.
     */
    private static boolean isRunning = false;

    /**
     * False before the first start and again after the load sequence completes normally.
     */
    public static boolean isRunning() {
        return isRunning;
    }

    private ExecutorService executor;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A single worker thread keeps the four steps in order and off the main thread. A start
        // while the load runs adds no second one.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
            executor.execute(new DownloadPacks());
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, so an
        // interrupted load is not resumed automatically.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only works when started.
        return null;
    }

    @Override
    public void onDestroy() {
        // shutdown() lets a task that is already running finish instead of interrupting it.
        if (executor != null)
            executor.shutdown();
        super.onDestroy();
        return;
    }

    private class DownloadPacks implements Runnable {

        @Override
        public void run() {
            // Without a context nothing is loaded, but the service still stops itself below.
            Context context = SDKApplication.getContext();
            if (context != null) {
                isRunning = true;

                // The steps run one after another on this thread, so filters start only after
                // packs have been handed to the packs holder.
                processPacks();
                processFilters();
                processEffects();
                processStyles();

                isRunning = false;
            }
            // stopSelf ends the service once the work is done, which leads to onDestroy and the
            // executor shutdown.
            CreationPacksService.this.stopSelf();
        }

        /**
         * Example: a cached copy exists but needsUpdate() is true and the device is online, so the
         * API result replaces it, gets the current time as its update date, is inserted under the
         * cache key and is passed on. Offline with no cache, the data is parsed from packs.json
         * instead.
         */
        private void processPacks() {
            PacksArguments args = new PacksArguments(true,
                    String.format(Locale.US,
                            ResourcesHelper.getString(R.string.nordeno_packs_url),
                            PACKS_JSON_VERSION));

            //Check if data exists in DB.
            PacksResponse packs = SDKApplication.getDBHelper().
                    getData(args.getCacheKey(), args.getType(), args.getTTL());

            // Set network status even if no network is present.
            NetworkUtilities.setNetworkStatus();
            // Check if new data is needed and Get it.
            if ((packs == null || packs.needsUpdate()) && NetworkUtilities.isOnline()) {
                // This is reached only when the cache gave nothing or a stale copy and the device
                // reports being online.
                packs = SDKApplication.getApi().getPacks(args);
                // Only a successful download is stamped with the current time.
                if (packs.isSuccess())
                    packs.setUpdateDate(System.currentTimeMillis());
            }
            // A stale cached copy kept while offline skips this fallback if it reports success; a
            // failed download or a missing cache while offline lands here.
            if (packs == null || !packs.isSuccess()) {
                // The file is parsed into the same type as the API response, so the calls below
                // work the same on it.
                packs = SDKApplication.getGson().fromJson(FilesHelper.readFile(PACKS_FILE), args.getType());
                packs.setUpdateDate(System.currentTimeMillis());
                packs.initialize();
            }

            //Update DB.
            if (packs.isSuccess() && !packs.isCache())
                SDKApplication.getDBHelper().insert(args.getCacheKey(), packs);

            // The result reaches the shared packs holder whatever its source: DB, API or file.
            SDKApplication.getPacks().initialize(packs);
        }

        /**
         * Follows the same cache, network, file and save steps as processPacks, using the filters
         * URL, filters.json and FiltersResponse.
         */
        private void processFilters() {
            FiltersArguments args = new FiltersArguments(true,
                    String.format(Locale.US,
                            ResourcesHelper.getString(R.string.nordeno_filters_url),
                            FILTERS_JSON_VERSION));

            //Check if data exists in DB.
            FiltersResponse filters = SDKApplication.getDBHelper().
                    getData(args.getCacheKey(), args.getType(), args.getTTL());

            // Set network status even if no network is present.
            NetworkUtilities.setNetworkStatus();
            // Check if new data is needed and Get it.
            if ((filters == null || filters.needsUpdate()) && NetworkUtilities.isOnline()) {
                filters = SDKApplication.getApi().getFilters(args);
                if (filters.isSuccess())
                    filters.setUpdateDate(System.currentTimeMillis());
            }
            if (filters == null || !filters.isSuccess()) {
                filters = SDKApplication.getGson().fromJson(FilesHelper.readFile(FILTERS_FILE), args.getType());
                filters.setUpdateDate(System.currentTimeMillis());
                filters.initialize();
            }

            //Update DB.
            if (filters.isSuccess() && !filters.isCache())
                SDKApplication.getDBHelper().insert(args.getCacheKey(), filters);

            // Filters go into the same packs holder through its initialize overload.
            SDKApplication.getPacks().initialize(filters);
        }

        /**
         * Follows the same steps as processPacks for styles, using the styles URL and styles.json.
         */
        private void processStyles() {
            StylesArguments args = new StylesArguments(true,
                    String.format(Locale.US,
                            ResourcesHelper.getString(R.string.nordeno_styles_url),
                            STYLES_JSON_VERSION));

            //Check if data exists in DB.
            StylesResponse styles = SDKApplication.getDBHelper().
                    getData(args.getCacheKey(), args.getType(), args.getTTL());

            // Set network status even if no network is present.
            NetworkUtilities.setNetworkStatus();
            // Check if new data is needed and Get it.
            if ((styles == null || styles.needsUpdate()) && NetworkUtilities.isOnline()) {
                styles = SDKApplication.getApi().getStyles(args);
                if (styles.isSuccess())
                    styles.setUpdateDate(System.currentTimeMillis());
            }
            if (styles == null || !styles.isSuccess()) {
                styles = SDKApplication.getGson().fromJson(FilesHelper.readFile(STYLES_FILE), args.getType());
                styles.setUpdateDate(System.currentTimeMillis());
                styles.initialize();
            }

            //Update DB.
            if (styles.isSuccess() && !styles.isCache())
                SDKApplication.getDBHelper().insert(args.getCacheKey(), styles);

            SDKApplication.getPacks().initialize(styles);
        }

        /**
         * There is no cache or network step here; the parsed themes replace the application's
         * themes through setThemes.
         */
        private void processEffects() {
            Themes themes = SDKApplication.getGson().fromJson(FilesHelper.readFile(EFFECTS_FILE), Themes.class);
            SDKApplication.setThemes(themes);
        }
    }

}
