/*
 * Subclass with no members of its own; behaves as FullScreenEditToolsActivity.
 */
package com.nordeno.android.sdk.ui.activities;

public class FullScreenLandscapeEditToolsActivity extends FullScreenEditToolsActivity {
}
