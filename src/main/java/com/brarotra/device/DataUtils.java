/*
 * Manages the app's local game data on the Android side: a shared-preferences store for version
 * and language settings, external-storage checks, readable byte sizes, and the copying and
 * deleting of asset and data folders. initGameSettings has to run first, because its call to init
 * fills RESOURCE_ROOT_DIRECTORY and the static preferences and editor that the save, version and
 * language methods read. purge clears those two fields again. Version state comes from comparing
 * the installed versionCode with the int stored under KEY_CURRENT_VERSION, where a missing entry
 * means a first install. The file helpers walk directory trees depth-first with java.io.File, and
 * the asset helpers mirror the APK asset tree into a folder on disk.
 */
package com.brarotra.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.LocaleList;
import android.os.StatFs;

import com.brarotra.throne.UnityPlayerActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class DataUtils
{
	private static final String TAG = "DataUtils";
	private static final boolean DEBUG = true;
    private static final boolean DEBUG_STORAGE = false;

    /**
     * Stays empty until init sets it to the external storage path followed by
     * DeviceInfo.APP_SUB_PATH.
     */
    public static String RESOURCE_ROOT_DIRECTORY = "";

    public static final String SP_KEY = "";
    public static final String KEY_CURRENT_VERSION = "KEY_CURRENT_VERSION_CODE";
    public static final String KEY_GAME_SET_LANGUAGE = "KEY_USER_SET_LANGUAGE";
    public static final String KEY_HAS_UNZIP_DATA = "KEY_HAS_UNZIP_DATA";

    /**
     * Null until init runs and null again after purge, so the save and read methods throw
     * NullPointerException outside that window.
     */
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;

    private static int appVersion;
    /**
     * Only initGameSettings sets this, and only ever to true.
     */
    private static boolean isFirstInstall;

    /**
     * Sizes in bytes. 100 * 1024 * 1024 is 104,857,600, and the product still fits in an int
     * before it widens to long.
     */
    private static final long GAME_NEEDED_SPACE_SIZE = 100 * 1024 * 1024; // 100MB
    public static final long RESOURCE_UNZIPPED_SIZE = 25 * 1024 * 1024;
    public static final long RESOURCE_UNZIPPED_SIZE_OBB = 55 * 1024 * 1024;

    /**
     * Reads UnityPlayerActivity.gameActivity, so that activity must already be set when this runs.
     */
    private static void init() {
        final String projectsFolderName = DeviceInfo.getExternalStoragePath();
        RESOURCE_ROOT_DIRECTORY = projectsFolderName + DeviceInfo.APP_SUB_PATH;

        preferences = UnityPlayerActivity.gameActivity.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static SharedPreferences getSharedPreferences() {
        return preferences;
    }

    /**
     * commit writes to disk synchronously, and its boolean result is ignored, so a failed write
     * goes unnoticed here and in the two methods below.
     */
    public static void saveBooleanValue(String key , boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void saveIntValue(String key,int value)
    {
        editor.putInt(key, value);
        editor.commit();
    }

    public static void saveStringValue(String key,String value)
    {
        editor.putString(key , value);
        editor.commit();
    }

    public static void initGameSettings() {
        init();

        // -1 marks a missing key, since getInt returns the default when nothing has been stored
        // under KEY_CURRENT_VERSION.
        int hasCheckedVersion = getSharedPreferences().getInt(KEY_CURRENT_VERSION, -1);
        if (hasCheckedVersion == -1)
            isFirstInstall = true;
    }

    public static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        // compareTo returning 0 is plain string equality with MEDIA_MOUNTED.
        return state.compareTo(android.os.Environment.MEDIA_MOUNTED) == 0;
    }

    public static boolean isStorageSpaceEnough(long offset) {
        long[] temp = getSDCardSize();

        // The offset lowers the requirement. For example, an offset of RESOURCE_UNZIPPED_SIZE
        // needs 75 MB free. When storage is unmounted the free size is 0, so this passes only if
        // the offset is at least 100 MB.
        return temp[1] >= (GAME_NEEDED_SPACE_SIZE - offset);
    }

    public static boolean isStorageSpaceEnough() {
        return isStorageSpaceEnough(0);
    }

    /**
     * Returns {total bytes, available bytes} for the external storage root, or {0, 0} when it is
     * not mounted.
     */
    public static long[] getSDCardSize() {  //byte
        long []temp = new long[2];
        temp[0] = 0;
        temp[1] = 0;

        if (!isStorageMounted())
            return temp;

        File path = Environment.getExternalStorageDirectory();
        StatFs sf = new StatFs(path.getPath());
        long blockSize = sf.getBlockSize();
        long blockCount = sf.getBlockCount();
        long availCount = sf.getAvailableBlocks();

        // Both products are computed in long because the operands are long locals.
        temp[0] = blockSize*blockCount;
        temp[1] = availCount*blockSize;
        return temp;
    }

    public static String formatSize(long value) {
        return formatSize(value, false);
    }

    /**
     * Divides by 1024 and moves up one unit each time the value exceeds 900. For example,
     * 1,500,000 becomes 1464.84 KB, then 1.43 MB, giving "1.43MB", or "1.4MB" when abbreviated.
     * String.format uses the default locale, so the decimal separator can be a comma.
     */
    public static String formatSize(long value, boolean abbreviated) {
        float size = value;
        String str = "B";
        if (size > 900) {
            str = "KB";
            size = size / 1024;
        }

        if (size > 900) {
            str = "MB";
            size = size / 1024;
        }

        if (size > 900) {
            str = "GB";
            size = size / 1024;
        }

        if (size > 900) {
            str = "TB";
            size = size / 1024;
        }

        if (size > 900) {
            str = "PB";
            size = size / 1024;
        }

        String fstr;

        // Values below 1 come from the 900 threshold. For example, 950 bytes becomes 0.93KB.
        if (size < 1)
            fstr = String.format("%.2f", size);
        else if (size < 10) {
            if (abbreviated) {
                fstr = String.format("%.1f", size);
            } else {
                fstr = String.format("%.2f", size);
            }
        }
        else if (size < 100) {
            if (abbreviated) {
                fstr = String.format("%.0f", size);
            } else {
                fstr = String.format("%.2f", size);
            }
        }
        else
            fstr = String.format("%.0f", size);

        return fstr + str;
    }

    public static boolean isFirstInstall() {
        return isFirstInstall;
    }

    /**
     * Looks up the installed versionCode and reports true when it is greater than the stored
     * version, e.g. stored 12 and installed 13. If the lookup fails, appVersion keeps its previous
     * value, which is 0 on the first call, so a missing stored entry (-1) still yields true.
     */
    public static boolean isAppVersionExpired() {
        PackageManager manager = UnityPlayerActivity.gameActivity.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(UnityPlayerActivity.gameActivity.getPackageName(), 0);
            appVersion = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            DebugUtil.LogException(TAG, e);
        }

        // Needs init to have run, because getSharedPreferences returns the static field directly.
        int hasCheckedVersion = getSharedPreferences().getInt(KEY_CURRENT_VERSION, -1);
        return hasCheckedVersion < appVersion;
    }

    public static final String ANDROID_OBB_DIR = "/Android/obb/";

    /**
     * Removes the whole app sub-path tree. When full is true it also deletes the listed
     * bookkeeping files anywhere under the doc sub-path and leaves their folders. Exceptions are
     * logged and swallowed, so the deletion can stop part way.
     */
    public static void deleteExistingAssetFile(boolean full) {

        final String storagePath = DeviceInfo.getExternalStoragePath();

        try {
            deleteFileRecursively(storagePath + DeviceInfo.APP_SUB_PATH);

            if (full) {
                final String SKIP_FILES[] = new String[]{"LOGININFO.tfl", "LOGININFO.raw"};
                final String DELETE_FILES[] = new String[]{"StreamingListSave.tfl", "FileQuickCheckInfo.tfl", "NEXTDOFILEINFO.tfl", "StreamingListCrc.sav", "StreamingListSave.sav"};

                deleteFileRecursivelyOnlyFile(storagePath + DeviceInfo.DOC_SUB_PATH, DELETE_FILES);
            }
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
    }

    /**
     * The two tries are separate, so the doc cleanup still runs when deleting the app tree throws.
     * Under the doc path every file except the login files is removed.
     */
    public static void deleteAllExistingAssetFile() {
        final String storagePath = DeviceInfo.getExternalStoragePath();
        try {
            deleteFileRecursively(storagePath + DeviceInfo.APP_SUB_PATH);
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
        try {
            final String SKIP_FILES[] = new String[]{"LOGININFO.tfl", "LOGININFO.raw"};
            deleteFileRecursivelySkipFile(storagePath + DeviceInfo.DOC_SUB_PATH, SKIP_FILES);
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
    }

    // Deletes only the files whose names are listed; directories are kept.
    private static void deleteFileRecursivelyOnlyFile(String dirPath, String [] deleteFiles) throws IOException {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            DebugUtil.LogDebug(TAG, "delete file does not exist: " + dirPath);
            return;
        }

        if (dir.isDirectory()) {
            File[] tempList = dir.listFiles();
            // An empty directory is left in place here, unlike in deleteFileRecursively.
            if (tempList.length == 0) {
                DebugUtil.LogDebug(TAG, "delete directory: " + dir.getPath());
            } else {
                int len = tempList.length;
                for (int i = 0; i < len; i++) {
                    deleteFileRecursivelyOnlyFile(tempList[i].getAbsolutePath(), deleteFiles);

                }
                DebugUtil.LogDebug(TAG, "delete directory: " + dir.getPath());
            }
        } else {
            DebugUtil.LogDebug(TAG, "delete file: " + dir.getPath());
            // Set to 1 when the name exactly matches an entry, case-sensitively. Only matching
            // files are deleted.
            int deleteFile = 0;
            int deleteLen = deleteFiles.length;
            for (int i = 0; i < deleteLen; i++) {
                if (dir.getName().compareTo(deleteFiles[i]) == 0) {
                    DebugUtil.LogDebug(TAG, "skip delete file: " + dir.getPath());
                    deleteFile = 1;
                }
            }
            if (deleteFile == 1) {
                dir.delete();
            }
        }
    }

    // Deletes all files except the listed ones; directories are kept.
    private static void deleteFileRecursivelySkipFile(String dirPath, String [] skipFiles) throws IOException {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            DebugUtil.LogDebug(TAG, "delete file does not exist: " + dirPath);
            return;
        }

        if (dir.isDirectory()) {
            File[] tempList = dir.listFiles();
            // Empty directories are only logged, so the folder structure survives.
            if (tempList.length == 0) {
                DebugUtil.LogDebug(TAG, "delete directory: " + dir.getPath());
            } else {
                int len = tempList.length;

                for (int i = 0; i < len; i++) {
                    deleteFileRecursivelySkipFile(tempList[i].getAbsolutePath(), skipFiles);
                }
                DebugUtil.LogDebug(TAG, "delete directory: " + dir.getPath());
            }
        } else {
            DebugUtil.LogDebug(TAG, "delete file: " + dir.getPath());
            // Starts at 1, meaning delete, and an exact name match clears it to keep the file.
            int deleteFile = 1;
            int skipLen = skipFiles.length;
            for (int i = 0; i < skipLen; i++) {
                if (dir.getName().compareTo(skipFiles[i]) == 0) {
                    DebugUtil.LogDebug(TAG, "skip delete file: " + dir.getPath());
                    deleteFile = 0;
                }
            }
            if (deleteFile == 1) {
                dir.delete();
            }
        }
    }

    /**
     * Deletes children before their parent, because File.delete does not remove a non-empty
     * directory. Return values of delete are ignored, so an entry that cannot be removed stays
     * without any error.
     */
    public static void deleteFileRecursively(String dirPath) throws IOException {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            DebugUtil.LogDebug(TAG, "delete file does not exist: " + dirPath);
            return;
        }

        if (dir.isDirectory()) {
            File[] tempList = dir.listFiles();
            if (tempList.length == 0) {
                DebugUtil.LogDebug(TAG, "delete directory: " + dir.getPath());
                dir.delete();
            } else {
                int len = tempList.length;

                for (int i = 0; i < len; i++) {
                    deleteFileRecursively(tempList[i].getAbsolutePath());

                }
                DebugUtil.LogDebug(TAG, "delete directory: " + dir.getPath());
                // Runs only after the loop has emptied the directory, otherwise this delete would
                // not remove it.
                dir.delete();
            }
        } else {
            DebugUtil.LogDebug(TAG, "delete file: " + dir.getPath());
            dir.delete();
        }
    }

    /**
     * The source is deleted only when the copy reports success, so a failed copy leaves the
     * original in place.
     */
    public static boolean moveFolder(String oldPath, String newPath) {
        Boolean result = copyFolder(oldPath, newPath);

        if(result) {
            try {
                deleteFileRecursively(oldPath);
            } catch (Exception e) {
                System.out.println("move folder error");
                e.printStackTrace();
                result = false;
            }
        }

        return result;
    }

    /**
     * Wipes and recreates the destination first, so it ends up holding only what the source
     * contains. For example, /a holding x.txt and folder d gives /b/x.txt, and a recursive call
     * copies /a/d into /b/d.
     */
    public static boolean copyFolder(String oldPath, String newPath) {
        Boolean result = true;

        try {
            File file = new File(newPath);
            if (!file.exists()) {
                file.mkdirs();
            } else {
                deleteFileRecursively(newPath);
                file.mkdirs();
            }

            File source = new File(oldPath);
            // File.list returns null when oldPath is not a readable directory. The length access
            // below then throws, the catch turns it into false, and by then the destination has
            // already been emptied.
            String[] fileNames = source.list();

            for (int i = 0; i < fileNames.length; i++) {
                File temp;
                if (oldPath.endsWith(File.separator)) {
                    temp = new File(oldPath + fileNames[i]);
                } else {
                    temp = new File(oldPath + File.separator + fileNames[i]);
                }

                if (temp.isFile()) {
                    // The destination file keeps the source file's name and overwrites any file of
                    // that name. Both streams close on an error too.
                    try (FileInputStream input = new FileInputStream(temp);
                         FileOutputStream output = new FileOutputStream(newPath + "/" + temp.getName())) {
                        byte[] b = new byte[1024 * 5];
                        int len;
                        // read returns -1 at the end of the stream. Each chunk writes only the len
                        // bytes actually read.
                        while ((len = input.read(b)) != -1) {
                            output.write(b, 0, len);
                        }
                        output.flush();
                    }
                }

                // A failed subfolder makes the overall result false, but the loop still goes on to
                // the remaining entries.
                if (temp.isDirectory() && !copyFolder(oldPath + "/" + fileNames[i], newPath + "/" + fileNames[i])) {
                    result = false;
                }
            }
        } catch (Exception e) {
            System.out.println("Copy folder error");
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Returns the asset's text decoded as UTF-8, or "" on any failure, so an empty asset and an
     * error look the same to the caller.
     */
    public static String LoadAssetsStr(Context context, String filename) {
        String result = "";
        AssetManager am = context.getAssets();
        try (InputStream is = am.open(filename)) {
            // The buffer is sized from available(), and readFully reads exactly that many bytes.
            byte b[] = new byte[is.available()];
            new DataInputStream(is).readFully(b);
            result = new String(b , "utf8");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * filename can hold a relative asset path such as data/a.bin, so its parent folders under
     * inDir must already exist. CopyAssetsDir creates them before it recurses.
     */
    private static Boolean CopyAssetsFile(Context context, String filename, String inDir)
    {
        Boolean result = true;
        AssetManager am = context.getAssets();
        try (InputStream is = am.open(filename)) {
            String newFileName = inDir+"/"+filename;
            System.out.println("CopyAssetsFile....filename: "+filename);
            System.out.println("CopyAssetsFile....newFileName: "+newFileName);
            try (OutputStream os = new FileOutputStream(newFileName)) {
                byte buffer [] = new byte [1024];
                int count = 0;
                while ((count = is.read(buffer)) != -1) {
                    os.write(buffer, 0, count);
                }
                os.flush();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * AssetManager.list returns an empty array for a plain file, so that case is copied as a
     * single file. Otherwise the matching folder is created and each child is copied with its full
     * relative path against the same outDir. The copy stops at the first failure.
     */
    public static Boolean CopyAssetsDir(Context context, String inFilename, String outDir)
    {
        AssetManager assets = context.getAssets();
        String fileNames[];

        try
        {
            fileNames = assets.list(inFilename);
        }
        catch (IOException e )
        {
            return false;
        }

        Boolean result = true;
        if (fileNames.length == 0)
        {
            result = CopyAssetsFile(context, inFilename, outDir);
            if (result == false)
            {
                return result;
            }
        }
        else
        {
            File directory = new File(outDir+"/"+inFilename);

            // A folder left by an earlier copy is copied into again.
            if (!directory.exists() || directory.isDirectory())
            {
                // mkdir creates only one level, so outDir must exist. Deeper levels work because
                // each parent is created by the enclosing call.
                boolean createSuccess = directory.isDirectory() || directory.mkdir();
                if (createSuccess)
                {
                    for (int i = 0; i < fileNames.length; i++)
                    {
                        result = CopyAssetsDir(context, inFilename+"/"+fileNames[i], outDir);
                        if (result == false)
                        {
                            return result;
                        }
                    }
                }
                else
                {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * RESOURCE_ROOT_DIRECTORY and isFirstInstall keep their values. Only the preferences access
     * needs initGameSettings again.
     */
    public static void purge()
    {
        preferences = null;
        editor = null;
    }

    public static String getDeviceLanguage() {
        // Takes the first locale in the user's preference list and formats it as, for example,
        // "en_US". An empty country gives "en_".
        Locale locale = LocaleList.getDefault().get(0);
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    public static String getGameSetLanguageCode() {
        String defaultCode = getDeviceLanguage();
        // A stored user choice wins. The device language is only the fallback and is not saved
        // here.
        String languageCode = preferences.getString(KEY_GAME_SET_LANGUAGE, defaultCode);

        DebugUtil.LogInfo(TAG, "getCurrentLanguageCode: " + languageCode);
        return languageCode;
    }
}
