/*
 * Shows the device gallery images whose bucket display name equals the given album's name in a
 * grid, and returns the user's pick to the calling activity as its result. initialize() starts a
 * MediaStore CursorLoader. onLoadFinished turns each row into an Album entry and maps any earlier
 * selection onto the new list by file path. In one-image mode a tap returns that image at once.
 * Otherwise taps build selectedPositions in pick order, each image gets an order number, and the
 * Done action returns the picked images. An API response can also replace the list through
 * setResponse, with the same GIF filter.
 */
package com.nordeno.android.sdk.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.adapters.AlbumImagesAdapter;
import com.nordeno.android.sdk.api.model.APIResponse;
import com.nordeno.android.sdk.api.model.Album;
import com.nordeno.android.sdk.api.model.AlbumImages;
import com.nordeno.android.sdk.helpers.BundleHelper;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.ui.views.TextMenuView;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment shows all the images in a specific album.
 * Depending on the {@link #oneImage} parameter, the user can select
 * one image only or multiple images.
 * <h2>Example</h2>
 * <pre>
 * <code>
 * Album album = new Album();
 * boolean oneImage = true;
 * boolean showAnimated = true;
 * ImagePickerFragment fragment = ImagePickerFragment.newInstance(album, oneImage, showAnimated);
 * </code>
 * </pre>
 */
public class ImagePickerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader id used to restart and destroy the gallery query; onCreateLoader ignores the id and
     * always builds the same query.
     */
    private static final int GALLERY = 1001;
    private static final String ALBUM = "nordeno_album";
    /**
     * Key assigned to the images loaded from the device gallery.
     */
    public static final String PHOTOS = "photos";
    private static final String REQUEST_ID = "requestImages%1$s%2$s";
    /**
     * Appended to the ID column name, so rows come back with the highest _ID first.
     */
    private static final String SORT_ORDER = " DESC";
    private static final String ONE_IMAGE = "one_image";
    private static final String SHOW_ANIMATED = "show_animated";
    /**
     * Bundle key under which onSaveInstanceState stores the picked positions and onCreate reads
     * them back.
     */
    private static final String SELECTED_POSITIONS = "selectedPositions";

    private View view;
    private boolean oneImage;
    private boolean showAnimated;
    private GridView gridView;
    private Album album;
    private AlbumImagesAdapter adapter;
    /**
     * Changed only in place with clear/add/addAll; the adapter is handed this list in onCreate and
     * notified after each change.
     */
    private ArrayList<Album> images = new ArrayList<>();
    private String requestImages;
    /**
     * Grid positions in the order they were picked; entry i gets order number i + 1, and Done
     * returns the images in this order.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();
    private MenuItem done;

    /**
     * The values go into the arguments Bundle rather than fields so a fragment recreated by the
     * system gets the same album and flags back in onCreate.
     */
    public static ImagePickerFragment newInstance(Album album, boolean oneImage, boolean showAnimated) {
        ImagePickerFragment fragment = new ImagePickerFragment();
        Bundle args = new Bundle();
        args.putSerializable(ALBUM, album);
        args.putBoolean(ONE_IMAGE, oneImage);
        args.putBoolean(SHOW_ANIMATED, showAnimated);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        album = BundleHelper.fromBundle(getArguments(), ALBUM);
        // When the arguments lack these keys, single-image mode is off and GIFs are shown.
        oneImage = BundleHelper.fromBundle(getArguments(), ONE_IMAGE, false);
        showAnimated = BundleHelper.fromBundle(getArguments(), SHOW_ANIMATED, true);
        adapter = new AlbumImagesAdapter(getActivity(), images, oneImage);
        // On first creation there is no saved state, so the selection starts empty.
        selectedPositions = BundleHelper.fromBundle(savedInstanceState,
                SELECTED_POSITIONS, new ArrayList<Integer>());
    }

    @Override
    public String getFragmentName() {
        return getString(R.string.nordeno_screen_image_picker);
    }

    @Override
    public View onCreateCustomView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.nordeno_fragment_image_picker, container, false);
        gridView = (GridView) view.findViewById(R.id.nordeno_items);

        // Three equal columns across the screen less one large spacing; for example a 1080 px
        // screen with 48 px spacing gives (1080 - 48) / 3 = 344 px, with the integer division
        // dropping any remainder.
        int size = (ResourcesHelper.getScreenSize().x - ResourcesHelper.getDimensionPixelSize(R.dimen.nordeno_large_spacing)) / 3;

        gridView.setColumnWidth(size);
        gridView.setAdapter(adapter);
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Single mode skips the Done step: the tapped Album becomes the result and the
                // activity closes.
                if (oneImage) {
                    Intent data = new Intent();
                    data.putExtra("com.nordeno.android.sdk.extraKeys.data", images.get(position));
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                } else {
                    // The grid has already toggled this item's checked state in
                    // CHOICE_MODE_MULTIPLE before the listener runs, so a checked item means it
                    // was just selected.
                    if (gridView.isItemChecked(position)) {
                        selectedPositions.add(position);
                    } else {
                        // Integer.valueOf makes this remove(Object), taking out the value rather
                        // than the element at index position.
                        selectedPositions.remove(Integer.valueOf(position));
                    }
                    setItemPositions();
                }
            }
        });
        return view;
    }

    /**
     * Numbers the picked images 1..n by pick order; for example selectedPositions [5, 2] gives
     * image 5 order 1 and image 2 order 2, then the grid is redrawn.
     */
    private void setItemPositions() {
        for (int i = 0; i < selectedPositions.size(); i++) {
            images.get(selectedPositions.get(i)).setOrder(i + 1);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setResponse(APIResponse response, String key) {
        super.setResponse(response, key);
        // Responses for other keys are left to the base class.
        if (isMyRequest(response, requestImages)) {
            if(response.isSuccess()) {
                setImages((AlbumImages)response);
            } else {
                processError(getString(R.string.nordeno_app_error));
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Queries only while the list is empty, so returning to a filled fragment does not reload;
        // restartLoader drops any earlier loader on this id and runs a fresh query.
        if(images.size() == 0) {
            getImages();
        }
    }

    private void getImages() {
        getActivity().getSupportLoaderManager().restartLoader(GALLERY, null, this);
    }

    @Override
    public void onDestroy() {
        // The loader was registered on the activity's LoaderManager, not the fragment's, so it is
        // removed here explicitly.
        getActivity().getSupportLoaderManager().destroyLoader(GALLERY);
        super.onDestroy();
    }

    /**
     * Old positions would point at different images in the new list, so the selection and the grid
     * checks are cleared before the list is replaced.
     */
    private void setImages(AlbumImages albumImages) {
        List<Album> responseItems = new ArrayList<>();
        for(Album album : albumImages.getImages()) {
            // The GIF test is a case-sensitive suffix check on the thumbnail path, so a name
            // ending in ".GIF" is kept.
            if(showAnimated || !album.getThumbnail().getSource().endsWith(".gif")) {
                responseItems.add(album);
            }
        }
        images.clear();
        selectedPositions.clear();
        gridView.clearChoices();
        images.addAll(responseItems);
        adapter.notifyDataSetChanged();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Of these columns, only DATA and ORIENTATION are read in onLoadFinished.
        final String[] projection = {MediaStore.Images.Media._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.ORIENTATION,
                MediaStore.Images.ImageColumns.SIZE,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};

        // The placeholder is bound to the album name, so only rows whose bucket display name
        // matches it exactly are returned.
        final String selection = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " =?";

        final String sortOrder = MediaStore.Images.ImageColumns._ID + SORT_ORDER;

        return new CursorLoader(
                getActivity(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                new String[]{album.getName()},
                sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The selection is kept by path, so that it names the same images in the new list and
        // drops those that are gone. Before the first list, saved positions stand as they are.
        List<String> selectedSources = new ArrayList<>();
        for (int i = 0; i < selectedPositions.size() && images.size() > 0; i++) {
            selectedSources.add(images.get(selectedPositions.get(i)).getImage().getSource());
        }
        images.clear();
        // A null cursor leaves the list empty.
        if (cursor != null) {
            // getColumnIndexOrThrow throws IllegalArgumentException if the column is absent from
            // the cursor.
            final int columnData = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            final int columnRotation = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION);

            if (cursor.moveToFirst()) {
                do {
                    Album albumImage = new Album();
                    // Each gallery image gets the PHOTOS key, and one Image object serves as both
                    // thumbnail and full image, so both hold the file path.
                    albumImage.setKey(PHOTOS);
                    final Album.Image image = new Album.Image();
                    image.setSource(cursor.getString(columnData));
                    albumImage.setThumbnail(image);
                    albumImage.setImage(image);
                    // MediaStore orientation in degrees, kept as the rotation.
                    albumImage.setRotation(cursor.getInt(columnRotation));
                    if (showAnimated || !image.getSource().endsWith(".gif")) {
                        images.add(albumImage);
                    }
                } while (cursor.moveToNext());
            }
        }
        if (selectedSources.size() > 0) {
            selectedPositions.clear();
            gridView.clearChoices();
            // Walking the saved paths in pick order keeps the order numbers; a path no longer
            // present is skipped, and a path found at several positions is selected at each.
            for (String source : selectedSources) {
                for (int i = 0; i < images.size(); i++) {
                    if (images.get(i).getImage().getSource().equals(source)) {
                        selectedPositions.add(i);
                        gridView.setItemChecked(i, true);
                    }
                }
            }
            setItemPositions();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The Done button is the action view of the item found in onCreateOptionsMenu, which runs
        // before this; the click listener is set again each time the menu is prepared.
        final TextMenuView view = (TextMenuView)MenuItemCompat.getActionView(done);
        view.setText(R.string.nordeno_done);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing picked the result is canceled with an empty intent; otherwise it is
                // OK with an AlbumImages holding the picked images in pick order.
                int result = Activity.RESULT_CANCELED;
                Intent data = new Intent();
                if (selectedPositions.size() > 0) {
                    result = Activity.RESULT_OK;
                    AlbumImages response = new AlbumImages();
                    response.setImages(new ArrayList<Album>());
                    for(int i = 0; i < selectedPositions.size(); i++) {
                        response.getImages().add(images.get(selectedPositions.get(i)));
                    }
                    data.putExtra("com.nordeno.android.sdk.extraKeys.data", response);
                }
                getActivity().setResult(result, data);
                getActivity().finish();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.nordeno_album, menu);
        done = menu.findItem(R.id.mnu_done);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	    	    // Up navigation cancels the result and removes this fragment rather than finishing
	    	    // the activity.
	    	    getActivity().setResult(Activity.RESULT_CANCELED);
	            removeCurrentFragment(true);
                success = true;
                break;
	        default:
	            success = super.onOptionsItemSelected(item);
                break;
	    }
        return success;
	}

    @Override
    public void setActionBar(ActionBar actionBar) {
        super.setActionBar(actionBar);
        // The title shows the same album name that filters the gallery query.
        setActionBarTitle(album.getName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the picked positions are saved; the image list itself is rebuilt by the loader
        // after recreation.
        outState.putSerializable(SELECTED_POSITIONS, selectedPositions);
    }
}
