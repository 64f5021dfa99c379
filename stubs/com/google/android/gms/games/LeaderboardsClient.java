// Stand-in for Google Play Games' leaderboards: the board screen is another activity; scores are logged.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class LeaderboardsClient {

    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
    static final String TAG = "Games";

    private final GoogleSignInAccount account;

    LeaderboardsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Task.succeeded(new Intent(ACTION_SHOW_LEADERBOARDS).putExtra(GoogleSignInAccount.EXTRA_ID, account.getId()));
    }

    /**
     * Only logs, while Play Games records the score on the board.
     */
    public void submitScore(String leaderboardId, long score) {
        Log.i(TAG, "submitScore " + leaderboardId + " " + score + " for " + account.getId());
    }
}
