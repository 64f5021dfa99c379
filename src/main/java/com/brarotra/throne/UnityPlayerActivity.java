/*
 * Hosts the Unity player as the activity's whole content view and passes lifecycle, focus,
 * configuration, key and touch events to it. onCreate publishes the activity in the static
 * gameActivity field and records Play services availability. It then loads game settings and, on
 * first install, requests notification or storage permission depending on the SDK level. Activity
 * results are routed to the Google and image bridges by request code. onDestroy shuts the bridges
 * down before the player. New intents are forwarded to Firebase's MessageForwardingService.
 */
package com.brarotra.throne;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.brarotra.CommonDefine;
import com.brarotra.GoogleBridge;
import com.brarotra.GooglePlusBridge;
import com.brarotra.device.DataUtils;
import com.brarotra.device.DebugUtil;
import com.brarotra.device.DeviceUtils;
import com.brarotra.googleplatform.GoogleConnector;
import com.brarotra.image.ImageBridge;
import com.brarotra.platform.Utility;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UnityPlayerActivity extends Activity 
{
	/**
	 * Set in onCreate; every forwarding method below relies on it being present.
	 */
	protected UnityPlayer mUnityPlayer;
	
	/**
	 * Static so that code outside the activity, such as Utility, can reach it. It is assigned in
	 * onCreate from UnityPlayer.currentActivity once the player has been constructed.
	 */
	public static Activity gameActivity;
	private static final String TAG = "JavaDebug: UnityPlayerActivity";
	private int getStringResource(String name) {
		// Returns 0 when no string resource has that name.
		return getResources().getIdentifier(name, "string", getPackageName());
	}
	
	@Override protected void onCreate (Bundle savedInstanceState)
	{
		// A window feature must be requested before any content is set, so this runs ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		// Uses an opaque 32-bit surface with no alpha channel.
		getWindow().setFormat(PixelFormat.RGBX_8888);
		
		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
		
		gameActivity = UnityPlayer.currentActivity;
		
		// Stores the Play services availability code, which is ConnectionResult.SUCCESS when
		// usable, for GoogleConnector to read later.
		GoogleConnector.errorcode= GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
		
		DataUtils.initGameSettings();
		// Only logs the permission states here; its return value is ignored.
		Utility.ShowPermission();
		
		// Permissions are collected into one request. Notifications are asked for only on API 33
		// and above, and storage only below API 30. On API 33 only notifications can be requested,
		// on API 28 only storage, and on API 31 nothing is requested.
		if (DataUtils.isFirstInstall()) {//冷启动申请权限
			List<String> permissionList = new ArrayList<>();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
					permissionList.add(Manifest.permission.POST_NOTIFICATIONS );
				}
			}
			if (Build.VERSION.SDK_INT < 30) {
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE );
				}
			}
			String[] permissions = permissionList.toArray(new String[0]);
			// An empty list skips the system request entirely.
			if (permissions.length > 0)
				requestPermissions(permissions, CommonDefine.PERMISSION_REQUEST);
		}
		Log.d(TAG, "onCreate: saveVersion:"+DeviceUtils.GetVersionCode());
		// The current version code is saved on every launch, after the first-install check has
		// run.
		DataUtils.saveIntValue(DataUtils.KEY_CURRENT_VERSION, DeviceUtils.GetVersionCode());

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.d(TAG, "onRequestPermissionsResult reqCode: " + requestCode + " permissions:" + Arrays.toString(permissions) + " grantResults:" + Arrays.toString(grantResults));
		if (requestCode == CommonDefine.PERMISSION_REQUEST) {
			Log.d(TAG, "onRequestPermissionsResult: permissions:" +
					(permissions!=null && permissions.length>0?permissions[0]:"null") +
					" result:" + (grantResults!=null && grantResults.length>0?grantResults[0]:""));
			// A cancelled request gives an empty results array, so the loop does nothing.
			// Otherwise a toast appears for each WRITE_EXTERNAL_STORAGE entry, whatever its grant
			// value.
			int length = grantResults.length;
			for(int i=0; i < length; i++){
				if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
					Toast.makeText(this, getStringResource("no_perm"), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DebugUtil.LogDebug(TAG, "onActivityResult=>: requestCode:" + requestCode
				+ " resultCode: " + resultCode
				+ " data:"+ (data == null ? "null":data.toString()));
		// Sign-in, games-permission, leaderboard and achievement codes all go to GooglePlusBridge,
		// and the image chooser code goes to ImageBridge. Any other code reaches only super.
		if (requestCode == CommonDefine.GooglePlusSignin || requestCode == CommonDefine.GooglePlusSignin2
				|| requestCode == CommonDefine.GooglePlusSignin3 || requestCode == CommonDefine.PERMISSION_REQUEST_GAMES) {
			GooglePlusBridge.handleActivityResult(requestCode, resultCode, data);
		} else if (requestCode == ImageBridge.ImageChoose_request) {
			ImageBridge.handleActivityResult(resultCode, data);
		} else if (requestCode == CommonDefine.GOOGLE_REQUEST_LEADERBOARDS ||
				requestCode == CommonDefine.GOOGLE_REQUEST_ACHIEVEMENTS) {
			GooglePlusBridge.handleActivityResult(requestCode, resultCode, data);
		}

		// Called for every request code, after the bridges have handled theirs.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override protected void onDestroy ()
	{
		// The bridges quit before the player is torn down.
		GoogleBridge.quit();
		GooglePlusBridge.quit();
		mUnityPlayer.quit();
		super.onDestroy();
	}

	// onPause()/onResume() - forward lifecycle events to the Unity player
	@Override protected void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();
	}

	@Override protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
	}

	// onConfigurationChanged(Configuration) - forward configuration changes to the Unity player
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	// onWindowFocusChanged() - forward focus changes to the Unity player
	@Override public void onWindowFocusChanged(boolean hasFocus)	
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only ACTION_MULTIPLE events are injected here. Other events take normal dispatch, which
		// ends in onKeyDown or onKeyUp below, and those also inject into Unity.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}

	// Override this method to forward events
	@Override public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override public boolean onTouchEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override public boolean onGenericMotionEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Forward the intent to the Firebase message forwarding service
		Intent messageIntent = new Intent(this, MessageForwardingService.class);
		// The Firebase receive action is set so the service treats the intent as an incoming
		// message. The intent's extras and data are copied onto it.
		messageIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
		messageIntent.putExtras(intent);
		messageIntent.setData(intent.getData());
		startService(messageIntent);
	}
}
