package com.nordeno.android.sdk.interfaces;

/**
 * Supplies titles for positional tabs.
 */
public interface ITitleProvider {

    /**
     * Returns the string title for the current position
     * @param position tab position
     * @return title
     */
    String getTitle(int position);
}
