/*
 * Lets the user pick an album, then opens an image picker for it. The flags from newInstance
 * travel through the fragment arguments into onCreate and on to each ImagePickerFragment. Each
 * time BaseFragment.onResume calls initialize, a local-albums request goes out under REQUEST_ID.
 * The matching response comes back through setResponse and refills albumsList in place, so the
 * adapter created in onCreate shows the new rows.
 */
package com.nordeno.android.sdk.ui.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.adapters.AlbumsAdapter;
import com.nordeno.android.sdk.api.model.APIResponse;
import com.nordeno.android.sdk.api.model.Album;
import com.nordeno.android.sdk.api.model.Albums;
import com.nordeno.android.sdk.helpers.BundleHelper;
import com.nordeno.android.sdk.api.arguments.LocalAlbumsArguments;

import java.util.ArrayList;

/**
 * Fragment to select an album from the galleries
 */
public class AlbumPickerFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Key for the albums request: makeNetworkCall and isMyRequest must use the same value, or
     * responses are never matched.
     */
    private static final String REQUEST_ID = "requestAlbums";

    public static final String GIPHY = "giphy";

    private View view;
    private ArrayList<Album> albumsList = new ArrayList<>();
    private Albums albums;
    private ListView listView;

    private AlbumsAdapter adapter;

    private boolean oneImage = false;
    private boolean showAnimated = true;

    public static AlbumPickerFragment newInstance(boolean oneImage, boolean showAnimated) {
        AlbumPickerFragment fragment = new AlbumPickerFragment();
        Bundle args = new Bundle();
        args.putBoolean("com.nordeno.android.sdk.extraKeys.oneImage", oneImage);
        args.putBoolean("com.nordeno.android.sdk.extraKeys.showAnimated", showAnimated);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read back the keys written in newInstance; defaults false and true apply when no
        // arguments were set.
        oneImage = BundleHelper.fromBundle(getArguments(), "com.nordeno.android.sdk.extraKeys.oneImage", false);
        showAnimated = BundleHelper.fromBundle(getArguments(), "com.nordeno.android.sdk.extraKeys.showAnimated", true);

        // The adapter keeps this list instance, so later updates must mutate albumsList rather
        // than replace it.
        adapter = new AlbumsAdapter(getActivity(), albumsList);
    }

    @Override
    public View onCreateCustomView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.nordeno_fragment_albums, container, false);

        listView = (ListView) view.findViewById(R.id.nordeno_albums);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void setResponse(APIResponse response, String action) {
        super.setResponse(response, action);

        // Super has already removed the response from the activity; responses under other keys are
        // ignored here.
        if (isMyRequest(response, REQUEST_ID)) {
            if (response.isSuccess()) {
                albums = (Albums) response;
                setAlbums();
            } else {
                processError(getString(R.string.nordeno_app_error));
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();

        // Posting needs the view created in onCreateCustomView; the request runs on a later pass
        // of the UI thread, and every onResume queues a new one.
        view.post(new Runnable() {
            @Override
            public void run() {
                getAlbums();
            }
        });
    }

    /**
     * Requests the list of local albums
     */
    private void getAlbums() {
        LocalAlbumsArguments arguments = new LocalAlbumsArguments();
        makeNetworkCall(arguments, REQUEST_ID);
    }

    /**
     * Set the albums for view
     */
    private void setAlbums() {
        showLocalAlbums();
    }

    private void showLocalAlbums() {
        // Clearing first stops repeated responses from duplicating rows.
        albumsList.clear();
        albumsList.addAll(albums.getLocal());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setActionBar(ActionBar actionBar) {
        super.setActionBar(actionBar);
        // Runs after super, which first sets an empty title, so this resource title is the one
        // shown.
        setActionBarTitle(R.string.nordeno_add_images);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        // Unlike the base handler, home always pops this fragment, without hiding the keyboard or
        // finishing the activity on a one-entry back stack.
        if (item.getItemId() == android.R.id.home) {
            removeCurrentFragment(true);
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showFragment(ImagePickerFragment.newInstance(albumsList.get(position), oneImage, showAnimated));
    }

    @Override
    public String getFragmentName() {
        // BaseFragment.onResume passes this name to screen tracking.
        return getString(R.string.nordeno_screen_album_picker);
    }
}
