package com.nordeno.android.sdk.ui.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordeno.android.sdk.Constants;
import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.api.arguments.ServiceArguments;
import com.nordeno.android.sdk.api.model.APIResponse;
import com.nordeno.android.sdk.helpers.DialogHelper;
import com.nordeno.android.sdk.helpers.FFmpegUtils;
import com.nordeno.android.sdk.helpers.FragmentAnimations;
import com.nordeno.android.sdk.helpers.PreferencesHelper;
import com.nordeno.android.sdk.helpers.Utilities;
import com.nordeno.android.sdk.interfaces.IFragment;
import com.nordeno.android.sdk.interfaces.IFragmentNavigation;
import com.nordeno.android.sdk.interfaces.INordenoBase;
import com.nordeno.android.sdk.interfaces.OnDialogClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Host of the SDK screens: a Toolbar installed as the support action bar over one fragment
 * container. It keeps the back stack of IFragments, tracks their network requests by tag, hands
 * DataService broadcasts, keyboard, back-stack and dialog events to the registered fragments, and
 * shows the please-wait and error dialogs.
 */
public class NordenoBaseActivity extends AppCompatActivity implements INordenoBase, IFragmentNavigation,
        OnDialogClickListener, FragmentManager.OnBackStackChangedListener {

    /**
     * How often a call made before DataService is bound checks the binding again, in ms.
     */
    private static final int BIND_WAIT = 100;

    private final List<IFragment> fragments = new ArrayList<>();
    /**
     * Request id by tag; a new call under a tag replaces the id before it.
     */
    private final HashMap<String, String> requestIds = new HashMap<>();
    /**
     * Request ids whose response has not been delivered yet.
     */
    private final HashSet<String> running = new HashSet<>();
    private final Handler handler = new Handler();

    private Toolbar toolbar;
    private View container;
    private Dialog pleaseWaitDialog;
    private boolean keyboardShown;
    private int barsHeight;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constants.Actions.PROGRESS.equals(intent.getAction())) {
                updatePleaseWaitDialog(FFmpegUtils.getProgress());
            } else {
                APIResponse response = (APIResponse) intent.getSerializableExtra(Constants.ExtraKeys.BROADCAST);
                if (response != null) {
                    running.remove(response.getRequestId());
                    for (IFragment f : new ArrayList<>(fragments)) {
                        f.setResponse(response, response.getRequestId());
                    }
                }
            }
        }
    };

    private final ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            checkKeyboard();
        }
    };

    private final Runnable hidePleaseWait = new Runnable() {
        @Override
        public void run() {
            hidePleaseWaitDialog();
        }
    };

    /**
     * Window flags set by a subclass before calling this are kept.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nordeno_activity_base);
        container = findViewById(R.id.nordeno_fragment_container);
        toolbar = findViewById(R.id.nordeno_toolbar);
        setSupportActionBar(toolbar);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
    }

    /**
     * Listens for DataService's broadcasts while in front; responses that come meanwhile are kept
     * by DataService and fired again by the fragments' onResume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.Actions.MESSAGE);
        filter.addAction(Constants.Actions.NETWORK);
        filter.addAction(Constants.Actions.PROGRESS);
        // The broadcasts carry a data Uri, so the filter must name its scheme to match them.
        filter.addDataScheme(Constants.ExtraKeys.SCHEME);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        handler.removeCallbacksAndMessages(null);
        hidePleaseWaitDialog();
        super.onDestroy();
    }

    /**
     * Results of activities started through this activity (crop, trim) carry plain request codes,
     * which FragmentActivity hands to no fragment; they go to the current one here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode >> 16) == 0) {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.nordeno_fragment_container);
            if (current != null) current.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Leaves the current screen only when it allows it; otherwise the fragment handles back
     * itself, for example with a discard dialog.
     */
    @Override
    public void onBackPressed() {
        IFragment current = getCurrentFragment();
        if (current == null || current.canIGoBack()) {
            hideKeyboard();
            removeCurrentFragment(true);
        }
    }

    private IFragment getCurrentFragment() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.nordeno_fragment_container);
        return current instanceof IFragment ? (IFragment) current : null;
    }

    // Navigation

    /**
     * Shows the first screen. It goes on the back stack, so it counts as one entry.
     */
    @Override
    public void setInitialFragment(IFragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.nordeno_fragment_container, (Fragment) fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Shows a screen over the current one with the fade animation.
     */
    @Override
    public void showFragment(IFragment fragment) {
        showFragment(fragment, FragmentAnimations.FragmentAnimation.FADE);
    }

    /**
     * Shows a screen over the current one with the given animation.
     */
    @Override
    public void showFragment(IFragment fragment, FragmentAnimations.FragmentAnimation fragmentAnimation) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(fragmentAnimation.enter, fragmentAnimation.exit,
                fragmentAnimation.popEnter, fragmentAnimation.popExit);
        transaction.replace(R.id.nordeno_fragment_container, (Fragment) fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Goes back to the screen below, or closes the activity when this is the last one (fading it
     * out when animate is true).
     */
    @Override
    public void removeCurrentFragment(boolean animate) {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
            if (animate) overridePendingTransition(R.anim.nordeno_activity_fade_in, R.anim.nordeno_activity_fade_out);
        }
    }

    /**
     * Moves the fragment container below the toolbar and/or the status bar.
     */
    @Override
    public void fixTopPadding(boolean fixTop, boolean show) {
        int top = (fixTop ? toolbar.getLayoutParams().height : 0) + (show ? Utilities.statusBarHeight : 0);
        container.setPadding(0, top, 0, 0);
    }

    /**
     * Registration repeats on every resume; a fragment is kept once.
     */
    @Override
    public void registerFragmentForNotifications(IFragment fragment) {
        if (!fragments.contains(fragment)) fragments.add(fragment);
    }

    @Override
    public void unregisterFragmentForNotifications(IFragment fragment) {
        fragments.remove(fragment);
    }

    /**
     * Fragments left in the back stack stop receiving notifications when they ask for it
     * (removeFragmentsFromNotifications); they register again on resume. The rest get the count.
     */
    @Override
    public void onBackStackChanged() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        for (IFragment f : new ArrayList<>(fragments)) {
            if (!((Fragment) f).isAdded() && f.removeFragmentsFromNotifications()) {
                fragments.remove(f);
            } else {
                f.onBackStackChanged(count);
            }
        }
    }

    // Requests

    /**
     * Starts the call under a new unique request id, kept under the tag. A call made before
     * DataService is bound waits for the binding.
     */
    @Override
    public String makeNetworkCall(ServiceArguments args, String tag) {
        String requestId = UUID.randomUUID().toString();
        requestIds.put(tag, requestId);
        running.add(requestId);
        callService(args, requestId);
        return requestId;
    }

    private void callService(final ServiceArguments args, final String requestId) {
        if (SDKApplication.isBound()) {
            SDKApplication.makeNetworkCall(args, requestId);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callService(args, requestId);
                }
            }, BIND_WAIT);
        }
    }

    /**
     * True when the response answers the latest call made under the tag.
     */
    @Override
    public boolean isMyRequest(APIResponse response, String tag) {
        String requestId = tag != null ? requestIds.get(tag) : null;
        return requestId != null && response != null && requestId.equals(response.getRequestId());
    }

    /**
     * True while the latest call under the tag has no delivered response.
     */
    @Override
    public boolean isRunning(String tag) {
        String requestId = requestIds.get(tag);
        return requestId != null && running.contains(requestId);
    }

    @Override
    public String getRequestId(String tag) {
        return requestIds.get(tag);
    }

    @Override
    public void removeRequestId(String tag) {
        running.remove(requestIds.remove(tag));
    }

    /**
     * Forgets every tag, including other fragments' ones.
     */
    @Override
    public void clearRequestId() {
        requestIds.clear();
        running.clear();
    }

    /**
     * Drops the response from DataService so it is not fired again.
     */
    @Override
    public APIResponse removeResponse(String requestId) {
        return SDKApplication.removeResponse(requestId);
    }

    /**
     * DataService broadcasts every response it still keeps again.
     */
    @Override
    public void firePendingResponses() {
        SDKApplication.firePendingResponses();
    }

    // Errors

    @Override
    public void processError(APIResponse apiResponse) {
        displayError(apiResponse.getAction(), apiResponse.getStatusCode());
    }

    /**
     * Shows the given text in an OK dialog.
     */
    @Override
    public void processError(String message) {
        showError(null, message != null ? message : getString(R.string.nordeno_app_error), 0);
    }

    /**
     * Shows the message for the error code: no network for Constants.NO_NETWORK_ERROR, a
     * generic one for any other.
     */
    @Override
    public void displayError(String service, int error) {
        showError(null, getString(error == Constants.NO_NETWORK_ERROR ? R.string.nordeno_no_network : R.string.nordeno_app_error), 0);
    }

    /**
     * Shows an OK dialog whose id is requestId.
     */
    @Override
    public void showError(String title, String message, int requestId) {
        DialogHelper.show(this, title, message, R.string.nordeno_ok, 0, 0, requestId);
    }

    // Please-wait dialog

    /**
     * Shows the modal please-wait spinner; showing it again keeps the one shown.
     */
    @Override
    public void showPleaseWaitDialog(int id) {
        showPleaseWaitDialog(id, 0);
    }

    /**
     * Shows the please-wait dialog with the given drawable in place of the spinner (0 for the
     * spinner).
     */
    @Override
    public void showPleaseWaitDialog(int id, int icon) {
        handler.removeCallbacks(hidePleaseWait);
        if (pleaseWaitDialog == null) {
            pleaseWaitDialog = new AppCompatDialog(this);
            pleaseWaitDialog.setContentView(R.layout.nordeno_dialog_please_wait);
            pleaseWaitDialog.setCancelable(false);
            pleaseWaitDialog.show();
        }
        ImageView iconView = pleaseWaitDialog.findViewById(R.id.nordeno_please_wait_icon);
        pleaseWaitDialog.findViewById(R.id.nordeno_please_wait_progress).setVisibility(icon == 0 ? View.VISIBLE : View.GONE);
        iconView.setVisibility(icon == 0 ? View.GONE : View.VISIBLE);
        if (icon != 0) iconView.setImageResource(icon);
    }

    /**
     * Shows the progress percentage in the please-wait dialog, if it is shown.
     */
    @Override
    public void updatePleaseWaitDialog(int progress) {
        if (pleaseWaitDialog != null) {
            TextView text = pleaseWaitDialog.findViewById(R.id.nordeno_please_wait_text);
            text.setText(progress > 0 ? String.format(Locale.US, getString(R.string.nordeno_processing_only_amount), String.valueOf(progress)) : null);
        }
    }

    @Override
    public void hidePleaseWaitDialog() {
        if (pleaseWaitDialog != null) {
            pleaseWaitDialog.dismiss();
            pleaseWaitDialog = null;
        }
    }

    /**
     * Hides the dialog after the given seconds, at once for 0.
     */
    @Override
    public void hidePleaseWaitDialog(int delaySeconds) {
        if (delaySeconds > 0) {
            handler.postDelayed(hidePleaseWait, delaySeconds * 1000L);
        } else {
            hidePleaseWaitDialog();
        }
    }

    // Keyboard and system UI

    @Override
    public void hideKeyboard() {
        View focus = getCurrentFocus();
        SDKApplication.hideKeyboard((focus != null ? focus : getWindow().getDecorView()).getWindowToken());
    }

    @Override
    public void showKeyboard(View view) {
        SDKApplication.showKeyboard(view);
    }

    /**
     * The soft keyboard is taken as shown when the window's visible frame loses over a fifth of
     * the screen beyond what the bars take. Its height is stored and the fragments are told.
     */
    private void checkKeyboard() {
        View root = getWindow().getDecorView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int screenHeight = root.getHeight();
        if (screenHeight == 0 || visible.height() == 0) return;
        int hidden = screenHeight - visible.bottom;
        boolean shown = hidden - barsHeight > screenHeight / 5;
        if (!shown) barsHeight = hidden;
        if (shown != keyboardShown) {
            keyboardShown = shown;
            int keyboardHeight = shown ? hidden - barsHeight : 0;
            if (shown) PreferencesHelper.setKeyboardHeight(keyboardHeight);
            for (IFragment f : new ArrayList<>(fragments)) {
                f.onKeyboardChanged(keyboardHeight, screenHeight, shown);
            }
        }
    }

    /**
     * Full screen: immersive (bars hidden until swiped in) from KitKat, the full-screen flag before.
     */
    @Override
    public void setFullScreenSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    // Action bar

    @Override
    public void setActionBarTitle(int titleId) {
        getSupportActionBar().setTitle(titleId);
    }

    @Override
    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * @param colorId colour resource of the title
     */
    @Override
    public void setActionBarTitleTextColor(int colorId) {
        toolbar.setTitleTextColor(ContextCompat.getColor(this, colorId));
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    // Dialog buttons, relayed to the registered fragments

    @Override
    public void onPositiveClick(int id) {
        for (IFragment f : new ArrayList<>(fragments)) f.onPositiveClick(id);
    }

    @Override
    public void onNegativeClick(int id) {
        for (IFragment f : new ArrayList<>(fragments)) f.onNegativeClick(id);
    }

    @Override
    public void onNeutralClick(int id) {
        for (IFragment f : new ArrayList<>(fragments)) f.onNeutralClick(id);
    }

    @Override
    public void onCancel(int id) {
        for (IFragment f : new ArrayList<>(fragments)) f.onCancel(id);
    }

    @Override
    public void onDismiss(int id) {
        for (IFragment f : new ArrayList<>(fragments)) f.onDismiss(id);
    }

    @Override
    public void onSelectedItem(int id, int position, String text) {
        for (IFragment f : new ArrayList<>(fragments)) f.onSelectedItem(id, position, text);
    }

    /**
     * The first view a registered fragment gives for the dialog, or null.
     */
    @Override
    public View getCustomDialogView(int id) {
        for (IFragment f : new ArrayList<>(fragments)) {
            View view = f.getCustomDialogView(id);
            if (view != null) return view;
        }
        return null;
    }
}
