/*
 * Tests UnityPlayerActivity as the hub between Android and the game. The cases cover what its
 * launch records and asks for, and how it sorts permission and activity results. They also cover
 * which lifecycle and input calls it passes to the player, and what it forwards from a new intent.
 * Player calls are read back from the UnityPlayer log tag and game messages from UnityMessages.
 */
package com.brarotra.throne;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brarotra.GoogleBridge;
import com.brarotra.GooglePlusBridge;
import com.brarotra.UnityMessages;
import com.brarotra.device.DataUtils;
import com.brarotra.googleplatform.GoogleConnector;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.messaging.MessageForwardingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    /**
     * Takes the first word of each UnityPlayer log message as the name of the player call.
     */
    private static List<String> playerCalls() {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            calls.add(item.msg.split(" ")[0]);
        }
        return calls;
    }

    @Test
    public void startRecordsAvailabilityVersionAndAsksForNotifications() {
        // Set to -1 first, so reading 0 afterwards proves the launch wrote it.
        GoogleConnector.errorcode = -1;
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = controller.get();

        assertEquals(0, GoogleConnector.errorcode);
        // The launch stores version code 531; -1 would mean the key was never written.
        assertEquals(531, DataUtils.getSharedPreferences().getInt("KEY_CURRENT_VERSION_CODE", -1));
        // The launch asks for POST_NOTIFICATIONS alone, with code 1111. The storage request uses
        // the same code, so results under 1111 are told apart by permission name.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1111, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
    }

    @Test
    public void storagePermissionAnswerShowsTheNoPermToast() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        // A denied notification permission under 1111 must show no toast.
        activity.onRequestPermissionsResult(1111, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, ShadowToast.shownToastCount());

        // The system hands the names over as copies of its own strings.
        activity.onRequestPermissionsResult(1111, new String[]{new String(Manifest.permission.WRITE_EXTERNAL_STORAGE)},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A distinct String object with the storage name must still get the toast, so the name is
        // matched by content and not by identity.
        assertEquals("Storage permission was not granted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInResultsReachGooglePlusBridgeAndOtherCodesDoNot() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        GooglePlusBridge.initSDK("GameRoot", "OnGoogle");
        GooglePlusBridge.cleanDefaultAccount();
        GooglePlusBridge.login();

        // Request code 2224 with an account id must reach the game as this JSON, with the id in
        // ext.
        shadowOf(activity).callOnActivityResult(2224, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInAccount.EXTRA_ID, "g-2224"));
        assertEquals("GameRoot OnGoogle {\"act\":2,\"err\":1,\"ext\":\"g-2224\"}", UnityMessages.last());

        int before = UnityMessages.received().size();
        // Code 2223 with no data still yields exactly one message.
        shadowOf(activity).callOnActivityResult(2223, Activity.RESULT_OK, null);
        assertEquals(before + 1, UnityMessages.received().size());

        // Any other code, here 4242, yields no message.
        shadowOf(activity).callOnActivityResult(4242, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInAccount.EXTRA_ID, "g-other"));
        assertEquals(before + 1, UnityMessages.received().size());
    }

    @Test
    public void lifecycleAndInputGoToThePlayerAndDestroyQuitsTheBridges() {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = controller.get();
        GoogleBridge.initSDK("GameRoot", "OnBilling");
        GoogleBridge.initProductList("gem_pack");
        GooglePlusBridge.login();
        UnityMessages.received();
        // Clears the log, so only calls made from here on are counted.
        ShadowLog.reset();

        controller.pause().resume();
        controller.windowFocusChanged(true);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // Five injectEvent calls follow: key down, key up, a multi-character key event, a touch
        // and a joystick move. Each is reported as handled.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "ab", 0, 0)));
        long now = SystemClock.uptimeMillis();
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        MotionEvent stick = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, 0, 0);
        stick.setSource(InputDevice.SOURCE_JOYSTICK);
        assertTrue(activity.dispatchGenericMotionEvent(stick));
        // Destroy ends with quit to the player and a signOut on the GoogleSignIn tag. A pay
        // afterwards answers with the act 4, err -100 message.
        controller.destroy();

        List<String> calls = playerCalls();
        assertEquals(calls.toString(), List.of("pause", "resume", "windowFocusChanged", "configurationChanged",
                "injectEvent", "injectEvent", "injectEvent", "injectEvent", "injectEvent", "quit"), calls);
        assertEquals("signOut", ShadowLog.getLogsForTag("GoogleSignIn").get(0).msg);
        GoogleBridge.pay("order-1", "gem_pack");
        assertEquals("GameRoot OnBilling {\"act\":4,\"err\":-100}", UnityMessages.last());
    }

    @Test
    public void notificationIntentIsForwardedToFirebase() {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();

        // The new intent is started as a service on MessageForwardingService with action
        // com.google.android.c2dm.intent.RECEIVE, keeping its data URI and message_id extra.
        controller.newIntent(new Intent().setData(Uri.parse("throne://mail/7")).putExtra("message_id", "m-7"));

        Intent forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals(new ComponentName(controller.get(), MessageForwardingService.class), forwarded.getComponent());
        assertEquals("m-7", forwarded.getStringExtra("message_id"));
        assertEquals(Uri.parse("throne://mail/7"), forwarded.getData());
    }
}
