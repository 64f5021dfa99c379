/*
 * Lets a Unity script pick an image from the device gallery and receive its file path.
 * getLocalImagePath stores the target game object and method names in static fields, then opens
 * the gallery picker on the UI thread. handleActivityResult reads the picked item's path and sends
 * it to that stored target through UnitySendMessage, or sends an empty string on cancel or
 * failure. Overlapping calls share the one pair of target fields, so the last caller's target
 * receives the result.
 */
package com.brarotra.image;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

public class ImageBridge
{
    /**
     * handleActivityResult does not check this request code, so matching results to it is left to
     * whoever calls that method.
     */
    public static final int ImageChoose_request = 30000;
    public static String ImagePath = "path";

    public static void getLocalImagePath(String gameobj, String callback)
    {
        // The target must be stored before the picker opens, because handleActivityResult reads
        // these fields to know where to reply.
        U3DNotifyClass = gameobj;
        U3DNotifyMethod = callback;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                openAlbum();
            }
        });
    }

    private static String U3DNotifyClass;
    private static String U3DNotifyMethod;

    public static void openAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        UnityPlayer.currentActivity.startActivityForResult(intent, ImageChoose_request);
    }

    public static void handleActivityResult(int resultCode, Intent data)
    {
        String img_path = "";
        // Any result other than RESULT_OK, or a result with no intent, falls to the else branch
        // below.
        if (resultCode == UnityPlayer.currentActivity.RESULT_OK && data != null)
        {
            Uri uri = data.getData();
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = UnityPlayer.currentActivity.getContentResolver().query(uri, proj, null, null, null);
            // Reads the file path column for the picked item; only the first row is used. A pick
            // with no cursor, row or column gives the empty path.
            if (cursor != null) {
                int img_column_index = cursor.getColumnIndex(proj[0]);
                if (img_column_index >= 0 && cursor.moveToFirst()) {
                    img_path = cursor.getString(img_column_index);
                }
                cursor.close();
            }
            UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, img_path);
        }
        else
        {
            // Replies even on cancel, so the Unity side always gets a callback, here with the
            // empty path.
            UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, img_path);
        }
    }
}
