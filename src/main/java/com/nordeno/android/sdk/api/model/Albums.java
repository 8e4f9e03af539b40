/*
 * Reply that holds the device's local albums; the list stays null until something sets it, such as
 * LocalAlbumsArguments.
 */
package com.nordeno.android.sdk.api.model;

import java.util.ArrayList;

public class Albums extends APIResponse {

    private ArrayList<Album> local;

    public ArrayList<Album> getLocal() {
        return local;
    }

    public void setLocal(ArrayList<Album> local) {
        this.local = local;
    }
}
