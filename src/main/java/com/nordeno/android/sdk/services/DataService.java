/*
 * Runs API requests on a pool of worker threads and reports their results as in-app broadcasts. A
 * client first starts the service to create the pool and the response map. It then binds to reach
 * the instance through DataBinder and queues work with makeNetworkCall. Each NetworkTask tries the
 * DB cache when its arguments ask for it, otherwise fetches through processDataResponse. It saves
 * successful non-cached results, then may keep the response by request id and broadcast it. Kept
 * responses can be taken with removeResponse or sent again with firePendingResponses.
 */
package com.nordeno.android.sdk.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.nordeno.android.sdk.Constants;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.api.NordenoApi;
import com.nordeno.android.sdk.api.arguments.ReStylizeArguments;
import com.nordeno.android.sdk.api.arguments.ServiceArguments;
import com.nordeno.android.sdk.api.arguments.SnapAnalyticsArguments;
import com.nordeno.android.sdk.api.arguments.SnapItemsArguments;
import com.nordeno.android.sdk.api.arguments.StylizeArguments;
import com.nordeno.android.sdk.api.model.APIResponse;
import com.nordeno.android.sdk.api.model.Albums;
import com.nordeno.android.sdk.helpers.DBHelper;
import com.nordeno.android.sdk.api.arguments.LocalAlbumsArguments;
import com.nordeno.android.sdk.network.NetworkUtilities;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DataService extends Service {

    /**
     * The data URI ends in the current time in milliseconds, for example <scheme>://data/12345,
     * giving each intent its own data. A receiver's intent filter must accept that scheme to
     * match. LocalBroadcastManager delivers only inside this app.
     */
    public static void sendBroadCast(Context context, String action, Serializable data) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.setData(
                Uri.withAppendedPath(
                        Uri.parse(Constants.ExtraKeys.SCHEME + "://data/"),
                        String.valueOf(System.currentTimeMillis())
                )
        );
        broadcastIntent.putExtra(Constants.ExtraKeys.BROADCAST, data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    /**
     * The same binder is returned to every client.
     */
    private final IBinder mBinder = new DataBinder();
    private ExecutorService executor;
    /**
     * Reassigned from SDKApplication on each processDataResponse call.
     */
    private NordenoApi api;
    /**
     * Created in onCreate, so it exists before any task can run.
     */
    private DBHelper dbHelper;
    /**
     * Keyed by request id; the worker threads fill it while the main thread takes and resends. It
     * is created in onStartCommand, so it is null until the service has been started.
     */
    private ConcurrentHashMap<String, APIResponse> responses;

    /**
     * One queued request: cache lookup, network fetch, save, keep and broadcast, all on a pool
     * thread.
     */
    public class NetworkTask implements Runnable {
        ServiceArguments args;

        public NetworkTask(ServiceArguments args) {
            this.args = args;
        }

        @Override
        public void run() {
            // When useCache() is false, this empty response is the one tested by the isCache()
            // check below.
            APIResponse dataResponse = new APIResponse();

            NetworkUtilities.setNetworkStatus();

            // Stays MESSAGE unless the device is offline when a fetch is needed.
            String action = Constants.Actions.MESSAGE;

            // A cache hit is initialized and passed through preProcess; a miss is replaced by an
            // empty response.
            if (args.useCache()) {
                dataResponse = dbHelper.getData(args.getCacheKey(), args.getType(), args.getTTL());
                if (dataResponse != null) {
                    dataResponse.initialize();
                    dataResponse = args.preProcess(dataResponse);
                } else {
                    dataResponse = new APIResponse();
                }
            }

            // A null result from processDataResponse becomes an UNEXPECTED_ERROR response. Any
            // fetched result gets an update date, even an error. Offline, the response is marked
            // NO_NETWORK_ERROR and sent with the NETWORK action.
            if (!dataResponse.isCache()) {
                if (NetworkUtilities.isOnline()) {
                    dataResponse = processDataResponse(args);
                    if (dataResponse == null) {
                        dataResponse = new APIResponse();
                        dataResponse.setStatusCode(Constants.UNEXPECTED_ERROR);
                    }
                    dataResponse.setUpdateDate(System.currentTimeMillis());
                } else {
                    action = Constants.Actions.NETWORK;
                    dataResponse.setStatusCode(Constants.NO_NETWORK_ERROR);
                }
            }

            // Every path sets the request id and action, so receivers can match the response to
            // their call.
            dataResponse.setRequestId(args.getRequestId());
            dataResponse.setAction(action);

            // beforeSave runs for every successful response, cached ones too; the insert and
            // afterSave run only when saveResponse also finds it not cached.
            if (dataResponse.isSuccess()) {
                dataResponse = args.beforeSave(dataResponse);
                if (saveResponse(dataResponse)) {
                    dbHelper.insert(args.getCacheKey(), dataResponse);
                    dataResponse = args.afterSave(dataResponse);
                }
            }

            // A kept response stays in the map until removeResponse takes it.
            if (args.saveResponse()) {
                responses.put(dataResponse.getRequestId(), dataResponse);
            }

            if (args.broadcastResult()) {
                sendBroadCast(getApplicationContext(), action, dataResponse);
            }
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
		/*
		 * Create the instance of DBHelper inside the onCreate method since the
		 * Processing of this can take some time and will enable us to take
		 * advantage of using the same same method later to make queries.
		 */
        dbHelper = new DBHelper(this.getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // makeNetworkCall depends on this executor, so the service must be started before requests
        // are queued. A start while running keeps the pool and the kept responses.
        if (executor == null) {
            // Up to five requests run at once, so responses can finish in a different order from
            // their calls.
            executor = Executors.newFixedThreadPool(5);
            responses = new ConcurrentHashMap<>();
        }
        return START_NOT_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // onTaskRemoved was added in API 14, hence the TargetApi; the service stops when its task
        // is removed.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // After shutdown, work already queued still runs, but further execute calls are rejected.
        if (executor != null)
            executor.shutdown();
        super.onDestroy();
        return;
    }

    /**
     * The request id is stored in the arguments before queuing, so the task can copy it onto the
     * response.
     */
    public void makeNetworkCall(ServiceArguments args, String requestId) {
        args.setRequestId(requestId);
        executor.execute(new NetworkTask(args));
    }

    /**
     * Returns null when nothing is kept for the id; removal means later firePendingResponses calls
     * won't resend it.
     */
    public APIResponse removeResponse(String requestId) {
        return responses.remove(requestId);
    }

    /**
     * Each kept response is resent with the MESSAGE action, even one first sent as NETWORK, and
     * stays in the map.
     */
    public void firePendingResponses() {
        try {
            for (APIResponse response : responses.values()) {
                sendBroadCast(getApplicationContext(), Constants.Actions.MESSAGE, response);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clients in the same process cast the binder to this type to call the service directly.
     */
    public class DataBinder extends Binder {
        public DataService getService() {
            return DataService.this;
        }
    }

    /**
     * Only successful responses that did not come from the cache are inserted, so cached data is
     * not written back.
     */
    private boolean saveResponse(APIResponse dataResponse) {
        return dataResponse.isSuccess() && !dataResponse.isCache();
    }

    /**
     * The first matching instanceof branch wins. Local albums are built without the API. Any other
     * type with no branch throws, and that exception, like any API exception, becomes an
     * UNEXPECTED_ERROR response.
     */
    private APIResponse processDataResponse(ServiceArguments args) {
        APIResponse dataResponse;
        api = SDKApplication.getApi();
        try {
            if (args instanceof LocalAlbumsArguments) {
                dataResponse = new Albums();
                dataResponse.initialize();
            } else if (args instanceof SnapItemsArguments) {
                dataResponse = api.getSnapItems((SnapItemsArguments) args);
            } else if (args instanceof SnapAnalyticsArguments) {
                dataResponse = api.postSnapAnalytics((SnapAnalyticsArguments) args);
            } else if (args instanceof StylizeArguments) {
                dataResponse = api.stylizeImage((StylizeArguments) args);
            } else if (args instanceof ReStylizeArguments) {
                dataResponse = api.reStylizeImage((ReStylizeArguments) args);
            } else {
                throw new Exception(args + " should be added to " + this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            dataResponse = new APIResponse();
            dataResponse.setStatusCode(Constants.UNEXPECTED_ERROR);
        }
        return dataResponse;
    }

}
