/*
 * Gathers device, memory, locale, app and storage-path facts into one static instance and serves
 * them through static getters. init() builds the instance from UnityPlayerActivity.gameActivity.
 * The constructor fetches two system services and then runs initSelf, which fills most fields at
 * once and starts a background lookup of the advertising id. Screen size and the stage scales keep
 * their defaults until reInitScreenInfo is called. Most getters dereference mDeviceInfo without a
 * null check, so init must run before them and again after purge.
 */
package com.brarotra.device;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.brarotra.throne.UnityPlayerActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo {

    private static final String TAG = "DeviceInfo";
    private static final boolean DEBUG_PHONE_INFO = false;
    private static final boolean DEBUG_MEM_INFO = false;
    private static final boolean DEBUG_SYS_INFO = false;
    private static final boolean DEBUG_APP_INFO = false;
    private static final boolean DEBUG_PATH = false;
    private static final boolean USE_BUNDLE_ID_PATH = false;

    /**
     * Appended as-is to the external storage root in initPaths. It must be set before init and
     * needs its own leading separator, e.g. root + "/game".
     */
    public static String APP_SUB_PATH = "";
    public static String DOC_SUB_PATH = "";
    public static final String SHAREDPREFERENCES_NAME = "gl_sp";
    /**
     * Landscape default of 960x640, used until initScreenInfo picks a portrait stage.
     */
    private float STAGE_WIDTH = 960;
    private float STAGE_HEIGHT = 640;

    /**
     * Single shared instance. init() replaces it and purge() clears it.
     */
    private static DeviceInfo mDeviceInfo;
    private ActivityManager activityManager = null;
    private ConnectivityManager connectManager = null;

    private int screenWidth;
    private int screenHeight;

    private String osVersion = "";
    private String deviceVersion = "";
    private String cpuInfo = "";
    /**
     * Null means the property has not been queried yet. "" means it was queried and produced no
     * output.
     */
    private String roHardwareAlter = null;
    private long cpuMaxFreq = 0;
    private String macAddress = "";
    private String androidId = "";
    private String udid = "";
    /**
     * Written by the background advertising-id task and read by getAdid on other threads. volatile
     * makes the write visible; it stays "" until the task finishes.
     */
    private volatile String adid = "";
    private String deviceId = "";
    private long totalMem = 0;
    private int heapSize = 0;
    private long availMem = 0;
    private long threshold = 0;

    private float heightScale = 1;
    private float widthScale = 1;

    private String country = null;
    private String timeZone = null;

    private String GPUString = null;

    // app
    private String packageName = "";
    private String versionName = "";
    private int versionCode = 0;
    private String appName = "";

    // app path
    private String docPath = null;
    private String appPath = null;
    private String homePath = null;
    private String tempPath = null;

    /**
     * The services are stored before initSelf because initMemInfo reads activityManager. The other
     * init steps use UnityPlayerActivity.gameActivity rather than this parameter.
     */
    public DeviceInfo(Activity activity) {
        activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        connectManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        initSelf();
    }

    public static void init() {
        mDeviceInfo = new DeviceInfo(UnityPlayerActivity.gameActivity);
    }

    /**
     * initPaths reads APP_SUB_PATH and DOC_SUB_PATH at this point, so later changes to them do not
     * move the stored paths. initGoogleAID returns before the id is known.
     */
    private void initSelf() {
        initPhoneInfo();
        initMemInfo();
        initSysInfo();
        initAppInfo();
        initPaths();
        initGoogleAID();
    }

    private void initPhoneInfo() {
        osVersion = android.os.Build.VERSION.RELEASE;

        // May be null, and String.format then renders it as "null".
        GPUString = GLES20.glGetString(GLES20.GL_RENDERER);

        // Produces "Android_<brand>_<model>_<product>_<renderer>", with the four parts taken
        // directly from Build and the GL renderer string.
        deviceVersion = String.format("Android_%s_%s_%s_%s", android.os.Build.BRAND, android.os.Build.MODEL, android.os.Build.PRODUCT, GPUString);

        cpuMaxFreq = getCpuMaxFrequence();

        macAddress = readMacAddress();

        cpuInfo = readCpuInfo();
    }

    /**
     * Runs cat on the sysfs cpu0 maximum-frequency file, which reports kHz. It collects the output
     * in 24-byte reads and parses it as a long, returning 0 on any failure.
     */
    private long getCpuMaxFrequence() {
        String path = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
        String result = "";
        Process process = null;
        try {
            ProcessBuilder cmd = new ProcessBuilder(new String[]{"/system/bin/cat", path});
            process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[24];
            while (in.read(re) != -1) {
                // Each read decodes the whole 24-byte buffer, so unused bytes become NUL
                // characters that the trim below strips. For example, "1800000\n" followed by 16
                // NULs trims to "1800000", which gives 1800000.
                result += new String(re);
            }
            in.close();
        } catch (IOException e) {
            DebugUtil.LogException(TAG, e);
            result = "";
        } finally {
            // Ends the process and closes its streams.
            if (process != null) {
                process.destroy();
            }
        }

        // Reached with "" when the process failed to start or printed nothing.
        if (result.equals(""))
            return 0;

        try {
            return Long.valueOf(result.trim());
        } catch (Exception ex) {
            DebugUtil.LogException(TAG, ex);
            return 0;
        }
    }

    /**
     * Returns "" when there is no connection info or no MAC. Otherwise it returns whatever string
     * WifiInfo reports.
     */
    private String readMacAddress() {
        WifiManager wifiManager = (WifiManager) UnityPlayerActivity.gameActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getMacAddress() == null)
            return "";

        DebugUtil.LogDebug("FBDebug", "phy readMacAddress " + info.getMacAddress());
        return info.getMacAddress();
    }

    /**
     * A one-time snapshot taken at construction. availMem is not refreshed later. getMemoryClass
     * gives the per-app heap limit in megabytes.
     */
    private void initMemInfo() {
        heapSize = activityManager.getMemoryClass();
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        availMem = mi.availMem;
        threshold = mi.threshold;
        totalMem = mi.totalMem;
    }

    /**
     * Does nothing before init. It is the only path that sets the screen size and scales.
     */
    public static void reInitScreenInfo(int width, int height) {
        if (mDeviceInfo != null) {
            mDeviceInfo.initScreenInfo(width, height);
        }
    }

    /**
     * Normalises to portrait and picks one of three portrait stages by height/width ratio. It then
     * derives per-axis scale factors from screen pixels to stage units.
     */
    private void initScreenInfo(int width, int height) {

        screenWidth = width;
        screenHeight = height;

        // Swapping makes width the short side, so a landscape size such as 2340x1080 is treated as
        // 1080x2340.
        if (screenWidth > screenHeight) {
            int temp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = temp;
        }

        // judge stage width and stage height according to screen height/width

        final float iphone5Threshold = 1.6388888f;   // above this ratio the tall stage is used
        final float ipadThreshold = 1.4166667f;      // below this ratio the tablet stage is used

        // Example: 1080x2340 gives a ratio of 2.1667, which selects 640x1136. 1536x2048 gives
        // 1.333, which selects 768x1024. 640x960 gives 1.5, which selects 640x960. With both sides
        // 0 the ratio is NaN, both tests fail, and the scales come out 0.
        final float heightWidthRatio = (float) screenHeight / (float) screenWidth;

        if (heightWidthRatio > iphone5Threshold) {
            STAGE_WIDTH = 640;
            STAGE_HEIGHT = 1136;
        } else if (heightWidthRatio < ipadThreshold) {
            STAGE_WIDTH = 768;
            STAGE_HEIGHT = 1024;
        } else {
            STAGE_WIDTH = 640;
            STAGE_HEIGHT = 960;
        }

        // int divided by float, so fractions are kept. For 1080x2340 on the 640x1136 stage this
        // gives widthScale 1.6875 and heightScale about 2.0599.
        widthScale = screenWidth / STAGE_WIDTH;
        heightScale = screenHeight / STAGE_HEIGHT;
    }

    /**
     * Snapshot of the default locale's country code, which can be "", and the default time-zone
     * ID. Later locale changes are not picked up.
     */
    private void initSysInfo() {
        country = Locale.getDefault().getCountry();
        timeZone = TimeZone.getDefault().getID();
    }

    /**
     * If the package lookup throws, the remaining fields keep their defaults. If only
     * getApplicationInfo throws, the version fields are already set and appName stays "".
     */
    private void initAppInfo() {
        packageName = UnityPlayerActivity.gameActivity.getPackageName();

        PackageManager pm = UnityPlayerActivity.gameActivity.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(packageName, 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;

            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            appName = pm.getApplicationLabel(ai).toString();
        } catch (PackageManager.NameNotFoundException e) {
            DebugUtil.LogException(TAG, e);
        }
    }


    /**
     * appPath and docPath are the external storage root with the sub path concatenated directly.
     * With both sub paths empty, both equal the root itself.
     */
    private void initPaths() {

        appPath = getExternalStoragePath() + APP_SUB_PATH;
        docPath = getExternalStoragePath() + DOC_SUB_PATH;

        homePath = UnityPlayerActivity.gameActivity.getFilesDir().getAbsolutePath();

        tempPath = UnityPlayerActivity.gameActivity.getCacheDir().getAbsolutePath();

        ensurePathExists(appPath);
        ensurePathExists(docPath);
        ensurePathExists(homePath);
        ensurePathExists(tempPath);
    }

    /**
     * mkdirs also creates missing parents and is harmless for existing directories. Its boolean
     * result is ignored, so a directory that could not be created goes unreported.
     */
    private void ensurePathExists(String path) {
        try {
            File pathFile = new File(path);
            pathFile.mkdirs();
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
    }

    /**
     * Returns the lowercased shell output. It returns "" when there is no result and null when the
     * result carries a null successMsg, so getCupInfo can return either.
     */
    private String readCpuInfo() {
        ShellAdbUtils.CommandResult result = ShellAdbUtils.execCommand("cat /proc/cpuinfo", false);
        String cpuinfo = (result == null) ? "" : result.successMsg;

        if (cpuinfo != null) {
            cpuinfo = cpuinfo.toLowerCase();
        }
        return cpuinfo;
    }

    /**
     * Resolves AdvertisingIdClient by reflection, so the build needs no compile-time reference to
     * the ads identifier library. Any failure, such as a missing class or a Play services error,
     * leaves the result "". getAdvertisingIdInfo must not run on the main thread, which is why it
     * is called from doInBackground.
     */
    private String googlePlayAdvertisingId(Context context) {
        String adId = "";
        try {
            Class<?> advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method getAdvertisingIdInfoMethod = advertisingIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);
            Object advertisingIdInfo = getAdvertisingIdInfoMethod.invoke(null, context);
            Class<?> advertisingIdInfoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
            String localAdId = (String) advertisingIdInfoClass.getMethod("getId").invoke(advertisingIdInfo);
            if (null != localAdId) {
                adId = localAdId;
            }
        } catch (Exception e) {

        }

        return adId;
    }

    private void initGoogleAID() {
        // The lookup runs on a background thread. Until it completes, getAdid returns "".
        final AsyncTask<Void, Void, String> advTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String id = "";
                try {
                    // adid is only assigned when Play services reports SUCCESS. Otherwise it keeps
                    // its previous value.
                    if (CheckGoogleApiAvailable()) {
                        Activity activity = UnityPlayerActivity.gameActivity;
                        id = googlePlayAdvertisingId(activity);
                        // This locks the AsyncTask object, not DeviceInfo. getAdid relies on the
                        // field being volatile, not on this lock.
                        synchronized(this) {
                            adid = id;
                        }
                        DebugUtil.LogInfo(TAG, " acquired google advertising id:" + id);
                    } else {
                        DebugUtil.LogInfo(TAG, " failed to get google advertising id, code ");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return id;
            }
        };
        advTask.execute();
    }

    public static String getCupInfo() {
        return mDeviceInfo.cpuInfo;
    }

    /**
     * Reads the ro.hardware.alter system property through the shell; the result is cached after the first call.
     */
    public static String getRoHardwareAlter() {
        // Setting "" before running the command marks the property as queried, so a failed or
        // empty query is not retried on later calls. The check and the set are not synchronized.
        if (mDeviceInfo.roHardwareAlter == null) {
            mDeviceInfo.roHardwareAlter = "";

            String cmd = "getprop | grep ro.hardware.alter";
            ShellAdbUtils.CommandResult result = ShellAdbUtils.execCommand(cmd, false);
            String getprop = (result == null) ? "" : result.successMsg;
            // The cached value is the whole matching getprop line lowercased, in getprop's
            // "[name]: [value]" form, not just the value.
            if (getprop != null && getprop.length() > 0) {
                getprop = getprop.toLowerCase();
                mDeviceInfo.roHardwareAlter = getprop;
            }

        }

        return mDeviceInfo.roHardwareAlter;
    }



    public static String getDocPath() {
        return mDeviceInfo.docPath;
    }

    public static String getAppPath() {
        return mDeviceInfo.appPath;
    }

    public static String getHomePath() {
        return mDeviceInfo.homePath;
    }

    public static String getGPUString() {
        return mDeviceInfo.GPUString;
    }

    public static String getTempPath() {
        return mDeviceInfo.tempPath;
    }

    public static float getWidthScale() {
        return mDeviceInfo.widthScale;

    }

    public static float getHeightScale() {
        return mDeviceInfo.heightScale;
    }

    /**
     * Returns the smaller axis scale, e.g. 1.6875 rather than 2.0599 for 1080x2340. Before
     * reInitScreenInfo both scales are 1.
     */
    public static float getMinScale() {
        return mDeviceInfo.widthScale > mDeviceInfo.heightScale ? mDeviceInfo.heightScale : mDeviceInfo.widthScale;
    }

    public static float getMaxScale() {
        return mDeviceInfo.widthScale > mDeviceInfo.heightScale ? mDeviceInfo.widthScale : mDeviceInfo.heightScale;
    }

    /**
     * Unlike most getters, this is safe before init and after purge and returns 0 then.
     */
    public static int getScreenWidth() {
        return mDeviceInfo != null ? mDeviceInfo.screenWidth : 0;
    }

    public static int getScreenHeight() {
        return mDeviceInfo != null ? mDeviceInfo.screenHeight : 0;
    }

    public static String getCountry() {
        return mDeviceInfo.country;
    }

    public static String getTimeZone() {
        return mDeviceInfo.timeZone;
    }

    public static String getOsVersion() {
        return mDeviceInfo.osVersion;
    }

    public static String getDeviceVersion() {
        return mDeviceInfo.deviceVersion;
    }

    public static long getCpuMaxFreq() {
        return mDeviceInfo.cpuMaxFreq;
    }

    public static long getTotalMem() {
        return mDeviceInfo.totalMem;
    }

    public static int getHeapSize() {
        return mDeviceInfo.heapSize;
    }

    public static long getAvailMem() {
        return mDeviceInfo.availMem;
    }

    public static String getMacAddress() {
        return mDeviceInfo.macAddress;
    }

    public static String getAndroidId() {
        return mDeviceInfo.androidId;
    }

    public static String getDeviceID() {
        return mDeviceInfo.deviceId;
    }

    public static String getUdid() {
        return mDeviceInfo.udid;
    }

    public static String getAdid() {
        return mDeviceInfo.adid;
    }

    public static long getThreshold() {
        return mDeviceInfo.threshold;
    }

    public static String getAppName() {
        return mDeviceInfo.appName;
    }

    public static String getPackageName() {
        return mDeviceInfo.packageName;
    }

    public static String getVersionName() {
        return mDeviceInfo.versionName;
    }

    public static int getVersionCode() {
        return mDeviceInfo.versionCode;
    }

    public static ActivityManager getActivityManager() {
        return mDeviceInfo.activityManager;
    }

    public static ConnectivityManager getConnectManager() {
        return mDeviceInfo.connectManager;
    }

    /**
     * Drops the shared instance. Afterwards every getter except the two screen-size ones throws
     * NullPointerException until init runs again.
     */
    public static void purge() {
        if (mDeviceInfo != null) {
            mDeviceInfo.activityManager = null;
            mDeviceInfo = null;
        }
    }

    /**
     * Root for appPath and docPath in initPaths.
     */
    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Every status other than SUCCESS, including ones that only need a Play services update,
     * counts as unavailable.
     */
    public static boolean CheckGoogleApiAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(UnityPlayerActivity.gameActivity);
        return result == ConnectionResult.SUCCESS;
    }

    public static boolean CheckAndroidOverP() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Returns the top safe inset in pixels caused by a display cutout. It returns 0 below API 28,
     * when the decor view or its root insets are missing (for example before the window is
     * attached), when there is no cutout, or when any Exception or Error is thrown.
     */
    public static int GetNotchTopAndroidP() {

        DebugUtil.LogErr("DeviceInfo", "GetNotchTopAndroidP =>0");

        int notchHeight = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // 说明当前等于android 9.0或以上
                DebugUtil.LogErr("DeviceInfo", "GetNotchTopAndroidP =>0.0" );
                View decorView = UnityPlayerActivity.gameActivity.getWindow().getDecorView();
                if (decorView == null) {
                    DebugUtil.LogErr("DeviceInfo", "GetNotchTopAndroidP =>1");
                    return 0;
                }

                // getRootWindowInsets is null until the view is attached to a window, so an early
                // call yields 0.
                WindowInsets windowInsets = decorView.getRootWindowInsets();
                if (windowInsets == null) {
                    DebugUtil.LogErr("DeviceInfo", "GetNotchTopAndroidP =>2");
                    return 0;
                }

                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout == null) {
                    DebugUtil.LogErr("DeviceInfo", "GetNotchTopAndroidP =>3");
                    //说明当前手机没有刘海屏
                    return 0;
                }

                // The inset content must stay below at the top edge, in pixels. It is 0 when the
                // cutout does not touch the top.
                notchHeight = displayCutout.getSafeInsetTop();
                DebugUtil.LogErr("DeviceInfo", "GetNotchTopAndroidP =>4 " + notchHeight);
            }

        } catch(Exception e) {
            DebugUtil.LogException("DeviceInfo", e);
            return 0;
        } catch (Error e) {
            DebugUtil.LogErr("DeviceInfo", "getHasNotchInAndroidP Error" + e );
            return 0;
        }

        return notchHeight;
    }
}
