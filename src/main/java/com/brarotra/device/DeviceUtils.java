/*
 * Static helpers that report app, device and CPU details to a Unity game. Package name, version
 * and app label are read from the PackageManager through the game activity and cached in static
 * fields, and each getter loads them when its field still looks unset. The device ID is a UUID
 * kept in a hidden file on external storage. It is read back if present, or generated and written,
 * but only once write-storage permission is granted; without it the call starts a permission
 * request and returns null. CPU details come from sysfs and /proc files, with fixed fallbacks when
 * reading fails.
 */
package com.brarotra.device;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brarotra.CommonDefine;
import com.brarotra.throne.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.UUID;

public class DeviceUtils {
	
	private static final String TAG = "DeviceUtils";
	
	/**
	 * File name of the stored device ID, appended to the folder from GetFolder().
	 */
	private static final String DeviceName = "dvid";
	
	private static String packageName;
	private static String versionName;
	private static String appName;
	private static int versionCode;
	
	/**
	 * Fills all four cached fields in one pass and needs UnityPlayerActivity.gameActivity to be
	 * set. If the package lookup fails, packageName is still set but the version fields and label
	 * keep their defaults (null and 0), so the getters that test them call this again on every
	 * use.
	 */
	private static void InitAppInfo()
	{
		packageName = UnityPlayerActivity.gameActivity.getPackageName();
		PackageManager packageManager = UnityPlayerActivity.gameActivity.getPackageManager();
		try
		{
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			versionName = packageInfo.versionName;
			versionCode = packageInfo.versionCode;
			appName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
		}
		catch(NameNotFoundException e)			
		{
			DebugUtil.LogException(TAG, e);
		}
		DebugUtil.LogDebug(TAG, String.format("VersionName: %s, versionCode: %d, AppName: %s, packageName: %s", versionName, versionCode, appName, packageName));
	}
	
	/**
	 * Country code of the default locale, which is an empty string when the locale has no country.
	 */
	public static String GetCountry() {
        return Locale.getDefault().getCountry();
    }
	
	public static String GetPackageName()
	{
		if (packageName == null)
			InitAppInfo();
	
		return packageName;
	}
	
	public static String GetVersionName()
	{
		// versionCode, not versionName, marks the cache as unloaded, so both version getters
		// reload together.
		if (versionCode == 0)
			InitAppInfo();
		
		return versionName;
	}
	
	public static int GetVersionCode()
	{
		if (versionCode == 0)
			InitAppInfo();
	
		return versionCode;
	}
	
	public static String GetAppName()
    {
        if (appName == null)
            InitAppInfo();

        return appName;        
    }

	/**
	 * Returns null when there is no current activity or when write permission is missing. In the
	 * second case the permission request is only posted to the UI thread and not awaited, so a
	 * later call after the grant is what yields the ID. Otherwise it reads the ID file, or creates
	 * the folder, file and a fresh UUID.
	 */
	public static String GetDeviceID() {
        Activity activity = UnityPlayer.currentActivity;
        String deviceId = null;
        if (activity == null)
            return null;

        // These four results only feed the debug log below; the branch re-checks write permission
        // itself.
        int perWrite = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int perRead = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int perMediaImg = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES);
        int perNotification = ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS);
        DebugUtil.LogDebug(TAG, "GetDeviceID() SDK_INT" + Build.VERSION.SDK_INT + " write:" + perWrite + " read:" + perRead + " media:" + perMediaImg + " PN:" + perNotification);

        //未授予写存储权限时先申请权限
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            Log.d(TAG, "GetDeviceID: WRITE_EXTERNAL_STORAGE not GRANTED");
            // Dialogs and permission requests must run on the UI thread; this call returns before
            // they do.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {

                    final String pakName = activity.getPackageName();
                    // True when the user has denied the permission before without blocking further
                    // prompts, so an explanation is shown first and the request is made only after
                    // OK.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Log.d(TAG, "GetDeviceID: shouldShowRequestPermissionRationale");
                        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
                        final AlertDialog alertDialog = builder.create();
                        // The message string is looked up by resource name in the app package at
                        // runtime.
                        builder.setMessage(activity.getResources().getIdentifier("need_save_perm", "string", pakName));
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                alertDialog.dismiss();
                            }
                        });
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                alertDialog.dismiss();
                                // The activity's permission callback sees this request code.
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CommonDefine.PERMISSION_REQUEST);
                            }
                        });
                        builder.show();
                    } else {
                        Log.d(TAG, "GetDeviceID: requestPermissions");
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CommonDefine.PERMISSION_REQUEST);
                    }
                }
            });
        }

        else {

            // Because GetFolder() ends with a slash, plain concatenation gives the full file path.
            String path = GetFolder() + DeviceName;
            DebugUtil.LogDebug(TAG, "GetDeviceID() filePath:" + path);
            File deviceName = new File(path);
            // A missing file only ensures the folder exists here; deviceId stays null, so the
            // block below creates the file with a new UUID.
            if (!deviceName.exists()) {
                String folder = GetFolder();
                File folderCheck = new File(folder);
                if (!folderCheck.exists()) {
                    folderCheck.mkdirs();
                    DebugUtil.LogDebug(TAG, "GetDeviceID() filePath:" + path + " MKDIR");
                }

            } else {
                try {

                    // Read errors are caught below and leave deviceId null, which leads to a new
                    // UUID.
                    InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(deviceName));
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;

                    while ((line = bufferedReader.readLine()) != null) {
                        // Lines are joined without separators. An empty file gives "", which a
                        // new UUID replaces below.
                        stringBuilder.append(line);
                    }

                    deviceId = stringBuilder.toString();
                    DebugUtil.LogDebug(TAG, "GetDeviceID() Read DeviceId:" + deviceId);
                    bufferedReader.close();
                    inputStreamReader.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Covers a missing file, an empty file and a failed read. If the write also fails,
            // deviceId stays null and null is returned.
            if (deviceId == null || deviceId.length() == 0) {
                String randomUUID = UUID.randomUUID().toString();
                try {
                    if (!deviceName.exists()) {
                        deviceName.createNewFile();
                        DebugUtil.LogDebug(TAG, "GetDeviceID() createNewFile randomUUID DeviceId:" + randomUUID);
                    }

                    // FileWriter truncates the file, so an existing file ends up holding only the
                    // new UUID.
                    BufferedWriter bufferedWriter = new BufferedWriter((new FileWriter(deviceName)));
                    bufferedWriter.write(randomUUID);
                    bufferedWriter.close();
                    deviceId = randomUUID;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        DebugUtil.LogDebug(TAG, "GetDeviceID() OUTPUT deviceID:" + deviceId);
        return deviceId;
    }

	private static String GetFolder() {
        // The trailing slash lets callers append a file name directly, for example "<storage
        // root>/.brarotra/dvid".
        return Environment.getExternalStorageDirectory().getPath() + "/.brarotra/";
    }

    /**
     * Reads the maximum frequency of cpu0 from the Linux cpufreq sysfs entry, a value in kHz. A
     * missing or unreadable file leaves the default of 1600000.
     */
    public static int GetMaxCpuFreq() {
        int result = 1600000;
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
            br = new BufferedReader(fr);
            String text = br.readLine();
            // trim drops the trailing newline, so a line "1804800\n" gives 1804800.
            result = Integer.parseInt(text.trim());
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        finally {
            try {
                if (null != fr) {
                    fr.close();
                }
                if (null != br) {
                    br.close();
                }
            } catch (IOException ire) {
            }
        }
        return result;
    }

    /**
     * Joins the first /proc/cpuinfo line that mentions "hardware" with Build.HARDWARE using "&".
     * With no such line the result is "&" followed by Build.HARDWARE; any exception gives an empty
     * string.
     */
    public static String GetCPU() {
        String cpuInfo = "";
        try {
            String[] cpuArray = {"", ""};
            String readLine;
            FileReader fileReader = new FileReader("/proc/cpuinfo");
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            while (true) {
                if ((readLine = bufferedReader.readLine()) == null) {
                    break;
                }
                // The test is a case-insensitive substring match, and the whole line, label
                // included, is kept.
                if (readLine.toLowerCase().indexOf("hardware") != -1) {
                    cpuArray[0] = readLine;
                    break;
                }
            }
            // Set after the scan so it is filled whether or not a hardware line was found.
            cpuArray[1] = Build.HARDWARE;
            bufferedReader.close();
            cpuInfo = cpuArray[0] + "&" + cpuArray[1];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cpuInfo;
    }
}
