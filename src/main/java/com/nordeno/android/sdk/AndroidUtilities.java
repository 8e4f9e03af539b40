/*
 * Fills the SDK's static screen metrics and fonts from a context, before they are used.
 */
package com.nordeno.android.sdk;

import android.content.Context;

public class AndroidUtilities {
	public static void initialize(Context ctx) {
		ImageLoaderFactory.initialize(ctx);
		FontsFactory.initialize(ctx);
	}
}
