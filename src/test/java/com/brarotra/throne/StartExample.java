/*
 * Prints what the game would receive during a sign-in at start and asserts nothing, so its output
 * is the only result.
 */
package com.brarotra.throne;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.brarotra.GoogleBridge;
import com.brarotra.GooglePlusBridge;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: Android launches UnityPlayerActivity, the game's scripts set up both bridges and sign
 * in, the device's sign-in screen answers, and each message the game receives is printed.
 * Run with: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        // AsyncTasks run inline on the calling thread, so work that the launch and the bridges
        // start is done before the next line.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        // The game's scripts.
        GooglePlusBridge.initSDK("GameRoot", "OnGoogleMessage");
        GoogleBridge.initSDK("GameRoot", "OnBillingMessage");
        GooglePlusBridge.login();

        // The device's sign-in screen: the player picks an account.
        Intent signIn = shadowOf(activity).peekNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInAccount.EXTRA_ID, "108642")
                .putExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME, "Player One"));
        // Runs callbacks posted to the main looper, so the bridge's messages are logged before
        // they are printed.
        shadowOf(Looper.getMainLooper()).idle();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("game received: " + item.msg);
        }
    }
}
