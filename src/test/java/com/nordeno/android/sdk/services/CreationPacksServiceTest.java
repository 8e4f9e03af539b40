package com.nordeno.android.sdk.services;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.sqlite.SQLiteDatabase;

import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.api.arguments.PacksArguments;
import com.nordeno.android.sdk.api.model.PackItem;
import com.nordeno.android.sdk.api.model.PacksResponse;
import com.nordeno.android.sdk.models.CreationPacks;
import com.nordeno.android.sdk.models.PackFile;
import com.nordeno.android.sdk.testing.Sdk;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J2: CreationPacksService fills SDKApplication.getPacks() from the server, else (server down) from the
 * bundled assets, and keeps what it got in the DB cache for a day. The server's manifests hold "food",
 * "mosaic", "InvertedColorFilter" and "CRTFilter", the bundled ones don't.
 */
@RunWith(RobolectricTestRunner.class)
public class CreationPacksServiceTest {

    /**
     * One day in seconds, used as the TTL for getData, in the same unit as the 22 * 3600 used
     * below.
     */
    private static final long DAY = 86400;

    @Test
    public void loadsThePacksFromTheServer() throws Exception {
        // The server must be reachable before create(), and loadPacks runs the service that
        // create() started.
        Sdk.startServer();
        Sdk.create();
        Sdk.loadPacks();
        CreationPacks packs = SDKApplication.getPacks();
        assertTrue(names(packs.getPackStamps()).contains("food"));
        assertTrue(names(packs.getFilters()).contains("InvertedColorFilter"));
        assertTrue(names(packs.getEffects()).contains("CRTFilter"));
        assertTrue(names(packs.getStyles()).contains("mosaic"));
        // The server's answer is also written to the cache, which is where cachedStamps reads it.
        assertTrue(cachedStamps().contains("food"));
    }

    @Test
    public void withTheServerDownLoadsTheBundledAssets() throws Exception {
        Sdk.stopServer();
        Sdk.create();
        Sdk.loadPacks();
        // getPacks() only ever adds, so the source shows in what the service cached.
        List<String> cached = cachedStamps();
        assertTrue(cached.contains("animals"));
        assertFalse(cached.contains("food"));
        // Every cached stamp also shows in getPacks(), so the in-memory packs were filled from the
        // same source.
        assertTrue(names(SDKApplication.getPacks().getPackStamps()).containsAll(cached));
        assertFalse(SDKApplication.getPacks().getStyles().isEmpty());
    }

    @Test
    public void aCachedManifestIsKeptForADayThenFetchedAgain() throws Exception {
        Sdk.startServer();
        Sdk.create();
        // Off line, the first load can't reach the server and caches the bundled manifests, so
        // "food" is missing from the entry.
        NetworkInfo network = goOffline();
        Sdk.loadPacks();
        // The network comes back, so the second load could reach the server; a missing "food"
        // afterwards proves that it used the cache instead.
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        // 23 hours is still inside the one-day TTL.
        age(23);
        Sdk.create();
        Sdk.loadPacks();
        assertFalse(cachedStamps().contains("food"));
        // Used from the cache, the entry keeps its date: with a TTL of 22 h it is now stale.
        assertTrue(SDKApplication.getDBHelper().getData("packs", PacksResponse.class, 22 * 3600).needsUpdate());

        // 25 hours is past the TTL, so the next load must fetch again.
        age(25);
        assertTrue(SDKApplication.getDBHelper().getData("packs", PacksResponse.class, DAY).needsUpdate());
        Sdk.create();
        Sdk.loadPacks();
        assertTrue(cachedStamps().contains("food"));
        // The fetched entry is dated now, so it is fresh under a one-day TTL.
        assertFalse(SDKApplication.getDBHelper().getData("packs", PacksResponse.class, DAY).needsUpdate());
    }

    @Test
    public void aGatewayErrorPageComesBackAsAnErrorReply() throws Exception {
        Sdk.create();
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", exchange -> {
            // An HTML body with status 502 in place of the JSON manifest.
            byte[] page = "<html><body><h1>502 Bad Gateway</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        gateway.start();
        try {
            PacksResponse packs = SDKApplication.getApi().getPacks(new PacksArguments(false,
                    "http://127.0.0.1:" + gateway.getAddress().getPort() + "/sdk/v1/packs.json"));
            // The failure comes back as a reply with status code 600, not as an exception and not
            // as the HTTP 502.
            assertEquals(600, packs.getStatusCode());
        } finally {
            // Stopped in finally so the listener is closed even when the assertion fails.
            gateway.stop(0);
        }
    }

    /**
     * Takes the device off line (Sdk.stopServer can't stop a server that a test in another
     * Robolectric sandbox started). Returns the network it had.
     */
    private static NetworkInfo goOffline() {
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        // With no active network the SDK sees the device as off line; the caller puts the saved
        // network back.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        return network;
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Dates every cache entry the given number of hours back. */
    private static void age(int hours) {
        // Opens the SDK's database file directly, apart from its DB helper, to rewrite the dates.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("sdkDatabase").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues values = new ContentValues();
        // The date is in milliseconds, and the long factor keeps large ages from overflowing int:
        // 600 hours is 2,160,000,000 ms, above the int maximum.
        values.put("cacheDate", System.currentTimeMillis() - hours * 3600000L);
        // A null where clause updates every row of the cache table.
        db.update("cache", values, null, null);
        db.close();
    }

    private static List<String> cachedStamps() {
        List<String> names = new ArrayList<>();
        for (PackItem item : SDKApplication.getDBHelper().<PacksResponse>getData("packs", PacksResponse.class, DAY).getStamps())
            names.add(item.getFolderName() != null ? item.getFolderName() : item.getKeyword());
        return names;
    }

    private static List<String> names(Collection<PackFile> files) {
        List<String> names = new ArrayList<>();
        // The keyword is used when set, and the name otherwise, so pack files and cached stamps
        // are compared under the same kind of name.
        for (PackFile file : files) names.add(file.getKeyword() != null ? file.getKeyword() : file.getName());
        return names;
    }
}
