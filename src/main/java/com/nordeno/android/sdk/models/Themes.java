/*
 * A list of Theme with no added behavior, giving the list a concrete type.
 */
package com.nordeno.android.sdk.models;

import java.util.ArrayList;

public class Themes extends ArrayList<Theme> {
}
