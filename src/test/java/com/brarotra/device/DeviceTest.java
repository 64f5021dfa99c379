/*
 * Launches UnityPlayerActivity before each test, then checks the static DeviceInfo and DeviceUtils
 * readers against values the test computes itself: screen scales, app metadata, the advertising
 * id, CPU text and CPU frequency. The device id tests cover both sides of WRITE_EXTERNAL_STORAGE.
 * When it is granted, the id is stored on external storage and repeated on later calls. When it is
 * missing, the call returns null and requests the permission, through a rationale dialog once it
 * has been refused.
 */
package com.brarotra.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.brarotra.throne.UnityPlayerActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private UnityPlayerActivity game;

    @Before
    public void launchGame() {
        // AsyncTasks run inline on the calling thread, so work started by the launch is done
        // before setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Takes off any activity-for-result that the launch queued on the shadow.
        shadowOf(game).getNextStartedActivityForResult();
    }

    @Test
    public void deviceInfoReadsScreenPathsAppAndCpu() throws Exception {
        DeviceInfo.init();

        // For a 1920 by 1080 screen the width reads 1080. The width scale is 1080 / 640 = 1.6875
        // and the height scale is 1920 / 1136 ≈ 1.690, so min takes the first and max the second.
        DeviceInfo.reInitScreenInfo(1920, 1080);
        assertEquals(1080, DeviceInfo.getScreenWidth());
        assertEquals(1920, DeviceInfo.getScreenHeight());
        assertEquals(1.6875f, DeviceInfo.getWidthScale(), 1e-4);
        assertEquals(1920f / 1136f, DeviceInfo.getHeightScale(), 1e-4);
        assertEquals(1.6875f, DeviceInfo.getMinScale(), 1e-4);
        assertEquals(1920f / 1136f, DeviceInfo.getMaxScale(), 1e-4);
        // A 1536 by 2048 screen gives 2 on both axes, that is 1536 / 768 and 2048 / 1024.
        DeviceInfo.reInitScreenInfo(1536, 2048);
        assertEquals(2f, DeviceInfo.getWidthScale(), 1e-4);
        assertEquals(2f, DeviceInfo.getHeightScale(), 1e-4);
        // A 640 by 1000 screen gives 640 / 640 = 1 across and 1000 / 960 ≈ 1.042 down.
        DeviceInfo.reInitScreenInfo(640, 1000);
        assertEquals(1f, DeviceInfo.getWidthScale(), 1e-4);
        assertEquals(1000f / 960f, DeviceInfo.getHeightScale(), 1e-4);

        for (String path : new String[]{DeviceInfo.getAppPath(), DeviceInfo.getDocPath(), DeviceInfo.getHomePath(), DeviceInfo.getTempPath()}) {
            assertTrue(path, new File(path).isDirectory());
        }
        assertEquals("com.brarotra.throne", DeviceInfo.getPackageName());
        assertEquals(531, DeviceInfo.getVersionCode());
        assertEquals("2.0.7", DeviceInfo.getVersionName());
        assertEquals("Throne", DeviceInfo.getAppName());
        // Must equal the id that Play services' AdvertisingIdClient gives for the same activity.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(game).getId(), DeviceInfo.getAdid());
        // The clock lines change from one read to the next.
        String clock = "(?m)^cpu mhz.*$";
        // The expected text is the host's /proc/cpuinfo joined by newlines and lowercased. The
        // (?m) pattern blanks each cpu MHz line but keeps its line break, so the line counts must
        // still agree.
        String cpuinfo = String.join("\n", Files.readAllLines(Paths.get("/proc/cpuinfo"), StandardCharsets.UTF_8));
        assertEquals(cpuinfo.toLowerCase().replaceAll(clock, ""), DeviceInfo.getCupInfo().replaceAll(clock, ""));
        // This host has no getprop: the empty answer is kept.
        assertEquals("", DeviceInfo.getRoHardwareAlter());
        assertEquals(0, DeviceInfo.GetNotchTopAndroidP());

        // After purge, reInitScreenInfo leaves the width at 0.
        DeviceInfo.purge();
        DeviceInfo.reInitScreenInfo(1080, 1920);
        assertEquals(0, DeviceInfo.getScreenWidth());
    }

    @Test
    public void deviceUtilsReadsTheAppAndCpu() throws Exception {
        assertEquals("com.brarotra.throne", DeviceUtils.GetPackageName());
        assertEquals(531, DeviceUtils.GetVersionCode());
        assertEquals("2.0.7", DeviceUtils.GetVersionName());
        assertEquals("Throne", DeviceUtils.GetAppName());
        assertEquals(Locale.getDefault().getCountry(), DeviceUtils.GetCountry());
        assertTrue(DeviceUtils.GetCPU().endsWith("&" + Build.HARDWARE));
        File maxFreq = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        // Where cpu0's cpuinfo_max_freq is readable, its trimmed value is expected; otherwise
        // GetMaxCpuFreq must return 1600000.
        int expected = maxFreq.canRead()
                ? Integer.parseInt(new String(Files.readAllBytes(maxFreq.toPath()), StandardCharsets.UTF_8).trim()) : 1600000;
        assertEquals(expected, DeviceUtils.GetMaxCpuFreq());
    }

    @Test
    public void deviceIdIsWrittenOnceWithStoragePermission() throws Exception {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        String id = DeviceUtils.GetDeviceID();
        // The id is 36 characters and a second call returns the same one. The file .brarotra/dvid
        // on external storage must hold exactly that text.
        assertEquals(36, id.length());
        assertEquals(id, DeviceUtils.GetDeviceID());
        File kept = new File(Environment.getExternalStorageDirectory(), ".brarotra/dvid");
        assertEquals(id, new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void deviceIdAsksForStoragePermissionWhenMissing() {
        // Without the permission the call gives null and makes a request with code 1111.
        assertNull(DeviceUtils.GetDeviceID());
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(1111, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // Once refused, the reason is shown first and OK asks again.
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // With the rationale flag set, this call shows a dialog instead of requesting again. The
        // assertSame below proves that no new request is made before OK.
        assertNull(DeviceUtils.GetDeviceID());
        // Runs what is posted to the main looper, so the dialog is up before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("Storage permission is needed to keep your device id.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertSame(request, shadowOf(game).getLastRequestedPermission());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK makes a new request object, again with code 1111.
        assertNotSame(request, shadowOf(game).getLastRequestedPermission());
        assertEquals(1111, shadowOf(game).getLastRequestedPermission().requestCode);
    }
}
