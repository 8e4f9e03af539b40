/*
 * Serves both as a stylize reply and as the request body that ReStylizeArguments builds. For that
 * reason it has setters for the style name, URL and client id next to the reply fields. The JSON
 * keys stylename and client_id map onto the Java field names.
 */
package com.nordeno.android.sdk.api.model;

import com.google.gson.annotations.SerializedName;

public class StylizedResponse extends APIResponse{

    String stylized;
    String source;
    @SerializedName("stylename")
    String styleName;
    String url;
    @SerializedName("client_id")
    String clientId;
    boolean success;

    public String getStylized() {
        return stylized;
    }

    public String getSource() {
        return source;
    }

    public String getStyleName() {
        return styleName;
    }

    public String getUrl() {
        return url;
    }

    public String getClientId() { return clientId; }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setStyleName(String styleName) {
        this.styleName = styleName;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Overrides the base check with the success field, which stays false unless it is set or
     * parsed as true.
     */
    @Override
    public boolean isSuccess() {
        return success;
    }

}
