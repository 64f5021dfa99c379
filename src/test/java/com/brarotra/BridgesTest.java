/*
 * Robolectric tests that start the game activity and then call the static bridge classes as the
 * game does, checking the effects through Android shadows: log lines under AdWords, bytes read
 * from APK assets, started intents, the clipboard, permission text and notification settings. Each
 * test gets a new activity from the @Before method, and the intent already queued at start is
 * taken off, so later checks see only the intents their own calls started.
 */
package com.brarotra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.brarotra.googleplatform.GoogleAdWordsTracker;
import com.brarotra.platform.Utility;
import com.brarotra.throne.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgesTest {

    /**
     * Must equal the contents of the asset data/sample.txt byte for byte, since the reads are
     * compared with it.
     */
    private static final String SAMPLE = "Asset read by the tests of Reader and DataUtils.\n";

    private UnityPlayerActivity game;

    @Before
    public void launchGame() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The start's notification permission request is left unanswered.
        shadowOf(game).getNextStartedActivity();
    }

    /**
     * The share and clipboard calls are given their text as UTF-16 big-endian bytes, and the
     * assertions check that they decode it back.
     */
    private static byte[] utf16(String text) {
        return text.getBytes(StandardCharsets.UTF_16BE);
    }

    /**
     * Reaches private static no-argument methods of Utility by reflection; the null receiver works
     * only because they are static, and a boolean result comes back boxed.
     */
    private static Object callPrivate(String name) throws Exception {
        Method method = Utility.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(null);
    }

    @Test
    public void adWordsReportsConversionsAndRemarketingParameters() {
        // Same conversion twice with last argument 1 then 2: the log shows repeatable true for 1
        // and false for 2.
        GoogleAdWordsTracker.sendEventConversion("conv-1", "signup", "1.0", 1);
        GoogleAdWordsTracker.sendEventConversion("conv-1", "signup", "1.0", 2);
        // Parameters are split on ';' and '=': a piece without '=', such as "c" or "x", is
        // dropped, and null gives an empty map.
        GoogleAdWordsTracker.sendRemarketConversion("conv-2", "a=1;b=2;c");
        GoogleAdWordsTracker.sendRemarketConversion("conv-3", null);
        GoogleAdWordsTracker.sendRemarketConversion("conv-4", "x");

        List<String> reports = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdWords")) {
            reports.add(item.msg);
        }
        assertEquals(List.of(
                "conversion id:conv-1 label:signup value:1.0 repeatable:true",
                "conversion id:conv-1 label:signup value:1.0 repeatable:false",
                "remarketing id:conv-2 parameters:{a=1, b=2}",
                "remarketing id:conv-3 parameters:{}",
                "remarketing id:conv-4 parameters:{}"), reports);
    }

    @Test
    public void readerReadsApkAssets() throws Exception {
        // Closing first clears any Reader left open; while closed, reads give null and copies give
        // false.
        Reader.Close();
        assertNull(Reader.ReadBytes("data/sample.txt"));
        assertFalse(Reader.ReadToFile("data/sample.txt", new File(game.getFilesDir(), "x").getPath()));

        Reader.Open(game);
        assertArrayEquals(SAMPLE.getBytes(StandardCharsets.UTF_8), Reader.ReadBytes("data/sample.txt"));
        File copy = new File(game.getFilesDir(), "sample-copy.txt");
        assertTrue(Reader.ReadToFile("data/sample.txt", copy.getPath()));
        assertEquals(SAMPLE, new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        assertNull(Reader.ReadBytes("data/missing.txt"));
        assertFalse(Reader.ReadToFile("data/missing.txt", copy.getPath()));
        Reader.Close();
        assertNull(Reader.ReadBytes("data/sample.txt"));
        // Close lets go of the activity's assets without shutting them, so they open again.
        Reader.Open(game);
        assertArrayEquals(SAMPLE.getBytes(StandardCharsets.UTF_8), Reader.ReadBytes("data/sample.txt"));
        Reader.Close();
    }

    @Test
    public void shareAndClipboardDecodeUtf16() {
        Utility.shareContent(utf16("Join me"), utf16("Play Throne with me!"));
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Throne", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Join me", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Play Throne with me!", share.getStringExtra(Intent.EXTRA_TEXT));
        // An empty subject-and-text pair with an empty text array starts no activity at all.
        Utility.shareContent(utf16("Join me"), new byte[0]);
        assertNull(shadowOf(game).getNextStartedActivity());

        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        Utility.setClipboardContent(utf16("GIFT-2024"));
        assertEquals("GIFT-2024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A null argument leaves the previous clip in place.
        Utility.setClipboardContent(null);
        assertEquals("GIFT-2024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void permissionsAndNotificationSettings() throws Exception {
        // Each permission shows the PackageManager check value: -1 while denied, 0 once granted;
        // PN follows POST_NOTIFICATIONS.
        assertTrue(Utility.ShowPermission().endsWith(" write:-1 read:-1 media:-1 PN:-1"));
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(Utility.ShowPermission().endsWith(" write:0 read:-1 media:-1 PN:0"));

        // The boxed Boolean from reflection is compared with assertEquals; disabling notifications
        // on the NotificationManager shadow flips it to false.
        assertEquals(true, callPrivate("IsPushNotificationGranted"));
        shadowOf(game.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(false, callPrivate("IsPushNotificationGranted"));

        callPrivate("OpenPushNotificationSetting");
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        // The settings intent carries the package under both extra keys, plus the app's uid under
        // app_uid.
        assertEquals("com.brarotra.throne", settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
        assertEquals("com.brarotra.throne", settings.getStringExtra("app_package"));
        assertEquals(game.getApplicationInfo().uid, settings.getIntExtra("app_uid", -1));
    }
}
