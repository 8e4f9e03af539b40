package com.nordeno.android.sdk.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.api.arguments.FiltersArguments;
import com.nordeno.android.sdk.api.arguments.PacksArguments;
import com.nordeno.android.sdk.api.arguments.ReStylizeArguments;
import com.nordeno.android.sdk.api.arguments.ServiceArguments;
import com.nordeno.android.sdk.api.arguments.SnapAnalyticsArguments;
import com.nordeno.android.sdk.api.arguments.SnapItemsArguments;
import com.nordeno.android.sdk.api.arguments.StylesArguments;
import com.nordeno.android.sdk.api.arguments.StylizeArguments;
import com.nordeno.android.sdk.api.model.APIResponse;
import com.nordeno.android.sdk.api.model.FiltersResponse;
import com.nordeno.android.sdk.api.model.PacksResponse;
import com.nordeno.android.sdk.api.model.SnapItem;
import com.nordeno.android.sdk.api.model.SnapItemsResponse;
import com.nordeno.android.sdk.api.model.StylesResponse;
import com.nordeno.android.sdk.api.model.StylizedResponse;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Every method blocks on execute(), so callers must run them off the Android main thread.
 */
public class NordenoApi {

    /**
     * Constant of User-Agent format
     */
    private static final String USER_AGENT = "nordeno-SDK/%1$s/%2$s %3$s Android/%4$s";
    /**
     * Interface for doing GET and POST requests
     */
    private APIService apiService;
    /**
     * OkHttp client with the User-Agent and logging interceptors.
     */
    private OkHttpClient client;

    /**
     * Basic class constructor.
     *
     * @param url   URL for the network calls
     * @param log   level for network logging
     */
    public NordenoApi(final String url, final String packageName,
                     final String appVersion, final String osVersion,
                     final String phoneInfo, HttpLoggingInterceptor.Level log) {
        // The level is passed through unchanged, and NONE turns logging off.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(log);
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        // The header interceptor is added before the logging one, so logged requests already carry
        // the User-Agent.
        client = new OkHttpClient.Builder()
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    // Arguments follow the format order, not the parameter order. Package
                    // "com.app", version "1.2", phone "X1" and OS "9" give "nordeno-SDK/com.app/1.2
                    // X1 Android/9". addHeader appends, so a User-Agent already on the request is
                    // not replaced.
                    Request original = chain.request();
                    // Request customization: add request headers
                    Request.Builder requestBuilder = original.newBuilder()
                        .addHeader("User-Agent", String.format(USER_AGENT, packageName,
                            appVersion, phoneInfo, osVersion));
                    requestBuilder.method(original.method(), original.body());
                    Request request = requestBuilder.build();
                    return chain.proceed(request);
                }
            })
            .addInterceptor(logging)
            .build();
        // Retrofit requires the base URL path to end in "/". Endpoints with absolute URLs ignore
        // the base URL.
        Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(url)
            .client(client)
            .addConverterFactory(getGsonConverter())
            .build();
        apiService = retrofit.create(APIService.class);
    }

    /**
     * Gson converter that excludes fields according to ServiceArguments.JsonExclusionStrategy.
     *
     * @return GsonConverterFactory
     */
    private GsonConverterFactory getGsonConverter() {
        GsonBuilder b = new GsonBuilder();
        // The same Gson instance writes request bodies and parses responses, so excluded fields
        // are skipped in both directions.
        b.setExclusionStrategies(new ServiceArguments.JsonExclusionStrategy());
        return GsonConverterFactory.create(b.create());
    }

    /**
     * Post snap analytics; the result of the call is ignored.
     *
     * @param args arguments for the call
     * @return API response
     */
    public APIResponse postSnapAnalytics(final SnapAnalyticsArguments args) {
        // Failures are only printed, and the caller always gets an empty APIResponse.
        Call<Void> call = apiService.postSnapAnalytics(SnapItemsArguments.getAuthorization(),
            args.getAnalytics());
        try {
            call.execute();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return new APIResponse();
    }

    /**
     * Get snap list.
     *
     * @param args arguments for the call
     * @return API response
     */
    public SnapItemsResponse getSnapItems(final SnapItemsArguments args) {
        SnapItemsResponse snapsResponse = new SnapItemsResponse();
        // args.getFirst() is sent as the "skip" query value.
        Call<ArrayList<SnapItem>> call = apiService.getSnapItems(SnapItemsArguments.getAuthorization(),
            args.getTagNames(), args.getFirst(), args.getLimit());
        try {
            retrofit2.Response<ArrayList<SnapItem>> response = call.execute();
            // Non-2xx replies fill the status fields through setErrorContent, and IO failures set
            // a network error. In every case the same object is returned.
            if (response.isSuccessful()) {
                snapsResponse.setItems(response.body());
                snapsResponse.initialize();
            } else {
                setErrorContent(response, snapsResponse);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            snapsResponse.setNetworkError(ex.getMessage());
        }
        return snapsResponse;
    }

    /**
     * Get packs.
     *
     * @param args arguments for the call
     * @return API response
     */
    public PacksResponse getPacks(final PacksArguments args) {
        PacksResponse packsResponse = new PacksResponse();
        Call<PacksResponse> call = apiService.getPacks(args.getPacksUrl());
        try {
            retrofit2.Response<PacksResponse> response = call.execute();
            if (response.isSuccessful()) {
                // On success the parsed body replaces the pre-built object, so initialize() runs
                // on server data. The pre-built object only ever carries errors.
                packsResponse = response.body();
                packsResponse.initialize();
            } else {
                setErrorContent(response, packsResponse);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            packsResponse.setNetworkError(ex.getMessage());
        }
        return packsResponse;
    }

    /**
     * Get filters (AR effects).
     *
     * @param args arguments for the call
     * @return API response
     */
    public FiltersResponse getFilters(final FiltersArguments args) {
        // Same flow as getPacks.
        FiltersResponse filtersResponse = new FiltersResponse();
        Call<FiltersResponse> call = apiService.getFilters(args.getFiltersUrl());
        try {
            retrofit2.Response<FiltersResponse> response = call.execute();
            if (response.isSuccessful()) {
                filtersResponse = response.body();
                filtersResponse.initialize();
            } else {
                setErrorContent(response, filtersResponse);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            filtersResponse.setNetworkError(ex.getMessage());
        }
        return filtersResponse;
    }

    /**
     * Get styles.
     *
     * @param args arguments for the call
     * @return API response
     */
    public StylesResponse getStyles(final StylesArguments args) {
        // Same flow as getPacks.
        StylesResponse stylesResponse = new StylesResponse();
        Call<StylesResponse> call = apiService.getStyles(args.getStylesUrl());
        try {
            retrofit2.Response<StylesResponse> response = call.execute();
            if (response.isSuccessful()) {
                stylesResponse = response.body();
                stylesResponse.initialize();
            } else {
                setErrorContent(response, stylesResponse);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            stylesResponse.setNetworkError(ex.getMessage());
        }
        return stylesResponse;
    }

    /**
     * Upload an image file and stylize it with the given style.
     *
     * @param args arguments for the call
     * @return API response
     */
    public StylizedResponse stylizeImage(final StylizeArguments args) {
        StylizedResponse stylizedResponse = new StylizedResponse();

        // OkHttp reads the file while writing the request, so the path must still exist during
        // execute().
        File file = new File(args.getPath());
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpeg"), file);

        RequestBody name = RequestBody.create(MediaType.parse("text/plain"), args.getStyle());
        // The style name and client id are sent as plain-text form parts.
        RequestBody id = RequestBody.create(MediaType.parse("text/plain"), SDKApplication.getClientId());

        // build the multipart call
        Call<StylizedResponse> call = apiService.stylizeImage(requestFile, name, id);

        try {
            retrofit2.Response<StylizedResponse> response = call.execute();
            if (response.isSuccessful()) {
                stylizedResponse = response.body();
                // A 2xx reply can still report failure in its body, so initialize() runs only when
                // isSuccess() is true.
                if (stylizedResponse.isSuccess())
                    stylizedResponse.initialize();
            } else {
                setErrorContent(response, stylizedResponse);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            stylizedResponse.setNetworkError(ex.getMessage());
        }
        return stylizedResponse;
    }

    /**
     * Stylize again an already uploaded image.
     *
     * @param args arguments for the call
     * @return API response
     */
    public StylizedResponse reStylizeImage(final ReStylizeArguments args) {
        StylizedResponse stylizedResponse = new StylizedResponse();
        // The earlier StylizedResponse is sent back unchanged as the JSON body.
        Call<StylizedResponse> call = apiService.stylizeImage(args.getStylizedResponse());
        try {
            retrofit2.Response<StylizedResponse> response = call.execute();
            if (response.isSuccessful()) {
                stylizedResponse = response.body();
                if (stylizedResponse.isSuccess())
                    stylizedResponse.initialize();
            } else {
                setErrorContent(response, stylizedResponse);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            stylizedResponse.setNetworkError(ex.getMessage());
        }
        return stylizedResponse;
    }

    /**
     * Method to analyze http response in case of error, parse error body,
     * set proper status code and status message in provided APIResponse object.
     *
     * @param response      retrofit http response
     * @param apiResponse   APIResponse which will be filled with new data
     */
    public void setErrorContent(retrofit2.Response response, APIResponse apiResponse) {
        // if there's a body with error, handle it separately
        if (response.errorBody() != null) {
            // string() consumes the error stream, so the error body can be read only once.
            try {
                apiResponse.setError(
                    new Gson().fromJson(
                        response.errorBody().string(),
                        com.nordeno.android.sdk.api.model.Error.class));
                // The raw code and reason phrase, for example 404, are kept alongside the parsed
                // Error.
                apiResponse.setStatusCode(response.raw().code());
                apiResponse.setStatusMessage(response.raw().message());
            } catch (IOException | JsonParseException e) {
                // if the error body could not be read or is no JSON (an HTML error page),
                // we set status code to 600 and populate status message with server error message
                apiResponse.setStatusCode(com.nordeno.android.sdk.api.model.Error.JSON_ERROR);
                apiResponse.setStatusMessage(response.message());
                e.printStackTrace();
            }
        } else {
            // if no error body, and there's raw response - we have the regular HTTP status code
            if (response.raw() != null) {
                apiResponse.setStatusCode(response.raw().code());
                apiResponse.setStatusMessage(response.raw().message());
            } else {
                // no raw response available
                apiResponse.setStatusCode(com.nordeno.android.sdk.api.model.Error.UNEXPECTED_ERROR);
                apiResponse.setStatusMessage(response.message());
            }
        }
    }

}
