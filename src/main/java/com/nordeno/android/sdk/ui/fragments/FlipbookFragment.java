/*
 * Hosts a flipbook editor. It loads a set of images, passes them to a FlipbookView, and turns the
 * finished flipbook into a single picture, a video or a GIF, which it returns to the activity.
 * Images arrive as file paths or URIs in the arguments, or from a picker started through the add
 * button. Each batch is processed on an AsyncTask behind the please-wait dialog and then handed to
 * FlipbookView.setPaths. The view reports mode changes back through FlipbookListener, and the
 * fragment answers by fading its overlay buttons. Sending runs Save, which writes the output path
 * into the shared finalFile field. When that path is a video, FFmpeg encodes the frames and, if
 * needed, a palette pass and a GIF conversion follow before returnFile sets RESULT_OK.
 */
package com.nordeno.android.sdk.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordeno.android.sdk.IntentFactory;
import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.api.model.Album;
import com.nordeno.android.sdk.api.model.AlbumImages;
import com.nordeno.android.sdk.helpers.AnimationsHelper;
import com.nordeno.android.sdk.helpers.BundleHelper;
import com.nordeno.android.sdk.helpers.CustomFFMPEGResponseHandler;
import com.nordeno.android.sdk.helpers.DialogHelper;
import com.nordeno.android.sdk.helpers.FFmpegUtils;
import com.nordeno.android.sdk.helpers.FilesHelper;
import com.nordeno.android.sdk.helpers.GifHelper;
import com.nordeno.android.sdk.helpers.ImagesHelper;
import com.nordeno.android.sdk.helpers.LogInternal;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.helpers.SaveBitmapsHelper;
import com.nordeno.android.sdk.helpers.TrackingHelper;
import com.nordeno.android.sdk.models.Frame;
import com.nordeno.android.sdk.services.DataService;
import com.nordeno.android.sdk.ui.views.FlipbookView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as its own click listener and as the FlipbookView listener. Visibility of next, add,
 * tooltip, back, close and send is driven entirely by those callbacks and by checkButton.
 */
public class FlipbookFragment extends BaseFragment implements View.OnClickListener, FlipbookView.FlipbookListener
{
    /**
     * Holds the frames and the current editing mode; nearly every visibility decision queries it.
     */
    private FlipbookView flipBookView;
    /**
     * Schedules hideActions 2000 ms after an item is unselected or a stamp is added. Pending runs
     * are cancelled on select, in initialize and in onStop.
     */
    private Handler handlerHideActions;

    private View next;
    private View add;
    private View back;
    private View close;
    private View tooltip;
    private View send;
    private View progress;
    private View sendIcon;
    private TextView percentage;

    /**
     * Output path shared across threads and callbacks. Save clears it and sets it on its
     * background thread; onPostExecute, exportContent, convertToGif and returnFile read it
     * afterwards.
     */
    private String finalFile;

    /**
     * Request code for the in-SDK album picker, used below API 18; its result carries an
     * AlbumImages extra.
     */
    public static final int PICK_IMAGES = 9648;
    /**
     * Request code for the system ACTION_PICK with multiple selection, used on API 18 and above;
     * its result carries ClipData or a single data URI.
     */
    public static final int SELECT_IMAGES = 9649;
    /**
     * Dialog id passed to DialogHelper.show and matched again in onPositiveClick.
     */
    private static final int DIALOG_BACK = 0x2080;
    private CustomDialogFragment exitDialog;
    /**
     * Starts as the argument paths, but is cleared and refilled when a PICK_IMAGES result arrives.
     */
    private ArrayList<String> paths;
    private ArrayList<Uri> uris;

    /**
     * Stores both lists under the same extra keys that onCreate reads back, so those keys must
     * stay in sync.
     */
    public static FlipbookFragment newInstance(ArrayList<String> paths, ArrayList<Uri> uris)
    {
        Bundle b = new Bundle();
        FlipbookFragment f = new FlipbookFragment();
        b.putStringArrayList("com.nordeno.android.sdk.extraKeys.filePath", paths);
        b.putParcelableArrayList("com.nordeno.android.sdk.extraKeys.fileURI", uris);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Sets the cancel result up front, so leaving by any route other than returnFile reports
        // RESULT_CANCELED to the caller.
        getActivity().setResult(Activity.RESULT_CANCELED);
        // An empty list is supplied as the fallback, so the size checks in onCreateCustomView run
        // on a list rather than null.
        paths = BundleHelper.fromBundle(getArguments(), "com.nordeno.android.sdk.extraKeys.filePath", new ArrayList<String>());
        uris = BundleHelper.fromBundle(getArguments(), "com.nordeno.android.sdk.extraKeys.fileURI", new ArrayList<Uri>());
        // The no-argument Handler binds to the looper of the thread calling onCreate, so
        // hideActions runs on the UI thread.
        handlerHideActions = new Handler();
    }

    @Override
    public View onCreateCustomView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.nordeno_fragment_flipbook, container, false);
        next = view.findViewById(R.id.nordeno_next_button);
        next.setOnClickListener(this);
        flipBookView = (FlipbookView) view.findViewById(R.id.nordeno_flipbook_view);
        flipBookView.setFlipbookListener(this);
        close = view.findViewById(R.id.nordeno_close_button);
        close.setOnClickListener(this);
        // Close starts hidden; it only appears through the option, speed and text mode callbacks.
        close.setVisibility(View.GONE);
        back = view.findViewById(R.id.nordeno_back_button);
        back.setOnClickListener(this);
        add = view.findViewById(R.id.nordeno_add_button);
        add.setOnClickListener(this);
        tooltip = view.findViewById(R.id.nordeno_tooltip);
        // Runs before any frames are loaded, so next starts faded out, while add and tooltip
        // follow canAddFrames.
        checkButton();
        percentage = (TextView) view.findViewById(R.id.nordeno_percentage);
        percentage.setText(null);

        send = view.findViewById(R.id.nordeno_send);
        sendIcon = view.findViewById(R.id.nordeno_send_icon);
        progress = view.findViewById(R.id.nordeno_progress_video);
        // Progress and send start hidden. Send becomes visible through onSpeedMode or
        // toggleSendButton.
        progress.setVisibility(View.GONE);
        send.setVisibility(View.GONE);

        // Paths take precedence: when both lists are non-empty, the URIs are ignored. Each task
        // shows the wait dialog, then calls setPaths and checkButton when it finishes.
        if (paths.size() > 0)
        {
            new SaveToLocal().execute(paths);
        }
        else if (uris.size() > 0)
        {
            new SaveUrisToLocal().execute(uris);
        }
        return view;
    }

    @Override
    public void initialize()
    {
        super.initialize();
        // Cancels any pending hide, so a timer left over from earlier interaction does not fire
        // after re-initialisation.
        handlerHideActions.removeCallbacks(hideActions);
    }

    /**
     * Next is shown only when there is at least one frame and preview mode is off. Add and the
     * tooltip are hidden whenever no more frames can be added, and shown only when frames can be
     * added outside preview. In preview with room left, they are left as they are.
     */
    private void checkButton()
    {
        if (flipBookView.getFrames().size() > 0 && !flipBookView.isPreviewMode())
            AnimationsHelper.toggleView(next, 0.0f, 1.0f);
        else
            AnimationsHelper.toggleView(next, 1.0f, 0.0f);
        if (!flipBookView.canAddFrames())
        {
            AnimationsHelper.toggleView(add, 1.0f, 0.0f);
            AnimationsHelper.toggleView(tooltip, 1.0f, 0.0f);
        }
        else if (!flipBookView.isPreviewMode())
        {
            AnimationsHelper.toggleView(add, 0.0f, 1.0f);
            AnimationsHelper.toggleView(tooltip, 0.0f, 1.0f);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // Re-syncs the buttons whenever the menu is prepared again.
        checkButton();
    }

    @Override
    public void setActionBar(ActionBar actionBar)
    {
        super.setActionBar(actionBar);
        // The system action bar is hidden; this screen uses its own back, close and next buttons
        // instead.
        actionBar.hide();
    }

    @Override
    public boolean fixActionBarHeight()
    {
        return false;
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.nordeno_back_button)
        {
            // The discard dialog opens only when the view allows closing; otherwise the tap does
            // nothing. The dialog is kept so onPositiveClick can dismiss it.
            if (flipBookView.canClose())
                exitDialog = DialogHelper.show(getActivity(), null, getString(R.string.nordeno_compose_discard), R.string.nordeno_ok, R.string.nordeno_cancel, 0, DIALOG_BACK);
        }
        else if (v.getId() == R.id.nordeno_close_button)
        {
            // Leaves the current editing mode. The view then reports the change through onOptions,
            // onTextMode or onSpeedMode, which restore the buttons.
            flipBookView.exitMode();
        }
        else if (v.getId() == R.id.nordeno_add_button)
        {
            pickImages();
            TrackingHelper.trackEvent(R.string.nordeno_category_flipbook, R.string.nordeno_event_add_more);
        }
        else if (v.getId() == R.id.nordeno_next_button)
        {
            // Advances the flipbook view; the resulting mode change comes back through the
            // listener callbacks, not from here.
            flipBookView.next();
        }
        else if (v.getId() == R.id.nordeno_send)
        {
            // Starts Save. The send button is hidden while the keyboard is up, and its listener is
            // removed during video creation.
            send();
        }
    }

    @Override
    public void onPositiveClick(int dialog)
    {
        super.onPositiveClick(dialog);
        if (dialog == DIALOG_BACK)
        {
            // The dialog is dismissed explicitly before the fragment is removed.
            exitDialog.dismiss();
            TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_discard);
            removeCurrentFragment(true);
        }
    }

    @Override
    public boolean canIGoBack()
    {
        // Both the flipbook view and the base fragment must allow leaving. The view is asked
        // first, so it can refuse, for example while a mode is open.
        return flipBookView.canIGoBack() && super.canIGoBack();
    }

    public void pickImages()
    {
        // EXTRA_ALLOW_MULTIPLE only exists from API 18, so older devices fall back to the SDK
        // album picker. The two pickers return results under different request codes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            Intent action = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            action.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            action.setType("image/*");
            startActivityForResult(action, SELECT_IMAGES);
            getActivity().overridePendingTransition(R.anim.nordeno_activity_fade_in, R.anim.nordeno_activity_fade_out);
        }
        else
        {
            startActivityForResult(IntentFactory.getAlbumPickerActivityIntent(getActivity(), false, false), PICK_IMAGES);
            getActivity().overridePendingTransition(R.anim.nordeno_activity_fade_in, R.anim.nordeno_activity_fade_out);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGES)
        {
            if (resultCode == Activity.RESULT_OK && data != null)
            {
                // The argument paths are discarded and replaced by the picked album sources before
                // SaveToLocal runs.
                paths.clear();
                AlbumImages gallery = BundleHelper.fromBundle(data.getExtras(), "com.nordeno.android.sdk.extraKeys.data", null);
                for (Album a : gallery.getImages())
                    paths.add(a.getImage().getSource());
                new SaveToLocal().execute(paths);
            }
        }
        else if (requestCode == SELECT_IMAGES)
        {
            // Multi-select results arrive as ClipData and single picks as getData; SaveImages
            // reads whichever is present.
            if (data != null)
            {
                new SaveImages().execute(data);
            }
        }
        else if (requestCode == CROP_IMAGE && resultCode == Activity.RESULT_OK)
        {
            flipBookView.updateFrameBackground();
            checkButton();
        }
    }

    @Override
    public void onEmptyFrames()
    {
        checkButton();
    }

    @Override
    public void onSetFrame()
    {
        checkButton();
    }

    @Override
    public void onShowKeyboard(View v)
    {
        showKeyboard(v);
    }

    @Override
    public void onHideKeyboard(View v)
    {
        hideKeyboard();
    }

    @Override
    public void onOptions(boolean options)
    {
        // In options mode, next fades out and back is swapped for close. Since to is 0 in
        // toggleViews(1, 0), add and the tooltip keep their current state.
        if (options)
        {
            toggleViews(1.0f, 0.0f);
            toggleClose(0.0f, 1.0f);
        }
        else
        {
            toggleViews(0.0f, 1.0f);
            toggleClose(1.0f, 0.0f);
        }
    }

    @Override
    public void onSpeedMode(boolean speed)
    {
        // Speed mode hides send and back and shows close; leaving it reverses all three.
        if (speed)
        {
            AnimationsHelper.toggleView(send, 1.0f, 0.0f);
            AnimationsHelper.toggleView(close, 0.0f, 1.0f);
            AnimationsHelper.toggleView(back, 1.0f, 0.0f);
        }
        else
        {
            AnimationsHelper.toggleView(send, 0.0f, 1.0f);
            AnimationsHelper.toggleView(close, 1.0f, 0.0f);
            AnimationsHelper.toggleView(back, 0.0f, 1.0f);
        }
    }

    @Override
    public void onTextMode(boolean textMode, boolean empty)
    {
        // Entering text mode swaps back for close. On leaving, back returns only when empty is
        // true; otherwise it stays hidden.
        if (textMode)
        {
            AnimationsHelper.toggleView(close, 0.0f, 1.0f);
            AnimationsHelper.toggleView(back, 1.0f, 0.0f);
        }
        else
        {
            if (empty)
                AnimationsHelper.toggleView(back, 0.0f, 1.0f);
            AnimationsHelper.toggleView(close, 1.0f, 0.0f);
        }
    }

    @Override
    public void onColorsMode()
    {
        // Only back is hidden here; a later mode callback has to bring it back.
        AnimationsHelper.toggleView(back, 1.0f, 0.0f);
    }

    @Override
    public void onCreateVideoStarted()
    {
        // The click listener is removed so send cannot start another export while a video is being
        // built; onCreateVideoFinished reattaches it.
        send.setOnClickListener(null);
        AnimationsHelper.toggleView(progress, 0.0f, 1.0f);
        sendIcon.setVisibility(View.GONE);
    }

    @Override
    public void onCreateVideoFinished()
    {
        send.setOnClickListener(this);
        AnimationsHelper.toggleView(progress, 1.0f, 0.0f);
        AnimationsHelper.toggleView(sendIcon, 0.0f, 1.0f);
    }

    @Override
    public void onProcessStarted()
    {
        // The dialog and the percentage label are reset together, so stale text from an earlier
        // run is not shown.
        showPleaseWaitDialog(0);
        percentage.setText(null);
    }

    @Override
    public void onProcessEnded()
    {
        percentage.setText(null);
        hidePleaseWaitDialog();
    }

    @Override
    public void onProgress()
    {
        // Reads the shared FFmpegUtils progress value, which the loading and saving loops set
        // through FFmpegUtils.progress. It formats the value with Locale.US into the processing
        // string.
        percentage.setText(String.format(Locale.US, getString(R.string.nordeno_processing_only_amount), String.valueOf(FFmpegUtils.getProgress())));
    }

    @Override
    public void onPreviewMode(boolean preview)
    {
        if (preview)
        {
            // Preview fades next out and leaves add and the tooltip as they are. Leaving preview
            // fades next back in, and add and the tooltip only if frames can still be added.
            toggleViews(1.0f, 0.0f);
        }
        else
        {
            toggleViews(0.0f, 1.0f);
        }
    }

    /**
     * The add button and tooltip are only ever shown here, and only while frames can still be
     * added. When hiding (to == 0), they keep their current state and only next is toggled.
     */
    private void toggleViews(float from, float to)
    {
        if (to == 1.0f && flipBookView.canAddFrames())
        {
            AnimationsHelper.toggleView(add, from, to);
            AnimationsHelper.toggleView(tooltip, from, to);
        }
        AnimationsHelper.toggleView(next, from, to);
    }

    private void toggleClose(float from, float to)
    {
        // From and to are swapped for back, so back and close always move in opposite directions.
        // For example, toggleClose(0, 1) fades back out and close in.
        AnimationsHelper.toggleView(back, to, from);
        AnimationsHelper.toggleView(close, from, to);
    }

    @Override
    public void onCropImage(String path, String des, int w, int h)
    {
        // The w and h arguments are not passed on; editPicture always receives 1 and 1.
        editPicture(path, des, 1, 1);
    }

    @Override
    public void onKeyboardChanged(int keyboardHeight, int screenHeight, boolean show)
    {
        super.onKeyboardChanged(keyboardHeight, screenHeight, show);
        // The send button disappears at once, without animation, when the keyboard opens. Nothing
        // here restores it when the keyboard closes; the view's text mode follows the keyboard in
        // both directions.
        if (show)
            send.setVisibility(View.GONE);
        flipBookView.setTextMode(show);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The view's listeners are registered here and removed in onStop, so they are active only
        // while the fragment is started.
        flipBookView.setListeners();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        flipBookView.removeListeners();
        // Cancels a pending hide, so it cannot touch the view after the fragment stops.
        handlerHideActions.removeCallbacks(hideActions);
    }

    @Override
    public void onItemSelected()
    {
        // A selected item keeps its actions visible until it is unselected.
        handlerHideActions.removeCallbacks(hideActions);
    }

    @Override
    public void onItemUnSelected()
    {
        handlerHideActions.removeCallbacks(hideActions);
        // Removing before posting keeps a single pending run, restarting the 2000 ms countdown on
        // each event.
        handlerHideActions.postDelayed(hideActions, 2000);
    }

    @Override
    public void onNewStampAdded()
    {
        handlerHideActions.removeCallbacks(hideActions);
        handlerHideActions.postDelayed(hideActions, 2000);
    }

    private Runnable hideActions = new Runnable()
    {
        @Override
        public void run()
        {
            // The hide is animated over the platform's long animation time.
            flipBookView.hideActions(ResourcesHelper.getResources().getInteger(android.R.integer.config_longAnimTime));
        }
    };

    /**
     * Processes file paths off the UI thread. The dialog is shown in onPreExecute and closed in
     * onPostExecute, both on the UI thread.
     */
    class SaveToLocal extends AsyncTask<ArrayList<String>, Void, ArrayList<String>>
    {
        @Override
        protected void onPostExecute(ArrayList<String> strings)
        {
            super.onPostExecute(strings);
            hidePleaseWaitDialog();
            flipBookView.setPaths(strings);
            checkButton();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showPleaseWaitDialog(0);
        }

        @Override
        protected ArrayList<String> doInBackground(ArrayList<String>... params)
        {
            ArrayList<String> paths = params[0];
            ArrayList<String> resized = new ArrayList<>();
            int index = 0;
            int size = paths.size();

            for (String path : paths)
            {
                // Progress is index * 100 / size, so four images report 0, 25, 50 and 75; 100 is
                // never reported from the loop. An empty list skips the loop entirely, so there is
                // no division by zero.
                FFmpegUtils.progress(index * 100 / size);
                DataService.sendBroadCast(SDKApplication.getContext(), "com.nordeno.android.sdk.actions.progress", null);

                // Each source goes through ImagesHelper.resizeImage with the screen width and a
                // new temp picture name as the destination.
                String resize = ImagesHelper.resizeImage(path, FilesHelper.getNewTempPictureName(), Bitmap.CompressFormat.JPEG, ResourcesHelper.getScreenSize().x);
                // Results are added without a null check, so the list keeps one entry per input
                // path.
                resized.add(resize);
                index++;
            }
            return resized;
        }
    }

    class SaveUrisToLocal extends AsyncTask<ArrayList<Uri>, Void, ArrayList<String>>
    {
        @Override
        protected void onPostExecute(ArrayList<String> strings)
        {
            super.onPostExecute(strings);
            hidePleaseWaitDialog();
            flipBookView.setPaths(strings);
            checkButton();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showPleaseWaitDialog(0);
        }

        @Override
        protected ArrayList<String> doInBackground(ArrayList<Uri>... params)
        {
            ArrayList<Uri> paths = params[0];
            ArrayList<String> resized = new ArrayList<>();
            int index = 0;
            int size = paths.size();

            for (Uri path : paths)
            {
                // Uses the same progress formula and broadcast as SaveToLocal.
                FFmpegUtils.progress(index * 100 / size);
                DataService.sendBroadCast(SDKApplication.getContext(), "com.nordeno.android.sdk.actions.progress", null);

                String resize = ImagesHelper.resizeImage(path, FilesHelper.getNewTempPictureName(), Bitmap.CompressFormat.JPEG, ResourcesHelper.getScreenSize().x);
                // Null results are dropped, so the returned list can be shorter than the URI list.
                if (resize != null)
                    resized.add(resize);
                index++;
            }
            return resized;
        }
    }

    class SaveImages extends AsyncTask<Intent, Void, ArrayList<String>>
    {
        @Override
        protected void onPostExecute(ArrayList<String> strings)
        {
            super.onPostExecute(strings);
            hidePleaseWaitDialog();
            flipBookView.setPaths(strings);
            checkButton();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showPleaseWaitDialog(0);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        protected ArrayList<String> doInBackground(Intent... params)
        {
            Intent data = params[0];
            ArrayList<String> paths = new ArrayList<>();
            // ClipData is checked first. If neither ClipData nor a data URI is present, an empty
            // list reaches setPaths.
            if (data.getClipData() != null)
            {
                for (int i = 0; i < data.getClipData().getItemCount(); i++)
                {
                    Uri uri = data.getClipData().getItemAt(i).getUri();
                    String path = ImagesHelper.resizeImage(uri, FilesHelper.getNewTempPictureName(), Bitmap.CompressFormat.JPEG, ResourcesHelper.getScreenSize().x);
                    if (path != null)
                        paths.add(path);
                }
            }
            else if (data.getData() != null)
            {
                String path = ImagesHelper.resizeImage(data.getData(), FilesHelper.getNewTempPictureName(), Bitmap.CompressFormat.JPEG, ResourcesHelper.getScreenSize().x);
                if (path != null)
                    paths.add(path);
            }
            return paths;
        }
    }

    /**
     * Renders the finished flipbook. The views are drawn into bitmaps on the UI thread in
     * onPreExecute, composited and written to files in doInBackground, and then routed by file
     * type in onPostExecute.
     */
    class Save extends AsyncTask<Void, Void, Void>
    {
        /**
         * A square canvas and bitmap, screen width on each side, that receive the frame view
         * (single-frame case) and the composite.
         */
        private Canvas canvas;
        private Bitmap bitmap;
        /**
         * Holds the items layer at the items view's measured size.
         */
        private Canvas canvasText;
        private Bitmap bitmapText;
        private boolean oneFrame;
        private ArrayList<Frame> frames;

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            // Both bitmaps are recycled on the UI thread only after the background work has
            // finished with them.
            bitmap.recycle();
            bitmap = null;
            bitmapText.recycle();
            bitmapText = null;
            if (finalFile != null)
            {
                // A picture is returned at once. A video continues in exportContent, which ends
                // the process itself, so the return skips processEnded here.
                Frame.ClipType type = ImagesHelper.getType(finalFile);
                if (type == Frame.ClipType.PICTURE)
                {
                    returnFile();
                }
                else if (type == Frame.ClipType.VIDEO)
                {
                    exportContent();
                    return;
                }
            }
            // A null path or any other type just dismisses the dialog.
            processEnded();
            percentage.setText(null);
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
            super.onProgressUpdate(values);
            onProgress();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            percentage.setText(null);
            showPleaseWaitDialog(0);
            // Item actions are hidden with zero duration, so they are not captured in the drawing
            // below.
            flipBookView.hideActions(0);
            View text = flipBookView.getItemsView();
            // Clear where nothing is drawn, so the frames show through the items layer.
            bitmap = Bitmap.createBitmap(ResourcesHelper.getScreenSize().x, ResourcesHelper.getScreenSize().x, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);

            // Uses the measured size, so the items view must already have been laid out.
            bitmapText = Bitmap.createBitmap(text.getMeasuredWidth(), text.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            canvasText = new Canvas(bitmapText);

            flipBookView.getItemsView().draw(canvasText);

            // With exactly one frame, the frame view is drawn now and saved as a JPG. Otherwise
            // the frame list is kept for the per-frame loop.
            if (flipBookView.getFrames().size() == 1)
            {
                oneFrame = true;
                flipBookView.getFrameView().draw(canvas);
            }
            else
            {
                frames = flipBookView.getFrames();
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            SaveBitmapsHelper save = new SaveBitmapsHelper();
            // SaveBitmapsHelper.drawBackground receives the items bitmap and the square canvas;
            // save.clean runs once at the end on both branches.
            save.drawBackground(bitmapText, canvas);

            // Cleared first, so a path from an earlier run is not read while this run is in
            // progress.
            finalFile = null;

            if (oneFrame)
            {
                finalFile = FilesHelper.getJPGImageFile();
                FilesHelper.saveBitmap(bitmap, finalFile, false);
            }
            else
            {
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);

                // The composite is scaled to half the screen width before being drawn at 0,0 on
                // each frame; for example, 1080 becomes 540 by 540.
                bitmap = Bitmap.createScaledBitmap(bitmap, ResourcesHelper.getScreenSize().x / 2, ResourcesHelper.getScreenSize().x / 2, true);
                int index = 0;
                int size = frames.size();

                for (Frame frame : frames)
                {
                    FFmpegUtils.progress(index * 100 / size);
                    DataService.sendBroadCast(SDKApplication.getContext(), "com.nordeno.android.sdk.actions.progress", null);

                    Bitmap frameBitmap = BitmapFactory.decodeFile(frame.getFlipbookFrame());
                    // decodeFile returns an immutable bitmap, and a Canvas needs a mutable one,
                    // hence the mutable RGB_565 copy. That config has no alpha channel.
                    frameBitmap = frameBitmap.copy(Bitmap.Config.RGB_565, true);

                    Canvas frameCanvas = new Canvas(frameBitmap);

                    frameCanvas.drawBitmap(bitmap, 0, 0, paint);

                    try
                    {
                        // Each frame file is overwritten in place at JPEG quality 100. An
                        // IOException is printed and the loop moves on to the next frame.
                        FileOutputStream out = new FileOutputStream(new File(frame.getFlipbookFrame()));
                        frameBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    index++;
                }
                // Deletes the temp file whose number equals the frame count; for example, five
                // frames remove flipbook-5.jpg. exportContent reads the same flipbook-%d.jpg
                // pattern.
                new File(FilesHelper.getTmpDirectory() + "/" + String.format(Locale.ENGLISH, "flipbook-%d.jpg", frames.size())).delete();
                // The final video path is stored here, so ImagesHelper.getType in onPostExecute
                // routes the result to exportContent.
                finalFile = FilesHelper.getFinalVideoFile();
            }
            save.clean();
            return null;
        }
    }

    private void processEnded()
    {
        hidePleaseWaitDialog();
    }

    /**
     * Returns the path and its clip type as extras, replacing the RESULT_CANCELED set in onCreate,
     * and then finishes the activity.
     */
    private void returnFile()
    {
        processEnded();
        Intent i = new Intent();
        i.putExtra("com.nordeno.android.sdk.extraKeys.data", finalFile);
        i.putExtra("com.nordeno.android.sdk.extraKeys.dataExtra", ImagesHelper.getType(finalFile));
        getActivity().setResult(Activity.RESULT_OK, i);
        getActivity().finish();
    }

    private void exportContent()
    {
        // The %d is deliberately left unformatted: FFmpeg expands it as an image-sequence pattern
        // over the numbered temp files.
        String inFiles = FilesHelper.getTmpDirectory() + "/flipbook-%d.jpg";

        // The handlers may fire after the fragment has detached, so each one checks getActivity
        // before touching the UI or the result.
        FFmpegUtils.createFlipBook(getContext(), inFiles, finalFile, flipBookView.getFrameRate(), new CustomFFMPEGResponseHandler()
        {
            @Override
            public void onSuccess(String message)
            {
                super.onSuccess(message);
                if (getActivity() != null)
                {
                    //now depending on the user choice we will send the corresponding files
                    if (SDKApplication.isExportAsVideo())
                        returnFile();
                    else
                        convertToGif();
                }
            }

            @Override
            public void onFailure(String message)
            {
                super.onFailure(message);
                if (getActivity() != null)
                {
                    processEnded();
                }
            }
        });
    }

    /**
     * Hides only send; back, add and tooltip are left unchanged.
     */
    private void hideUI()
    {
        AnimationsHelper.toggleView(send, 1.0f, 0.0f);
    }

    /**
     * Shows back and send, and hides add and the tooltip.
     */
    private void showUI()
    {
        AnimationsHelper.toggleView(back, 0.0f, 1.0f);
        AnimationsHelper.toggleView(send, 0.0f, 1.0f);

        AnimationsHelper.toggleView(add, 1.0f, 0.0f);
        AnimationsHelper.toggleView(tooltip, 1.0f, 0.0f);

    }

    private void send()
    {
        TrackingHelper.trackEvent(R.string.nordeno_category_flipbook, R.string.nordeno_event_send);
        new Save().execute();
    }

    @Override
    public void toggleSendButton(boolean show)
    {
        if (show)
            showUI();
        else
            hideUI();
    }

    private void convertToGif()
    {
        // The video path is kept in videoFile while finalFile is redirected to the GIF path, and
        // any existing file at that path is deleted first.
        final String videoFile = finalFile;
        finalFile = FilesHelper.getGIFImageFile();
        new File(finalFile).delete();

        //first we need to generate the palette
        final String paletteFile = FilesHelper.getPNGImageFile();

        // The GIF needs two passes in order: extract a palette from the video, then convert with
        // that palette at the flipbook frame rate. A failure at either step only closes the
        // dialog.
        FFmpegUtils.extractPalette(getContext(), videoFile, paletteFile, new CustomFFMPEGResponseHandler()
        {
            @Override
            public void onSuccess(String message)
            {
                super.onSuccess(message);
                if (getActivity() != null)
                {
                    FFmpegUtils.convertMp4ToGif(getContext(), videoFile, finalFile, paletteFile, flipBookView.getFrameRate(), new CustomFFMPEGResponseHandler()
                    {
                        @Override
                        public void onSuccess(String message)
                        {
                            super.onSuccess(message);
                            if (getActivity() != null)
                            {
                                // The finished GIF passes through GifHelper before being returned.
                                GifHelper.setMadeByNordeno(finalFile);
                                returnFile();
                            }
                        }

                        @Override
                        public void onFailure(String message)
                        {
                            super.onFailure(message);
                            if (getActivity() != null)
                            {
                                // Only this failure logs the FFmpeg message; the other failure
                                // handlers just close the dialog.
                                LogInternal.error("ERROR " + message);
                                processEnded();
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(String message)
            {
                super.onFailure(message);
                if (getActivity() != null)
                {
                    processEnded();
                }
            }
        });

    }

    @Override
    public String getFragmentName()
    {
        // The screen name comes from a string resource.
        return getString(R.string.nordeno_screen_flipbook);
    }
}
