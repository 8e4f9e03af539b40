/*
 * Declares the Retrofit endpoints that NordenoApi creates and runs synchronously. Absolute URLs in
 * the annotations replace the Retrofit base URL, and the @Url methods take the full address from
 * the caller. Both stylizeImage overloads return StylizedResponse: one uploads the image as
 * multipart, the other posts an existing result as a JSON body.
 */
package com.nordeno.android.sdk.api;

import com.nordeno.android.sdk.api.model.FiltersResponse;
import com.nordeno.android.sdk.api.model.PacksResponse;
import com.nordeno.android.sdk.api.model.SnapAnalytics;
import com.nordeno.android.sdk.api.model.SnapItem;
import com.nordeno.android.sdk.api.model.StylesResponse;
import com.nordeno.android.sdk.api.model.StylizedResponse;

import java.util.ArrayList;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface APIService {

    /**
     * skip and limit page through the results; tagNames is sent as one query string.
     */
    @GET("https://media-assets.example/api/assets/findByTags")
    Call<ArrayList<SnapItem>> getSnapItems(@Header("Authorization") String auth,
                                           @Query("tagNames") String tagNames,
                                           @Query("skip") int skip,
                                           @Query("limit") int limit);

    @POST("https://media-assets.example/api/events/keywordsAssetCopy")
    Call<Void> postSnapAnalytics(@Header("Authorization") String auth, @Body SnapAnalytics analytics);

    @GET
    Call<PacksResponse> getPacks(@Url String url);

    @GET
    Call<FiltersResponse> getFilters(@Url String url);

    @GET
    Call<StylesResponse> getStyles(@Url String url);

    /**
     * The part name embeds the filename, so the uploaded bytes go out with name="file";
     * filename="filename.jpg" in their Content-Disposition header.
     */
    @Multipart
    @POST("https://api4.sdk-vendor.example/sdk/v1/style_file")
    Call<StylizedResponse> stylizeImage(
        @Part("file\"; filename=\"filename.jpg\" ") RequestBody file,
        @Part("stylename") RequestBody  name,
        @Part("client_id") RequestBody  id);

    @POST("https://api4.sdk-vendor.example/sdk/v1/style_url")
    Call<StylizedResponse> stylizeImage(@Body StylizedResponse style);

}
