/*
 * Tests the album picker against MediaStoreProvider, an in-memory SQLite table registered under
 * the "media" authority. setUp writes real image files with ImageIO and inserts one row for each
 * through the content resolver, which notifies open cursors. Tests open AlbumPickerActivity with
 * different intents, wait for the list or grid, tap items, press the done action and read the
 * Album or AlbumImages result extra. The last test calls LocalAlbumsArguments directly and uses
 * the provider's static last cursor to see that the query was closed.
 */
package com.nordeno.android.sdk.ui.fragments;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.nordeno.android.sdk.IntentFactory;
import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.api.model.Album;
import com.nordeno.android.sdk.api.model.AlbumImages;
import com.nordeno.android.sdk.api.model.Albums;
import com.nordeno.android.sdk.helpers.LocalAlbumsArguments;
import com.nordeno.android.sdk.imageloader.RemoteImageView;
import com.nordeno.android.sdk.testing.Sdk;
import com.nordeno.android.sdk.ui.activities.AlbumPickerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J5: the album picker over MediaStore rows for two folders (Camera: three JPEGs; Screenshots: a
 * GIF and a JPEG), whose files exist on disk.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumPickerTest {

    /** The device's MediaStore images table, as the picker's queries read it. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * An in-memory database, new for each provider instance and gone with it.
         */
        private SQLiteDatabase db;
        /** The cursor of the latest query. */
        static Cursor last;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The columns carry the MediaStore names that picture() fills in.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                    + " bucket_display_name TEXT, orientation INTEGER, _size INTEGER)");
            return true;
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String order) {
            // Projection, selection, arguments and sort order go straight to SQLite, so the
            // picker's own ordering is applied here.
            Cursor cursor = db.query("images", p, s, a, null, null, order);
            // As MediaStore does, a cursor hears of later changes to what it was read from.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            // Kept so the last test can check that the latest query was closed.
            return last = cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // The row id returned by the insert is appended to the table URI.
            Uri row = ContentUris.withAppendedId(uri, db.insert("images", null, values));
            // Cursors registered with the table URI hear of the change, which is how the open grid
            // refreshes when a picture is added.
            getContext().getContentResolver().notifyChange(uri, null);
            return row;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The image files live in a folder that is removed after each test.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Paths kept for the comparisons below; the GIF's path is not needed.
     */
    private String first, second, third, shot;

    @Before
    public void setUp() throws Exception {
        // The SDK comes first, then the provider under "media", the authority of the MediaStore
        // URIs.
        Sdk.create();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // inserted oldest first; the picker lists an album newest first (_id DESC). GIFs can't play
        // here (native decoder), so the one GIF is only in the album opened without animations.
        first = picture("Camera", "IMG_1.jpg", 0);
        second = picture("Camera", "IMG_2.jpg", 0);
        third = picture("Camera", "IMG_3.jpg", 0);
        picture("Screenshots", "anim.gif", 0);
        // The only picture with orientation 90, later returned as a rotation of 90.
        shot = picture("Screenshots", "Screen_1.jpg", 90);
    }

    /**
     * Writes a 40 by 30 image so the file exists and has a real size, then inserts its row through
     * the resolver so the insert notifies.
     */
    private String picture(String folder, String name, int orientation) throws Exception {
        File file = new File(dir.getRoot(), "DCIM/" + folder + "/" + name);
        file.getParentFile().mkdirs();
        // The format comes from the name: "gif" for .gif files, JPEG otherwise.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), name.endsWith(".gif") ? "gif" : "jpg", file);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
        row.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name);
        row.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, folder);
        row.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        // The size is read after writing, so it is the file's actual length.
        row.put(MediaStore.Images.ImageColumns.SIZE, file.length());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file.getPath();
    }

    /**
     * An album with only a name, used to open the picker straight on that album.
     */
    private static Album album(String name) {
        Album album = new Album();
        album.setName(name);
        return album;
    }

    private static Activity open(Intent intent) {
        return Robolectric.buildActivity(AlbumPickerActivity.class, intent).setup().get();
    }

    /**
     * Albums and images load in the background, so this waits for the expected count before
     * returning the grid.
     */
    private static GridView grid(Activity activity, int count) throws Exception {
        GridView grid = activity.findViewById(R.id.nordeno_items);
        Sdk.await(() -> grid.getAdapter().getCount() == count);
        return grid;
    }

    private static void tap(AdapterView<?> list, int position) {
        // The position is also passed as the item id; idle runs what the click posts.
        list.performItemClick(list.getChildAt(position), position, position);
        Sdk.idle();
    }

    private static void done(Activity activity) throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.nordeno_toolbar);
        // The done item exists only once the toolbar menu is built, so its appearance is awaited
        // before clicking its action view.
        Sdk.await(() -> toolbar.getMenu().findItem(R.id.mnu_done) != null);
        toolbar.getMenu().findItem(R.id.mnu_done).getActionView().performClick();
    }

    private static List<Album> items(Adapter adapter) {
        List<Album> items = new ArrayList<>();
        // Both the album list and the image grid hold Album items.
        for (int i = 0; i < adapter.getCount(); i++) items.add((Album) adapter.getItem(i));
        return items;
    }

    private static List<String> paths(List<Album> images) {
        List<String> paths = new ArrayList<>();
        // Each picked image is identified by its file path.
        for (Album image : images) paths.add(image.getImage().getSource());
        return paths;
    }

    @Test
    public void listsBothAlbumsThenReturnsThreePicturesInTapOrder() throws Exception {
        Activity activity = open(IntentFactory.getAlbumPickerActivityIntent(RuntimeEnvironment.getApplication(), false, true));
        ListView albums = activity.findViewById(R.id.nordeno_albums);
        // The two buckets in setUp give two albums.
        Sdk.await(() -> albums.getAdapter().getCount() == 2);
        List<String> names = new ArrayList<>();
        for (Album album : items(albums.getAdapter())) names.add(album.getName());
        assertTrue(names.containsAll(Arrays.asList("Camera", "Screenshots")));

        // Found by name, since the test does not rely on the order of the albums.
        tap(albums, names.indexOf("Camera"));
        GridView grid = grid(activity, 3);
        assertEquals(Arrays.asList(third, second, first), paths(items(grid.getAdapter())));
        // the thumbnails are decoded from the files
        Sdk.await(() -> grid.getChildCount() > 0 && ((RemoteImageView) grid.getChildAt(0).findViewById(R.id.nordeno_thumbnail))
                .getImage().getDrawable() instanceof BitmapDrawable);

        // Grid positions 1, 0 and 2 hold second, third and first, so the result must list them in
        // that tap order.
        tap(grid, 1);
        tap(grid, 0);
        tap(grid, 2);
        done(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The picked images come back under this extra key.
        AlbumImages picked = (AlbumImages) shadowOf(activity).getResultIntent().getSerializableExtra("com.nordeno.android.sdk.extraKeys.data");
        assertEquals(Arrays.asList(second, third, first), paths(picked.getImages()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPictureAddedToTheAlbumWhilePickingLeavesThePickedPicturesPicked() throws Exception {
        Activity activity = open(IntentFactory.getAlbumPickerActivityIntent(RuntimeEnvironment.getApplication(), false, true, album("Camera")));
        GridView grid = grid(activity, 3);
        // Picks second and then third.
        tap(grid, 1);
        tap(grid, 0);
        // a new picture comes first in the list, so the picked ones each move down one place
        String fourth = picture("Camera", "IMG_4.jpg", 0);
        // The insert's notification makes the grid reload with four items.
        Sdk.await(() -> grid.getAdapter().getCount() == 4);
        assertEquals(fourth, paths(items(grid.getAdapter())).get(0));
        done(activity);
        AlbumImages picked = (AlbumImages) shadowOf(activity).getResultIntent().getSerializableExtra("com.nordeno.android.sdk.extraKeys.data");
        // The picks follow the pictures, not the positions: second and third are now at positions
        // 2 and 1 and are still the ones returned.
        assertEquals(Arrays.asList(second, third), paths(picked.getImages()));
    }

    @Test
    public void oneImageModeOnAnAlbumLeavesGifsOutAndReturnsTheTappedPicture() throws Exception {
        // The Screenshots folder has a GIF and a JPEG, but this mode lists only the JPEG.
        Activity activity = open(IntentFactory.getAlbumPickerActivityIntent(RuntimeEnvironment.getApplication(), true, false, album("Screenshots")));
        // In this mode one tap returns the picture at once, without the done action.
        tap(grid(activity, 1), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Album picked = (Album) shadowOf(activity).getResultIntent().getSerializableExtra("com.nordeno.android.sdk.extraKeys.data");
        assertEquals(shot, picked.getImage().getSource());
        // The rotation comes from the row's orientation column.
        assertEquals(90, picked.getRotation());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doneWithNothingPickedCancels() throws Exception {
        Activity activity = open(IntentFactory.getAlbumPickerActivityIntent(RuntimeEnvironment.getApplication(), false, true, album("Camera")));
        grid(activity, 3);
        // With nothing picked, done finishes the activity with RESULT_CANCELED.
        done(activity);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theHelpersAlbumsArgumentsCloseTheirQuery() {
        // Runs the local albums query with no activity; the two folders give two albums.
        Albums albums = (Albums) new LocalAlbumsArguments().preProcess(new Albums());
        assertEquals(2, albums.getLocal().size());
        // The cursor that the query opened has been closed by the time preProcess returns.
        assertTrue(MediaStoreProvider.last.isClosed());
    }
}
