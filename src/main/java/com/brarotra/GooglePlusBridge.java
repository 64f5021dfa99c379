/*
 * Connects Unity script calls to GoogleConnector and reports outcomes back to Unity as JSON
 * strings. initSDK has to run first. It stores the Unity object and method names that
 * unity3dSendMessage passes to UnitySendMessage for every message, then sends an init message. The
 * game-facing methods post their GoogleConnector call to the UI thread of
 * UnityPlayer.currentActivity and return without waiting. handleActivityResult takes an activity
 * result, routes it by request code to the connector, and sends permission or logout messages.
 * Login results reach Unity through googleLoginCallback and notifyGoogleLoginResult.
 */
package com.brarotra;

import android.app.Activity;
import android.content.Intent;

import com.brarotra.device.DebugUtil;
import com.brarotra.googleplatform.GoogleConnector;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlusBridge {

    /**
     * Target object name and method for UnitySendMessage, read by unity3dSendMessage on every
     * message; both stay null until initSDK assigns them.
     */
    private static String U3DNotifyClass;
    private static String U3DNotifyMethod;
    private static final String TAG = "JavaDebug: GooglePlusBridge";
    /**
     * Stores the notify target before building the reply, so the init message already goes to the
     * new target. If building the JSON throws, the exception is swallowed and no init message is
     * sent, but the target names stay set.
     */
    public static void initSDK(String U3DNotifyClass,String U3DNotifyMethod){
        DebugUtil.LogDebug(TAG,"initSDK=>"
                +" u3DNotifyClassName: "+U3DNotifyClass
                +" u3DNotifyMethodName: "+U3DNotifyMethod);
        GooglePlusBridge.U3DNotifyClass = U3DNotifyClass;
        GooglePlusBridge.U3DNotifyMethod = U3DNotifyMethod;

        try {
            JSONObject jo = new JSONObject();
            jo.put(CommonDefine.action, CommonDefine.Action_init);
            jo.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);
            // Unlike the wrappers below, this availability check runs on the calling thread rather
            // than being posted to the UI thread.
            jo.put(CommonDefine.supportGP,GoogleConnector.instance.isGooglePlayAvailable());
            unity3dSendMessage(jo.toString());
            DebugUtil.LogDebug(TAG,"initSDK=> jo:"+jo.toString());
        } catch(JSONException ignored){}
    }

    /**
     * Only a few request codes combined with RESULT_OK or 10001 lead to any action; every other
     * combination is only logged.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        String extraData = "";
        if(data!=null){
            extraData = data.toString();
        }
        DebugUtil.LogDebug(TAG, "handleActivityResult=>: requestCode:" + requestCode +" resultCode:" + resultCode + " data:" +extraData);
        if(data!=null) {
            // The parsed result is used only for the log line; GoogleConnector.handleSignInResult
            // receives the raw intent and does its own handling.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // Null when the intent is not a sign-in answer, as from the leaderboard screen.
            if (result != null) {
                DebugUtil.LogDebug(TAG, "handleSignInResult=>:" + result.getStatus().toString() +" msg:"+result.getStatus().getStatusMessage());
            }
        }
        // A JSONException while building a message is swallowed, so Unity gets nothing, but
        // connector calls already made in that branch still stand.
        try {
            switch (requestCode) {
                //google login
                case CommonDefine.GooglePlusSignin3:
                case CommonDefine.GooglePlusSignin2:
                    if (resultCode == Activity.RESULT_OK) {
                        GoogleConnector.instance.handleSignInResult(requestCode, resultCode, data);
                    }
                    break;
                //sign in, then notify Unity with act 103
                case CommonDefine.PERMISSION_REQUEST_GAMES:
                    if (resultCode == Activity.RESULT_OK) {
                        // The result is handed to the connector first, and only then is Unity told
                        // the permission action succeeded.
                        GoogleConnector.instance.handleSignInResult(requestCode, resultCode, data);
                        JSONObject jo = new JSONObject();
                        jo.put(CommonDefine.action, CommonDefine.Action_Permission);
                        jo.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);
                        unity3dSendMessage(jo.toString());
                    }
                    break;
                //auto login
                case CommonDefine.GooglePlusSignin:
                    if (resultCode == Activity.RESULT_OK) {
                        // For this code the result intent is not parsed; a fresh connectGoogle
                        // attempt is started instead.
                        GoogleConnector.instance.connectGoogle();
                    }
                    break;
                //google logout
                case CommonDefine.GOOGLE_REQUEST_LEADERBOARDS:
                case CommonDefine.GOOGLE_REQUEST_ACHIEVEMENTS:
                    // 10001: reconnect required
                    if (resultCode == 10001) {
                        // Disconnects before sending the logout action, so Unity is told only
                        // after the connector has dropped the session.
                        GoogleConnector.instance.disconnectGoogle();
                        JSONObject jo = new JSONObject();
                        jo.put(CommonDefine.action, CommonDefine.Action_logout);
                        jo.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);
                        unity3dSendMessage(jo.toString());
                    }
                    break;
            }
        } catch (JSONException e) {

        }
    }
    //check GooglePlus games exists or not
    public static void checkGooglePlusGames(){
        DebugUtil.LogDebug(TAG, "checkGooglePlusGames()");
        // The same pattern repeats in each wrapper: the work is posted to the current activity's
        // UI thread, so any failure inside the connector happens there and not in the Unity
        // caller.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleConnector.instance.checkGooglePlusGames();
            }
        });
    }
    //退出
    public static void quit() {
        DebugUtil.LogDebug(TAG, "quit()");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // quit and logout make the same disconnect call, and neither sends a message to
                // Unity; only the 10001 branch of handleActivityResult reports a logout.
                GoogleConnector.instance.disconnectGoogle();
            }
        });
    }
    //登录
    public static void login() {
        DebugUtil.LogDebug(TAG, "login()");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The callback is set before connecting, so a login that completes during
                // connectGoogle already has somewhere to report.
                GoogleConnector.instance.setLoginCallback(googleLoginCallback);
                GoogleConnector.instance.connectGoogle();
            }
        });
    }
    //登出
    public static void logout() {
        DebugUtil.LogDebug(TAG, "logout()");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleConnector.instance.disconnectGoogle();
            }
        });
    }
    //清除默认账号
    public static void cleanDefaultAccount() {
        DebugUtil.LogDebug(TAG, "cleanDefaultAccount()");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleConnector.instance.cleanDefaultAccount();
            }
        });
    }


    //获取Google Leader Board
    public static void showGoogleLeaderBoard() {
        DebugUtil.LogDebug(TAG, "showGoogleLeaderBoard()");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleConnector.instance.showGoogleLeaderBoard();
            }
        });
    }

    //获取Google成就
    public static void showGoogleAchievement() {
        DebugUtil.LogDebug(TAG, "showGoogleAchievement()");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleConnector.instance.showGoogleAchievementUI();
            }
        });
    }
    //解锁Google成就
    public static void unlockGoogleAchievement(final String achieveId) {
        DebugUtil.LogDebug(TAG, "unlockGoogleAchievement=> achieveId:"+achieveId);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // achieveId is final so the Runnable can capture it, and it is passed on
                // unchecked.
                GoogleConnector.instance.unlockGoogleAchievement(achieveId);
            }
        });
    }
    //上传Google积分
    public static void sendGoogleLeaderBoardScore(final String leaderBoardId, final int val) {
        DebugUtil.LogDebug(TAG, "sendGoogleLeaderBoardScore=> leaderBoardId:"+leaderBoardId+ " val:"+val);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleConnector.instance.sendGoogleLeaderBoardScore(leaderBoardId,val);
            }
        });
    }

    /**
     * Only ever reports success: onLoginFinished passes true with the uid, so the failure branch
     * of notifyGoogleLoginResult is never reached through this callback.
     */
    static private GoogleConnector.GoogleLoginCallback googleLoginCallback = new GoogleConnector.GoogleLoginCallback() {
        @Override
        public void onLoginFinished(String uid) {
            notifyGoogleLoginResult(true, uid);
        }
    };

    public static void notifyGoogleLoginResult(boolean succeed, String uid) {
        DebugUtil.LogDebug(TAG, "notifyGoogleLoginResult=> success:"+succeed+" googleId:"+uid);
        JSONObject jo = new JSONObject();
        try {
            jo.put(CommonDefine.action, CommonDefine.Action_login);
            // Sets error to ERROR_SUCCESS or ERROR_UNKNOWN. The uid goes into extData only on
            // success, and a null uid leaves the key out as well, because JSONObject.put with a
            // null value removes the mapping.
            jo.put(CommonDefine.error, (succeed ? CommonDefine.ERROR_SUCCESS : CommonDefine.ERROR_UNKNOWN));
            if(succeed){
                jo.put(CommonDefine.extData,uid);
            }
            unity3dSendMessage(jo.toString());
        } catch (JSONException e) {
        }
    }

    public static void unity3dSendMessage(String jsonString) {
        String debugData = "null";
        // A null payload is logged as the text "null", but the original null is still what gets
        // passed to UnitySendMessage.
        if(jsonString!=null){
            debugData = jsonString;
        }
        DebugUtil.LogDebug(TAG, "unity3dSendMessage=> U3DNotifyClass:"+U3DNotifyClass+" U3DNotifyMethod:" + U3DNotifyMethod +" json:"+debugData);
        UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, jsonString);

    }

}
