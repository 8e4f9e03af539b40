/*
 * Items reply whose initialize step runs the base initialization first and then initializes each
 * item. A null list is skipped, but an empty list needs no work.
 */
package com.nordeno.android.sdk.api.model;

import java.util.ArrayList;

public class SnapItemsResponse extends APIResponse {

    ArrayList<SnapItem> items;

    public ArrayList<SnapItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<SnapItem> items) {
        this.items = items;
    }

    @Override
    public void initialize() {
        super.initialize();

        if(items != null) {
            for(SnapItem item : items) {
                item.initialize();
            }
        }
    }
}
