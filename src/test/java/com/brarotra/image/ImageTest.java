/*
 * Tests the two ways an image path reaches the game. ImageBridge.getLocalImagePath starts the
 * system picker, and its result is resolved through a fake media store provider. The path then
 * goes to the named object and method as one UnityMessages entry, with an empty path when the pick
 * is cancelled or unresolved. ImageChooserActivity lists image files under the public folders,
 * pages them in a grid and returns the tapped path. Without storage permission it shows a toast
 * and an empty state instead.
 */
package com.brarotra.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.brarotra.UnityMessages;
import com.brarotra.throne.UnityPlayerActivity;
import com.brarotra.throne.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ImageTest {

    /** The device's media store: the file path of each picked item. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The only URI that resolves to a row; any other URI gives an empty cursor.
         */
        static final String PICKED = "content://media/external/images/media/42";

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes the caller's projection, but each row holds one value.
            // MatrixCursor.addRow throws unless exactly one column is asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (PICKED.equals(uri.toString())) {
                cursor.addRow(new Object[]{"/storage/emulated/0/DCIM/Camera/cat.jpg"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Writes a 40 by 30 bitmap under the named public folder, creating any subfolders in the name.
     * It is saved as PNG for .png and JPEG otherwise, and the absolute path is returned.
     */
    private static String image(String folder, String name) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
                    .compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    /**
     * Collects the current page's paths as a set, because the order within a page is not checked.
     */
    private static Set<String> page(GridView grid) {
        Set<String> paths = new HashSet<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            paths.add((String) grid.getAdapter().getItem(i));
        }
        return paths;
    }

    @Test
    public void pickedImagePathReachesTheGameObject() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ShadowActivity shadowGame = shadowOf(game);
        shadowGame.getNextStartedActivityForResult();

        ImageBridge.getLocalImagePath("Avatar", "OnImagePicked");
        // The picker is ACTION_PICK on external images with request code 30000. The OK result
        // carries the picked URI, and the resolved file path arrives as "object method path".
        ShadowActivity.IntentForResult pick = shadowGame.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals(30000, pick.requestCode);
        shadowGame.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(MediaStoreProvider.PICKED)));
        assertEquals("Avatar OnImagePicked /storage/emulated/0/DCIM/Camera/cat.jpg", UnityMessages.last());

        ImageBridge.getLocalImagePath("Avatar", "OnImagePicked");
        // A cancelled pick still answers, with an empty path after the trailing space.
        shadowGame.receiveResult(shadowGame.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Avatar OnImagePicked ", UnityMessages.last());

        // A pick that the media store has no row for, or that no provider answers: an empty path.
        for (String unresolved : new String[]{"content://media/external/images/media/43", "content://nowhere/1"}) {
            int before = UnityMessages.received().size();
            ImageBridge.getLocalImagePath("Avatar", "OnImagePicked");
            shadowGame.receiveResult(shadowGame.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse(unresolved)));
            // Exactly one message arrives per pick, so an unresolved URI still answers once.
            assertEquals(before + 1, UnityMessages.received().size());
            assertEquals("Avatar OnImagePicked ", UnityMessages.last());
        }
    }

    @Test
    public void chooserPagesThroughPublicImagesAndReturnsTheTappedPath() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Set<String> images = new HashSet<String>();
        // There are 17 images in all: 10 PNGs in Pictures, 3 JPEGs in its Holiday subfolder, 3
        // upper-case .JPEG files in DCIM and 1 PNG in Downloads. notes.txt must not count, so
        // subfolders, extension case and non-image files are all exercised.
        for (int i = 0; i < 10; i++) {
            images.add(image(Environment.DIRECTORY_PICTURES, "p" + i + ".png"));
        }
        for (int i = 0; i < 3; i++) {
            images.add(image(Environment.DIRECTORY_PICTURES, "Holiday/h" + i + ".jpg"));
            images.add(image(Environment.DIRECTORY_DCIM, "d" + i + ".JPEG"));
        }
        images.add(image(Environment.DIRECTORY_DOWNLOADS, "x.png"));
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt").createNewFile();

        ImageChooserActivity chooser = Robolectric.buildActivity(ImageChooserActivity.class).setup().get();
        GridView grid = chooser.findViewById(R.id.grid_view);
        TextView count = chooser.findViewById(R.id.count);
        // The title shows the total, 17. A page holds 15, so the first page has 15 and the second
        // 17 - 15 = 2.
        assertEquals("17", ((TextView) chooser.findViewById(R.id.title)).getText().toString());
        assertEquals(15, grid.getAdapter().getCount());
        assertEquals("1/2", count.getText().toString());
        Set<String> shown = page(grid);

        chooser.findViewById(R.id.rightBtn).performClick();
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("2/2", count.getText().toString());
        shown.addAll(page(grid));
        // The union of both pages must equal the written set, so no image is missing or foreign.
        assertEquals(images, shown);
        // Pressing right on the last page stays there.
        chooser.findViewById(R.id.rightBtn).performClick();
        assertEquals("2/2", count.getText().toString());

        chooser.findViewById(R.id.leftBtn).performClick();
        assertEquals("1/2", count.getText().toString());
        ListAdapter adapter = grid.getAdapter();
        // getView with no recycled view builds a fresh cell, which must already carry a drawable.
        ImageView cell = (ImageView) adapter.getView(3, null, grid);
        assertNotNull(cell.getDrawable());
        cell.performClick();
        // Tapping sets RESULT_OK with the cell's path under ImageBridge.ImagePath and finishes the
        // chooser.
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(adapter.getItem(3), shadowOf(chooser).getResultIntent().getStringExtra(ImageBridge.ImagePath));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void chooserWithoutImagesOrPermission() {
        // Without a storage grant the chooser shows a toast, zero totals and no adapter at all.
        ImageChooserActivity chooser = Robolectric.buildActivity(ImageChooserActivity.class).setup().get();

        assertEquals("Storage permission is needed to list your images.", ShadowToast.getTextOfLatestToast());
        assertEquals("0", ((TextView) chooser.findViewById(R.id.title)).getText().toString());
        assertEquals("0/0", ((TextView) chooser.findViewById(R.id.count)).getText().toString());
        assertNull(((GridView) chooser.findViewById(R.id.grid_view)).getAdapter());
    }
}
