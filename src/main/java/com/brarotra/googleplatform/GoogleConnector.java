/*
 * Singleton that signs the player in to Google from the Unity activity and gives access to Play
 * Games leaderboards and achievements. connectGoogle builds the sign-in client once (asking for
 * email), then either starts the sign-in screen or passes the stored account id to the registered
 * callback. The activity result has to be forwarded to handleSignInResult, which stores the
 * account and reports its id. Games calls need canInvokeAPI (services status, account and client)
 * and also gamesOk, which checkGooglePlusGames sets. The static errorcode is never assigned in
 * this class, yet it decides whether any call proceeds.
 */
package com.brarotra.googleplatform;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.brarotra.CommonDefine;
import com.brarotra.GooglePlusBridge;
import com.brarotra.device.DebugUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleConnector {

	private static final String TAG = "JavaDebug: GoogleConnector";
	/**
	 * Only shared instance; the constructor is private.
	 */
	public final static GoogleConnector instance = new GoogleConnector();
	/**
	 * Compared with ConnectionResult codes: SUCCESS lets calls proceed, while
	 * SERVICE_VERSION_UPDATE_REQUIRED passes isGooglePlayAvailable but makes the internal check
	 * show an upgrade dialog and return false.
	 */
	public static int errorcode;

	/**
	 * checkGooglePlusGames resets this to false; it becomes true once the games scope is held or
	 * once the games-permission result arrives.
	 */
	private Boolean gamesOk = false;
	private GoogleSignInClient mGoogleSignInClient;
	private GoogleSignInAccount mGoogleSignInAccount;
	private GoogleLoginCallback loginCallback;

	public void setLoginCallback(GoogleLoginCallback callback) {
		loginCallback = callback;
	}

	private GoogleConnector() {
	}

	/**
	 * With services unavailable this returns before building the client, so a signIn call that
	 * lands here stops without looping.
	 */
	public void connectGoogle() {
		DebugUtil.LogDebug(TAG, "connectGoogle()");
		if (!isGooglePlayAvailableInternal()) {
			return;
		}

		if (mGoogleSignInClient == null) {
			DebugUtil.LogDebug(TAG, "connectGoogle=> mGoogleSignInClient == null");
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.build();
			// Built only on the first call; later calls reuse this client and branch on the stored
			// account.
			mGoogleSignInClient = GoogleSignIn.getClient(UnityPlayer.currentActivity, gso);
			signIn();
		} else if (mGoogleSignInAccount != null) {
			String gid = mGoogleSignInAccount.getId();
			// An account with an empty id is treated as not signed in and prompts again.
			if (gid == null || gid.length() <= 0) {
				signIn();
			} else if (loginCallback != null){
				DebugUtil.LogDebug(TAG, "connectGoogle=> loginCallback.onLoginFinished=> gid:" + gid);
				loginCallback.onLoginFinished(gid);
			}
		} else {
			signIn();
		}
	}

	private void signIn() {
		// Before connectGoogle has built the client, it builds it and signs in.
		if (mGoogleSignInClient == null) {
			connectGoogle();
			return;
		}
		DebugUtil.LogDebug(TAG, "signIn() with code: " + CommonDefine.GooglePlusSignin3);
		Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		// Sign-in completes only once the activity result for this request code reaches
		// handleSignInResult.
		UnityPlayer.currentActivity.startActivityForResult(signInIntent, CommonDefine.GooglePlusSignin3);
	}

	/**
	 * Every request code other than PERMISSION_REQUEST_GAMES is parsed as a sign-in result, so only
	 * sign-in and games-permission results should be routed here.
	 */
	public void handleSignInResult(int requestCode, int responseCode, Intent intent) {
		String intentInfo = (intent == null)? "null" : intent.toString();
		DebugUtil.LogDebug(TAG, "handleSignInResult=>: requestCode:" + requestCode + " responseCode:" + responseCode + " intent:" + intentInfo);
		// Any responseCode, including a cancelled request, sets gamesOk, and nothing is sent to
		// Unity on this path.
		if (CommonDefine.PERMISSION_REQUEST_GAMES == requestCode) {
			gamesOk = true;
			return;
		}

		Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
		try {
			// On ApiException the assignment does not happen, so the previously stored account is
			// kept.
			mGoogleSignInAccount = task.getResult(ApiException.class);
			String gid = mGoogleSignInAccount.getId();
			// The callback gets only a non-empty id.
			if (gid != null && gid.length() > 0 && loginCallback != null) {
				DebugUtil.LogDebug(TAG, "handleSignInResult=> loginCallback.onLoginFinished=> gid:" + gid);
				loginCallback.onLoginFinished(gid);
			}
		} catch (ApiException e) {
			DebugUtil.LogErr(TAG, "handleSignInResult exception: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the internal check, this accepts the update-required status and shows no dialog.
	 */
	public boolean isGooglePlayAvailable() {
		return  errorcode == ConnectionResult.SUCCESS ||
				errorcode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
	}

	private boolean isGooglePlayAvailableInternal() {
		boolean result = false;
		try {
			// Example: with SERVICE_VERSION_UPDATE_REQUIRED, result stays false and the dialog is
			// posted, so each call through connectGoogle or canInvokeAPI shows it again.
			result = (errorcode == ConnectionResult.SUCCESS);
			if (errorcode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED && UnityPlayer.currentActivity != null) {
				// The dialog is posted to the UI thread so this check can run on any thread.
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(UnityPlayer.currentActivity)
							.setTitle("Upgrade")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage("Need Upgrade Google Play Service from https://play.google.com/store/apps/details?id=com.google.android.gms" )
							.setCancelable(true)
							.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// OK opens the Play Services store page; the negative button
									// only dismisses.
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
									UnityPlayer.currentActivity.startActivity(intent);
								}
							})
							.setNegativeButton(android.R.string.no, null)
							.create()
							.show();
					}
				});
			}
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
		return result;
	}

	public void checkGooglePlusGames() {
		gamesOk = false;
		// The held scope is checked against the stored account, but the request uses the last
		// signed-in account from GoogleSignIn.
		if(!GoogleSignIn.hasPermissions(mGoogleSignInAccount, Games.SCOPE_GAMES_LITE)) {
			// The answer comes back through handleSignInResult.
			GoogleSignIn.requestPermissions(UnityPlayer.currentActivity, CommonDefine.PERMISSION_REQUEST_GAMES, GoogleSignIn.getLastSignedInAccount(UnityPlayer.currentActivity), Games.SCOPE_GAMES_LITE);
		} else {
			// Only this branch messages Unity directly; the request branch sets gamesOk later in
			// handleSignInResult.
			JSONObject reqJSON = new JSONObject();
			try {
				gamesOk = true;
				reqJSON.put(CommonDefine.action, CommonDefine.Action_Permission);
				reqJSON.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);
				GooglePlusBridge.unity3dSendMessage(reqJSON.toString());
			} catch (JSONException ex) {
			}
		}
	}

	public void showGoogleLeaderBoard() {
		// If not ready, this starts sign-in; if ready but gamesOk is false, it does nothing.
		if (!canInvokeAPI()) {
			signIn();
		} else if (gamesOk == true){
			// The leaderboard screen opens only on success; a failed task is ignored.
			Games.getLeaderboardsClient(UnityPlayer.currentActivity, mGoogleSignInAccount).getAllLeaderboardsIntent()
				.addOnSuccessListener(new OnSuccessListener<Intent>() {
					@Override
					public void onSuccess(Intent intent) {
						UnityPlayer.currentActivity.startActivityForResult(intent, CommonDefine.GOOGLE_REQUEST_LEADERBOARDS);
					}
				});
		}
	}

	public void sendGoogleLeaderBoardScore(String lid, int score) {
		// When not ready the score is dropped without prompting sign-in, unlike the show methods.
		if (canInvokeAPI() && gamesOk) {
			Games.getLeaderboardsClient(UnityPlayer.currentActivity, mGoogleSignInAccount).submitScore(lid, score);
		}
	}

	public void showGoogleAchievementUI() {
		if (!canInvokeAPI()) {
			signIn();
		} else if (gamesOk == true){
			Games.getAchievementsClient(UnityPlayer.currentActivity, mGoogleSignInAccount).getAchievementsIntent()
				.addOnSuccessListener(new OnSuccessListener<Intent>() {
					@Override
					public void onSuccess(Intent intent) {
						UnityPlayer.currentActivity.startActivityForResult(intent, CommonDefine.GOOGLE_REQUEST_ACHIEVEMENTS);
					}
				});
		}
	}

	public void unlockGoogleAchievement(String pid) {
		// Like score submission, this is skipped with no sign-in prompt when not ready.
		if (canInvokeAPI() && gamesOk) {
			Games.getAchievementsClient(UnityPlayer.currentActivity, mGoogleSignInAccount).unlock(pid);
		}
	}

	public String getDisplayName() {
		// Returns null until an account is stored and services report SUCCESS.
		if (!canInvokeAPI()) {
			return null;
		}
		return mGoogleSignInAccount.getDisplayName();
	}

	/**
	 * Signing out does not clear mGoogleSignInAccount, so canInvokeAPI can still return true
	 * afterwards.
	 */
	public void disconnectGoogle() {
		if (mGoogleSignInClient != null) {
			signOut();
		}
	}

	public void cleanDefaultAccount() {
		// Revocation runs asynchronously, but the account is cleared at once, so the next
		// connectGoogle takes its final branch and calls signIn.
		if (canInvokeAPI()) {
			revokeAccess();
			mGoogleSignInAccount = null;
		}
	}

	private void revokeAccess() {
		mGoogleSignInClient.revokeAccess()
			.addOnCompleteListener(new OnCompleteListener<Void>() {
				@Override
				public void onComplete(Task<Void> task) {
				}
			});
	}

	private void signOut() {
		mGoogleSignInClient.signOut()
			.addOnCompleteListener(new OnCompleteListener<Void>() {
				@Override
				public void onComplete(Task<Void> task) {
				}
			}); 
	}

	private boolean canInvokeAPI() {
		// Also shows the upgrade dialog as a side effect when errorcode asks for an update.
		return isGooglePlayAvailableInternal() && (mGoogleSignInAccount != null) && (mGoogleSignInClient != null);
	}

	public static interface GoogleLoginCallback {
		public void onLoginFinished(String gid);
	}
}
