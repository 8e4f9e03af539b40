/*
 * Carries a restyle request whose body is a StylizedResponse, filled in with the app's client id,
 * the chosen style name and the image path as its URL. Caching starts off.
 */
package com.nordeno.android.sdk.api.arguments;

import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.api.model.StylizedResponse;

public class ReStylizeArguments extends ServiceArguments{

    private final StylizedResponse stylizedResponse;

    public ReStylizeArguments(String path, String style){
        stylizedResponse = new StylizedResponse();
        stylizedResponse.setClientId(SDKApplication.getClientId());
        stylizedResponse.setStyleName(style);
        stylizedResponse.setUrl(path);

        cache = false;
    }

    public StylizedResponse getStylizedResponse() {
        return stylizedResponse;
    }
}
