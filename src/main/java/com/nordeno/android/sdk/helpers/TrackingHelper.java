/*
 * Reports analytics: events and screen views go to the application's tracker, and snaps go out as
 * a network call. The event overloads resolve resource ids to strings and all end in the
 * three-string trackEvent, which prefixes the category with the client id.
 */
package com.nordeno.android.sdk.helpers;

import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.api.arguments.SnapAnalyticsArguments;
import com.nordeno.android.sdk.models.PackIconImage;

import java.util.Locale;

/**
 * TrackingHelper
 */
public class TrackingHelper {

	/**
	 * When true, events are shown as a toast instead of being sent, so nothing reaches the
	 * tracker.
	 */
	private final static boolean DEBUG_TOAST = false;
	
	public static void trackEvent(int categoryResId, int actionResId) {
		trackEvent(
				ResourcesHelper.getString(categoryResId), 
				ResourcesHelper.getString(actionResId));
	}

	public static void trackEvent(String categoryName, String action) {
		trackEvent(
				categoryName, 
				action, 
				null);
	}
	
	public static void trackEvent(int categoryResId, int actionResId, int labelResId) {
		trackEvent(
				categoryResId, 
				actionResId, 
				ResourcesHelper.getString(labelResId));
	}
	
	public static void trackEvent(int categoryResId, int actionResId, String label) {
		trackEvent(
				ResourcesHelper.getString(categoryResId), 
				ResourcesHelper.getString(actionResId), 
				label);
	}
	
	public static void trackEvent(String categoryName, String action, String label) {
		// Any failure while formatting or sending is swallowed, so an event call never throws to
		// its caller.
		try {
			// A client id abc and the category Editor give "abc - Editor".
			String category = String.format(Locale.ENGLISH, 
					"%s - %s", 
					SDKApplication.getClientId(), 
					categoryName);
			if (DEBUG_TOAST)
				showEventToast(category, action, label);
			else 
				SDKApplication.getTracker().send(new HitBuilders.EventBuilder()
					.setCategory(category)
					.setAction(action)
					.setLabel(label)
					.build());
		} catch (Exception ex) {

		}
	}
	
	private static void showEventToast(String category, String action, String label) {
		String txt = String.format("%s/%s\n%s", category, action, label == null ? "" : label);
		Toast.makeText(SDKApplication.getContext(), txt, Toast.LENGTH_SHORT).show();
	}
	
	public static int getItemAction(PackIconImage packIconImage) {
		// Font is checked before sticker and sticker before overlay, so an item answering true to
		// several gets the first match; an item matching none gives 0.
		return packIconImage.isFont() ? R.string.nordeno_event_add_text : packIconImage.isSticker() ? R.string.nordeno_event_add_sticker : packIconImage.isOverlay() ? R.string.nordeno_event_add_overlay : 0;
	}

	public static void trackSnap(String id, String keyword) {
		try {
			SnapAnalyticsArguments args = new SnapAnalyticsArguments(id, keyword);
			SDKApplication.makeNetworkCall(args, id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void trackScreen(String screenName) {
		// Unlike trackEvent, this is not wrapped in a try block, so a tracker failure reaches the
		// caller.
		SDKApplication.getTracker().setScreenName(screenName);
		SDKApplication.getTracker().send(new HitBuilders.ScreenViewBuilder().build());
	}

}
