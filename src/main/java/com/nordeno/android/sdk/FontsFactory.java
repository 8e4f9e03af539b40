/*
 * Loads four Roboto typefaces from the app's assets into static fields. The fields stay null until
 * initialize runs, which AndroidUtilities.initialize does. A missing asset file makes
 * Typeface.createFromAsset throw.
 */
package com.nordeno.android.sdk;

import android.content.Context;
import android.graphics.Typeface;

public final class FontsFactory {

	public static class Fonts{
		public static Typeface ROBOTO_MEDIUM,ROBOTO_REGULAR, ROBOTO_THIN, ROBOTO_LIGHT;
	}

	protected static void initialize(Context context){
		Fonts.ROBOTO_MEDIUM = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
		Fonts.ROBOTO_REGULAR = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		Fonts.ROBOTO_THIN = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Thin.ttf");
		Fonts.ROBOTO_LIGHT = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
	}	
}
