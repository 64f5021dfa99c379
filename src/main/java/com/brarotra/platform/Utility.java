/*
 * Static helpers that the Unity side calls to share text, copy text to the clipboard, open the
 * app's notification settings and report permission states. Text arrives as byte arrays and
 * convertBytesToString decodes them as UTF-16 big-endian. Share and clipboard work is posted to
 * the UI thread of UnityPlayer.currentActivity, so that activity must exist before either is
 * called. The settings and permission helpers use UnityPlayerActivity.gameActivity instead, which
 * that activity assigns in onCreate.
 */
package com.brarotra.platform;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.brarotra.device.DeviceUtils;
import com.brarotra.throne.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.Charset;

public class Utility {
	
	private static final String TAG = "Utility";

	/* promotion sharing */
	public static void shareContent(final byte[] subject, final byte[] content) {
		
		// Null or empty content returns before anything is posted. A null subject is still allowed
		// and is put as a null extra.
		if (content == null || content.length <= 0)
			return;
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			
		    @Override
		    public void run() {
		        // The activity is read again inside run, and nothing happens if it is null by the
		        // time the UI thread gets to it.
		        final Activity activity = UnityPlayer.currentActivity;
		        if (null != activity) {
		            try {				
		                Intent i = new Intent(Intent.ACTION_SEND);

		                i.setType("text/plain");
		                i.putExtra(Intent.EXTRA_SUBJECT , convertBytesToString(subject));
		                i.putExtra(Intent.EXTRA_TEXT , convertBytesToString(content));
		                // The chooser title comes from the app_name string resource, looked up by
		                // name. Any exception here or in startActivity, such as a missing
		                // resource, is caught and ignored, so the share does nothing.
		                int resId = activity.getResources().getIdentifier("app_name", "string", activity.getPackageName());
		                String appName = activity.getString(resId);
		                activity.startActivity(Intent.createChooser(i, appName));
		            } 
		            catch (Exception e){}
		        }
		    }
		});
	}
	
	public static void setClipboardContent(final byte[] content) {
		
		if (content == null || content.length <= 0)
			return;
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			
		    @Override
		    public void run() {
		    	String text = convertBytesToString(content);
		    	ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		    	// The clip has a null label and carries only the decoded text.
		    	ClipData clip = ClipData.newPlainText(null, text);
		    	clipboard.setPrimaryClip(clip);
		    }
		});
	}
	
	private static String convertBytesToString(byte[] bytes) {
		String string = null;
		if (bytes != null && bytes.length > 0) {
			
			// UTF-16BE uses two bytes per character, so "Hi" must arrive as the four bytes 00 48
			// 00 69. The platform default charset is used only when UTF-16BE is unsupported, and
			// null or empty input returns null.
			if (Charset.isSupported("UTF-16BE"))
			{
				string = new String(bytes, Charset.forName("UTF-16BE"));
				
			}
			else 
			{
				string = new String(bytes);
			}
		}
		
		return string;
	}
	
	/**
	 * Retrieves the application's info using the apks manifest file meta data.
	 * @param packageManager
	 * @param package_name
	 * @return ApplicationInfo which contains meta data info that is used.
	 */
	public static ApplicationInfo getApplicationInfo(PackageManager packageManager, String package_name){
		ApplicationInfo app = null;
		try {
			// GET_META_DATA makes the returned info carry the manifest meta-data bundle. An
			// unknown package prints the stack trace and returns null.
			app = packageManager.getApplicationInfo(package_name, PackageManager.GET_META_DATA );
		} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return app;
	}
 
	private static void OpenPushNotificationSetting(){
		Log.d(TAG, "OpenPushNotificationSetting");
		
		// Nothing is opened unless both the package manager and the package name are available.
		PackageManager pm = UnityPlayerActivity.gameActivity.getPackageManager();
		String package_name = DeviceUtils.GetPackageName();
		if (pm != null && package_name != null){
			ApplicationInfo info = getApplicationInfo(pm, package_name);
			
			try{
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The package is passed under both the "app_package" extra and the APP_PACKAGE
				// extra, along with the uid. If starting this screen throws, the catch opens the
				// general app details page for the same package.
				intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
			    intent.putExtra("app_package", info.packageName);
			    intent.putExtra("android.provider.extra.APP_PACKAGE", info.packageName);
			    intent.putExtra("app_uid", info.uid);
			    UnityPlayer.currentActivity.startActivity(intent);
			}catch(Throwable e){
				e.printStackTrace();
				
				// Fall back to the app details settings page
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			    intent.setData(Uri.fromParts("package", info.packageName, null));
			    UnityPlayer.currentActivity.startActivity(intent);
			}
		}
	}
	
	private static boolean IsPushNotificationGranted(){
	    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(UnityPlayerActivity.gameActivity);
	    // This reflects whether the user allows notifications for the app, using gameActivity as
	    // the context.
	    return notificationManager.areNotificationsEnabled();
    }
	
	// 显示权限配置。通常用于调试
	public static String ShowPermission() {
		Activity activity = UnityPlayerActivity.gameActivity;
		int writePerm = ContextCompat.checkSelfPermission(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int readPerm = ContextCompat.checkSelfPermission(activity,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		int readImg = ContextCompat.checkSelfPermission(activity,
				Manifest.permission.READ_MEDIA_IMAGES);
		int notificationPerm = ContextCompat.checkSelfPermission(activity,
				Manifest.permission.POST_NOTIFICATIONS);
		// Each value is a PackageManager check result, 0 for granted and -1 for denied, giving a
		// string such as " SDK_INT33 write:-1 read:-1 media:0 PN:0".
		String log = " SDK_INT" + Build.VERSION.SDK_INT + " write:" + writePerm + " read:" + readPerm
				+ " media:" + readImg + " PN:" + notificationPerm;
		Log.d(TAG, "ShowPermission:" + log);
		return log;
	}

}
