/*
 * Holds the image path and style name for a stylize request; caching starts off.
 */
package com.nordeno.android.sdk.api.arguments;

public class StylizeArguments extends ServiceArguments {

    private final String style;
    private final String path;

    public StylizeArguments(String path, String style) {
        cache = false;
        this.style = style;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getStyle() {
        return style;
    }

}
