/*
 * Robolectric tests for sign-in and the games features through GooglePlusBridge: each test starts
 * the activity, points messages at GameRoot's OnGoogle and forgets any cached account. Screens the
 * bridge starts are taken from the activity's started-for-result queue and answered with
 * receiveResult, which feeds the activity's result handling as the device would; signIn and answer
 * wrap this with checks of action and request code. Effects show up as messages in UnityMessages
 * or as lines logged under the GoogleSignIn and Games tags.
 */
package com.brarotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.brarotra.googleplatform.GoogleConnector;
import com.brarotra.throne.UnityPlayerActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GooglePlusBridgeTest {

    /**
     * The scope as text, which the sign-in answers carry and the permission request is compared
     * with.
     */
    private static final String GAMES_SCOPE = Games.SCOPE_GAMES_LITE.toString();

    private ActivityController<UnityPlayerActivity> controller;
    private ShadowActivity game;

    @Before
    public void launchGame() {
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        game = shadowOf(controller.get());
        // The start's notification permission request is left unanswered.
        game.getNextStartedActivityForResult();
        GooglePlusBridge.initSDK("GameRoot", "OnGoogle");
        // An account signed in by an earlier test in this process is forgotten.
        GooglePlusBridge.cleanDefaultAccount();
    }

    @After
    public void closeGame() {
        controller.destroy();
    }

    /** The device's screen for the last request answers RESULT_OK with the extras given. */
    private void answer(String expectedAction, int expectedRequestCode, Intent result) {
        // Action and request code are checked before answering, so a wrong screen fails here and
        // not at a later assertion.
        ShadowActivity.IntentForResult request = game.peekNextStartedActivityForResult();
        assertNotNull("nothing was started for " + expectedAction, request);
        assertEquals(expectedAction, request.intent.getAction());
        assertEquals(expectedRequestCode, request.requestCode);
        game.receiveResult(game.getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    }

    private void signIn(String gid, String... scopes) {
        GooglePlusBridge.login();
        // Sign-in is expected with request code 9001; the extras give the account its id, display
        // name and granted scopes.
        answer(GoogleSignInClient.ACTION_SIGN_IN, 9001, new Intent()
                .putExtra(GoogleSignInAccount.EXTRA_ID, gid)
                .putExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME, "Player")
                .putExtra(GoogleSignInAccount.EXTRA_SCOPES, scopes));
    }

    /**
     * Exact match against every message logged under the tag so far in this test.
     */
    private static boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(msg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initSdkReportsPlayServices() {
        assertTrue(UnityMessages.received().contains("GameRoot OnGoogle {\"act\":1,\"err\":1,\"supportGP\":true}"));
    }

    @Test
    public void loginShowsSignInOnceThenReportsTheCachedAccount() {
        signIn("g-1001");
        // act 2 with err 1 carries the account id in ext.
        assertEquals("GameRoot OnGoogle {\"act\":2,\"err\":1,\"ext\":\"g-1001\"}", UnityMessages.last());

        int before = UnityMessages.received().size();
        // With an account cached, login starts no screen and sends exactly one message with the
        // same id.
        GooglePlusBridge.login();
        assertNull(game.peekNextStartedActivityForResult());
        assertEquals(before + 1, UnityMessages.received().size());
        assertEquals("GameRoot OnGoogle {\"act\":2,\"err\":1,\"ext\":\"g-1001\"}", UnityMessages.last());
    }

    @Test
    public void cancelledOrEmptySignInSendsNothing() {
        int before = UnityMessages.received().size();

        GooglePlusBridge.login();
        // A canceled result and an OK result without account extras both end with no message.
        game.receiveResult(game.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        GooglePlusBridge.login();
        game.receiveResult(game.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());

        assertEquals(before, UnityMessages.received().size());
    }

    @Test
    public void logoutQuitCleanAccountAndFailedLogin() {
        signIn("g-1002");

        GooglePlusBridge.logout();
        assertTrue(logged("GoogleSignIn", "signOut"));

        GooglePlusBridge.cleanDefaultAccount();
        assertTrue(logged("GoogleSignIn", "revokeAccess"));
        // After revoking, login shows the sign-in screen again.
        GooglePlusBridge.login();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, game.getNextStartedActivityForResult().intent.getAction());

        // A failed result is reported as act 2, err -200 with no ext, whatever id is passed.
        GooglePlusBridge.notifyGoogleLoginResult(false, "g-1002");
        assertEquals("GameRoot OnGoogle {\"act\":2,\"err\":-200}", UnityMessages.last());

        // The log is cleared so the check below sees only the signOut from quit.
        ShadowLog.reset();
        GooglePlusBridge.quit();
        assertTrue(logged("GoogleSignIn", "signOut"));
    }

    @Test
    public void gamesScopeGrantedAtSignInIsReportedAtOnce() {
        signIn("g-1003", GAMES_SCOPE);

        GooglePlusBridge.checkGooglePlusGames();

        // The scope came with the account, so no permission request starts and act 103 is sent at
        // once.
        assertNull(game.peekNextStartedActivityForResult());
        assertEquals("GameRoot OnGoogle {\"act\":103,\"err\":1}", UnityMessages.last());
    }

    @Test
    public void gamesScopeAskedForAndGrantedOpensLeaderboardsAndScores() {
        signIn("g-1004");

        GooglePlusBridge.checkGooglePlusGames();
        // Until the scope is granted, the leaderboards stay shut and scores are dropped.
        GooglePlusBridge.sendGoogleLeaderBoardScore("board_1", 10);
        assertFalse(logged("Games", "submitScore board_1 10 for g-1004"));
        Intent request = game.peekNextStartedActivityForResult().intent;
        // The permission request asks for exactly the games scope.
        assertEquals(Arrays.asList(GAMES_SCOPE), Arrays.asList(request.getStringArrayExtra(GoogleSignInAccount.EXTRA_SCOPES)));
        // Permissions are requested with code 1122; granting them sends act 103.
        answer(GoogleSignIn.ACTION_REQUEST_PERMISSIONS, 1122, new Intent());
        assertEquals("GameRoot OnGoogle {\"act\":103,\"err\":1}", UnityMessages.last());

        GooglePlusBridge.sendGoogleLeaderBoardScore("board_1", 42);
        assertTrue(logged("Games", "submitScore board_1 42 for g-1004"));

        GooglePlusBridge.showGoogleLeaderBoard();
        Intent board = game.getNextStartedActivityForResult().intent;
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARDS, board.getAction());
        // 10001 from the board screen: signed out there, so the game is told of a logout.
        game.receiveResult(board, 10001, new Intent());
        assertEquals("GameRoot OnGoogle {\"act\":3,\"err\":1}", UnityMessages.last());
    }

    @Test
    public void leaderboardBeforeTheSignInClientIsBuiltStartsSignIn() throws Exception {
        // As in a new process, where nothing has built the sign-in client yet.
        Field client = GoogleConnector.class.getDeclaredField("mGoogleSignInClient");
        client.setAccessible(true);
        client.set(GoogleConnector.instance, null);

        GooglePlusBridge.showGoogleLeaderBoard();

        // Instead of the board screen, the sign-in flow starts with code 9001.
        ShadowActivity.IntentForResult request = game.getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, request.intent.getAction());
        assertEquals(9001, request.requestCode);
    }

    @Test
    public void achievementsOpenUnlockAndReportLogout() {
        signIn("g-1005", GAMES_SCOPE);
        GooglePlusBridge.checkGooglePlusGames();

        GooglePlusBridge.unlockGoogleAchievement("ach_first_win");
        // The unlock is logged with the signed-in account's id, so it went through that account.
        assertTrue(logged("Games", "unlock ach_first_win for g-1005"));

        GooglePlusBridge.showGoogleAchievement();
        ShadowActivity.IntentForResult shown = game.getNextStartedActivityForResult();
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, shown.intent.getAction());
        // Achievements use code 12346; answering 10001 even with null data still reports act 3.
        assertEquals(12346, shown.requestCode);
        game.receiveResult(shown.intent, 10001, null);
        assertEquals("GameRoot OnGoogle {\"act\":3,\"err\":1}", UnityMessages.last());
    }

    @Test
    public void updateRequiredCountsAsAvailableButLoginShowsTheUpgradeDialog() {
        // With errorcode 2, initSDK still reports supportGP true, but login shows a dialog and no
        // sign-in screen.
        GoogleConnector.errorcode = 2;

        GooglePlusBridge.initSDK("GameRoot", "OnGoogle");
        assertEquals("GameRoot OnGoogle {\"act\":1,\"err\":1,\"supportGP\":true}", UnityMessages.last());

        GooglePlusBridge.login();
        // Called only to idle the main looper, so whatever login posted runs before the checks.
        UnityMessages.received();
        assertNull(game.peekNextStartedActivityForResult());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Upgrade", shadowOf(dialog).getTitle().toString());
    }
}
