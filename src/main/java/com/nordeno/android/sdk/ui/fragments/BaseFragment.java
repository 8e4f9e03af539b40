package com.nordeno.android.sdk.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.api.arguments.ServiceArguments;
import com.nordeno.android.sdk.api.model.APIResponse;
import com.nordeno.android.sdk.helpers.FilesHelper;
import com.nordeno.android.sdk.helpers.FragmentAnimations;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.helpers.TrackingHelper;
import com.nordeno.android.sdk.interfaces.IFragment;
import com.nordeno.android.sdk.interfaces.IFragmentNavigation;
import com.nordeno.android.sdk.interfaces.INordenoBase;
import com.nordeno.android.sdk.interfaces.OnDialogClickListener;
import com.nordeno.android.sdk.ui.activities.NordenoBaseActivity;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Base for the SDK screens. The host activity must implement INordenoBase and IFragmentNavigation,
 * or onAttach throws ClassCastException. getSupportActionBar and the keyboard helpers also cast it
 * to AppCompatActivity and NordenoBaseActivity.
 */
public abstract class BaseFragment extends Fragment implements IFragment, OnDialogClickListener {
    // Constants
    protected static final int CROP_IMAGE = 32008;

    private static long getNextAnimationDuration(Fragment fragment, long defValue) {
        try {
            // Lookup the mNextAnim field
            Field f = Fragment.class.getDeclaredField("mNextAnim");
            f.setAccessible(true);
            int nextAnimResource = f.getInt(fragment);

            // Attempt to get the resource
            Animation nextAnim = AnimationUtils.loadAnimation(fragment.getActivity(), nextAnimResource);

            // If the next animation is set
            if (nextAnim != null) {
                // Use the animation duration
                defValue = nextAnim.getDuration();
            }
        }

        // Do nothing if loading the animation fails, the default duration will be used
        catch (NoSuchFieldException e) {
        }

        catch (IllegalAccessException e) {
        }

        catch (Resources.NotFoundException e) {
        }
        return defValue;
    }

    /**
     * Both fields hold the same activity and are set in onAttach. Before that they are null, and
     * only removeResponse checks for it.
     */
    protected INordenoBase activity;
    protected boolean keyboardVisible;
    private IFragmentNavigation navigationActivity;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.activity = (INordenoBase) activity;
        navigationActivity = (IFragmentNavigation) activity;
        // Registration is repeated in onResume; onDetach is the only place it is undone.
        navigationActivity.registerFragmentForNotifications(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigationActivity.unregisterFragmentForNotifications(this);

        // With the default true, every request id held by the activity is cleared, not only this
        // fragment's. Return false when requests should outlive this fragment.
        if (shouldIClearAllIds()) {
            clearRequestId();
        }
    }

    /**
     * Final so every subclass gets the screen-size reset, the options menu and the padding fix;
     * subclasses inflate in onCreateCustomView instead. Padding is fixed after inflation, using
     * the subclass's fixActionBarHeight and fixStatusBarHeight.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Always reset screen width/height because it's different on every fragment
        ResourcesHelper.resetScreenSize();

        // Without this, onOptionsItemSelected never receives the home button press.
        setHasOptionsMenu(true);

        final View view = onCreateCustomView(inflater, container, savedInstanceState);
        navigationActivity.fixTopPadding(fixActionBarHeight(), fixStatusBarHeight());

        return view;
    }

    /**
     * Fix the top padding of the fragment, so it's compatible with the status bar
     *
     * @return true if the fragment container must leave space for the status bar existence
     */
    public boolean fixStatusBarHeight() {
        return false;
    }

    /**
     * Fix the top padding of the fragment, so it's compatible with the actionbar
     *
     * @return true if the fragment container must leave space for the action bar existence
     */
    public boolean fixActionBarHeight() {
        return true;
    }

    public abstract View onCreateCustomView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * This method it's responsible to validate generic requests. If you are
     * overriding this method please call the base parent method inside your implementation
     *
     * @param response APIResponse object
     * @param key      String
     */
    public void setResponse(APIResponse response, String key) {
        // Remove from activity
        final String requestId = response.getRequestId();
        // This runs for every response regardless of key, so subclasses must call super first,
        // otherwise the response is not removed from the activity.
        removeResponse(requestId);
    }

    /**
     * Remove a response from the activity and return the object associated
     *
     * @param requestId the identifector to be removed
     * @return APIResponse received
     */
    public final APIResponse removeResponse(String requestId) {
        return (activity != null) ? activity.removeResponse(requestId) : null;
    }

    /**
     * @param response APIResponse
     * @param key      String
     * @return True if this response matches the request
     */
    public boolean isMyRequest(APIResponse response, String key) {
        return this.activity.isMyRequest(response, key);
    }

    /**
     * This method is aimed to set fullscreen settings
     */
    public void setFullScreenSystemUI() {
        this.activity.setFullScreenSystemUI();
    }

    /**
     * Display the please wait dialog with the given angle
     */
    public void showPleaseWaitDialog(final int angle) {
        updatePleaseWaitDialog(angle);
        activity.showPleaseWaitDialog(angle);
    }

    /**
     * Show please wait dialog with a custom animation
     */
    public void showPleaseWaitDialog(final int angle, final int icon) {
        updatePleaseWaitDialog(angle);
        activity.showPleaseWaitDialog(angle, icon);
    }

    /**
     * Update the angle of the please wait dialog
     */
    public void updatePleaseWaitDialog(final int angle) {
        activity.updatePleaseWaitDialog(angle);
    }

    /**
     * Hide the please wait dialog
     */
    public void hidePleaseWaitDialog(final int rotations) {
        activity.hidePleaseWaitDialog(rotations);
    }

    /**
     * Hide the please wait dialog
     */
    public void hidePleaseWaitDialog() {
        this.activity.hidePleaseWaitDialog();
    }

    /**
     * Order matters here. Full-screen UI is set before super.onResume. The fragment is registered
     * before pending responses are fired, and the action bar is set before initialize. initialize
     * runs on every resume, not just the first.
     */
    @Override
    public void onResume() {
        setFullScreenSystemUI(); // Make notifications bar disappear on onResume()

        super.onResume();

        // Track the screen
        TrackingHelper.trackScreen(getFragmentName());

        // Always reset screen width/height because it's different on every fragment
        ResourcesHelper.resetScreenSize();

        // Registers for notification after inflated
        navigationActivity.registerFragmentForNotifications(this);

        // Use pending responses
        activity.firePendingResponses();

        // Set the actionbar title
        setActionBar(getSupportActionBar());

        // Initializes the fragment
        initialize();
    }

    /**
     * Tells if the actionbar back button is allowed to be used to go back
     *
     * @return true if the button is usable
     */
    public boolean canIGoBack() {
        return true;
    }

    /**
     * Changes the actionbar title and configuration
     */
    public void setActionBar(ActionBar actionBar) {
        // The title is cleared first so one left by the previous screen does not remain;
        // subclasses set their own after calling super.
        setActionBarTitle("");

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.show();
        }

        // This is applied on every setActionBar call, so a screen wanting another soft input mode
        // must set it after super.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Common method to change the actionbar title
     *
     * @param title String
     */
    public void setActionBarTitle(String title) {
        activity.setActionBarTitle(title);
    }

    /**
     * Common method to change the actionbar title
     *
     * @param stringRes int with the string resource
     */
    public void setActionBarTitle(int stringRes) {
        activity.setActionBarTitle(stringRes);
    }

    @Override
    public void onPositiveClick(int dialogKey) {

    }

    @Override
    public void onSelectedItem(int dialogKey, int which, String value) {

    }

    @Override
    public void onActionbarClicked() {

    }

    @Override
    public void onDismiss(int dialogKey) {

    }

    @Override
    public void onNeutralClick(int dialogKey) {

    }

    @Override
    public void onNegativeClick(int dialogKey) {

    }

    @Override
    public View getCustomDialogView(int dialogKey) {
        return null;
    }

    @Override
    public void onCancel(int dialogKey) {

    }

    /**
     * @return ActionBar
     */
    protected ActionBar getSupportActionBar() {
        // Requires an AppCompatActivity host. It can return null, which setActionBar tolerates.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Removes de current fragment from screen
     */
    protected void removeCurrentFragment(boolean animate) {
        navigationActivity.removeCurrentFragment(animate);
    }

    /**
     * Shows a fragment in screen
     *
     * @param fragment IFragment
     */
    public void showFragment(IFragment fragment) {
        navigationActivity.showFragment(fragment);
    }

    /**
     * Shows a fragment in screen using the given animation
     *
     * @param fragment IFragment
     */
    public void showFragment(IFragment fragment, FragmentAnimations.FragmentAnimation fragmentAnimation) {
        navigationActivity.showFragment(fragment, fragmentAnimation);
    }

    /**
     * Default error handler. Shows a generic dialog to describe the error
     *
     * @param response APIResponse
     */
    protected void processError(APIResponse response) {
        activity.processError(response);
    }

    /**
     * Default error handler. Shows a generic dialog to describe the error
     *
     * @param errorMessage String
     */
    protected void processError(String errorMessage) {
        activity.processError(errorMessage);
    }

    /**
     * Provides a unique id for the request type, so only one can exists at a time
     *
     * @param arguments ServiceArguments
     * @param key       String
     * @return String returned by the activity for this call
     */
    public final String makeNetworkCall(final ServiceArguments arguments, final String key) {
        return activity.makeNetworkCall(arguments, key);
    }

    /**
     * Checks if the key is being used by another request
     *
     * @param key String
     * @return True if there is another instance of this service running
     */
    public final boolean isRunning(String key) {
        return activity.isRunning(key);
    }

    /**
     * Get the requestId associated to a specific key
     *
     * @param key representing the request
     * @return requestId to identify the request
     */
    public final String getRequestId(String key) {
        return activity.getRequestId(key);
    }

    /**
     * Removes only one requestId for the INordenoBase
     *
     * @param key the requestId to be removed
     */
    public final void removeRequestId(String key) {
        activity.removeRequestId(key);
    }

    /**
     * Clears all the requestId assigned to the INordenoBase
     */
    public final void clearRequestId() {
        activity.clearRequestId();
    }

    /**
     * Empty default implementation, pending to be overriden
     */
    public void initialize() {

    }

    /**
     * Returns the name of the fragment. Used for screen tracking, to identify
     * where is the user at any moment
     *
     * @return String
     */
    public abstract String getFragmentName();

    public void hideKeyboard() {
        ((NordenoBaseActivity) getActivity()).hideKeyboard();
    }

    public void showKeyboard(View focusView) {
        ((NordenoBaseActivity) getActivity()).showKeyboard(focusView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        if (item.getItemId() == android.R.id.home) {
            hideKeyboard();

            // This is the last back-stack entry, so home closes the activity instead of popping.
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 1) {
                removeCurrentFragment(true);
            } else {
                getActivity().finish();
            }
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    public void onBackStackChanged(int entryCount) {
        // Nothing by default
    }

    public boolean removeFragmentsFromNotifications() {
        return true;
    }

    /**
     * Overrides this method to return if all requests must be cleared when the fragment is detached
     */
    protected boolean shouldIClearAllIds() {
        return true;
    }

    protected Toolbar getToolbar() {
        return this.activity.getToolbar();
    }

    @Override
    public void onKeyboardChanged(int keyboardHeight, int screenHeight, boolean open) {
        keyboardVisible = open;
    }

    /**
     * Method to try launch an activity for result
     *
     * @param intent      intent to launch
     * @param requestCode requestCode to set
     * @return true if success
     */
    protected boolean tryToLaunch(Intent intent, int requestCode) {
        // Any exception from the launch, such as no matching activity, yields false. The fade
        // transition is applied only when the launch did not throw.
        boolean launched = false;

        try {
            getActivity().startActivityForResult(intent, requestCode);
            getActivity().overridePendingTransition(R.anim.nordeno_activity_fade_in, R.anim.nordeno_activity_fade_out);
            launched = true;
        } catch (Exception exc) {

        }

        return launched;
    }

    /**
     * Edits a picture from media
     */
    public void editPicture(String inputPath, String outputPath, int aspectX, int aspectY) {
        TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_crop);

        // Tries the edit action in the first package, then the second, and only then falls back to
        // the crop flow.
        if (!editPictureWithPackage("com.google.android.apps.photos", "android.intent.action.EDIT", inputPath, outputPath, aspectX, aspectY)) {
            if (!editPictureWithPackage("com.google.android.apps.plus", "android.intent.action.EDIT", inputPath, outputPath, aspectX, aspectY)) {
                cropPicture(inputPath, outputPath, aspectX, aspectY);
            }
        }
    }

    /**
     * Calls to a package to edit picture
     */
    private boolean editPictureWithPackage(String packageId, String action, String inputPath, String outputPath, int aspectX, int aspectY) {
        // This is null when the package is not installed. The launcher intent's category and
        // explicit component are removed so the new action is resolved afresh instead of going to
        // the launcher activity.
        Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(packageId);
        if (intent != null) {
            intent.getCategories().clear();
            intent.setComponent(null);
            intent.setAction(action);
            setIntentData(intent, inputPath, outputPath, aspectX, aspectY);
            // A failed launch falls through to the next option, the same as a missing package.
            if (tryToLaunch(intent, CROP_IMAGE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Method to crop an image
     *
     * @param inputPath  image to be cropped
     * @param outputPath final image
     * @param aspectX    ratio
     * @param aspectY    ratio
     */
    public void cropPicture(String inputPath, String outputPath, int aspectX, int aspectY) {
        if (!editPictureWithPackage("com.google.android.apps.photos", "com.android.camera.action.CROP", inputPath, outputPath, aspectX, aspectY)) {
            if (!editPictureWithPackage("com.google.android.apps.plus", "com.android.camera.action.CROP", inputPath, outputPath, aspectX, aspectY)) {
                // Last resort: any activity that handles the crop action for images. If none is
                // found, nothing is launched and the caller is not told.
                Intent internalIntent = new Intent("com.android.camera.action.CROP");
                internalIntent.setType("image/*");
                PackageManager packageManager = SDKApplication.getContext().getPackageManager();
                // The type-only intent serves just this query; the launched intent gets its data
                // and extras from setIntentData.
                List<ResolveInfo> list = packageManager.queryIntentActivities(internalIntent, 0);
                if (list.size() != 0) {
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    setIntentData(intent, inputPath, outputPath, aspectX, aspectY);
                    tryToLaunch(intent, CROP_IMAGE);
                }
            }
        }
    }

    /**
     * Intent setter
     */
    private void setIntentData(Intent intent, String inputPath, String outputPath, int aspectX, int aspectY) {
        intent.setDataAndType(FilesHelper.getUriForPath(intent, inputPath), "image/*");
        // setFlags replaces any flags already on the intent, including those that came with the
        // launch intent from getLaunchIntentForPackage.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FilesHelper.getUriForPath(intent, outputPath));
        // Extras follow the crop-activity convention: aspectX and aspectY give the ratio, e.g. 4
        // and 3 for a 4:3 crop box.
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("scale", true);
        // toString of the enum constant, so the extra holds "JPEG".
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    }
}
