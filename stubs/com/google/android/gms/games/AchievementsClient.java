// Stand-in for Google Play Games' achievements: the achievements screen is another activity; unlocks are logged.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class AchievementsClient {

    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private final GoogleSignInAccount account;

    AchievementsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Intent> getAchievementsIntent() {
        return Task.succeeded(new Intent(ACTION_SHOW_ACHIEVEMENTS).putExtra(GoogleSignInAccount.EXTRA_ID, account.getId()));
    }

    /**
     * Only logs, while Play Games records the unlock for the player.
     */
    public void unlock(String achievementId) {
        Log.i(LeaderboardsClient.TAG, "unlock " + achievementId + " for " + account.getId());
    }
}
