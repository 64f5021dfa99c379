/*
 * Robolectric tests for DataUtils, run against a started game activity whose files directory holds
 * the folders built here. They cover saved preferences, language and version checks, storage size
 * through shadowed StatFs and mount state, size formatting, folder copy and move, asset deletion
 * under the DeviceInfo sub-paths, and reading and copying APK assets. The sub-paths set by a test
 * are reset afterwards because they are static.
 */
package com.brarotra.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Environment;

import com.brarotra.throne.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class DataUtilsTest {

    /**
     * Must equal the asset data/sample.txt, which the asset tests read and copy.
     */
    private static final String SAMPLE = "Asset read by the tests of Reader and DataUtils.\n";

    private UnityPlayerActivity game;
    private File root;

    @Before
    public void launchGame() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        root = game.getFilesDir();
    }

    @After
    public void restoreSubPaths() {
        DeviceInfo.APP_SUB_PATH = "";
        DeviceInfo.DOC_SUB_PATH = "";
    }

    private static File write(File file, String text) throws Exception {
        // Parent folders are created first, so nested paths such as sub/b.txt can be written in
        // one call.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void savedValuesLanguageAndVersion() {
        SharedPreferences saved = DataUtils.getSharedPreferences();
        DataUtils.saveBooleanValue(DataUtils.KEY_HAS_UNZIP_DATA, true);
        DataUtils.saveStringValue("KEY_NAME", "hero");
        assertTrue(saved.getBoolean(DataUtils.KEY_HAS_UNZIP_DATA, false));
        assertEquals("hero", saved.getString("KEY_NAME", null));

        // With no game language saved, the game language falls back to the device language, en_US
        // under the test locale.
        assertEquals(DataUtils.getDeviceLanguage(), DataUtils.getGameSetLanguageCode());
        assertEquals("en_US", DataUtils.getDeviceLanguage());
        DataUtils.saveStringValue(DataUtils.KEY_GAME_SET_LANGUAGE, "fr_FR");
        assertEquals("fr_FR", DataUtils.getGameSetLanguageCode());

        // The start stored 531, this version.
        assertFalse(DataUtils.isAppVersionExpired());
        // A stored version below the running one, or none after clearing, counts as expired.
        DataUtils.saveIntValue(DataUtils.KEY_CURRENT_VERSION, 530);
        assertTrue(DataUtils.isAppVersionExpired());
        saved.edit().clear().commit();
        assertTrue(DataUtils.isAppVersionExpired());
    }

    @Test
    public void storageSizeChecks() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        // registerStats takes total, free and available blocks; the size pair uses total and
        // available, not free.
        ShadowStatFs.registerStats(storage, 100000, 40000, 30000);
        long block = new android.os.StatFs(storage.getPath()).getBlockSizeLong();

        assertTrue(DataUtils.isStorageMounted());
        assertArrayEquals(new long[]{100000 * block, 30000 * block}, DataUtils.getSDCardSize());
        // The no-argument check compares available bytes with 100 MB, so the expected value is
        // computed from the block size.
        assertEquals(30000 * block >= 100L * 1024 * 1024, DataUtils.isStorageSpaceEnough());
        // isStorageSpaceEnough(n) holds when available plus n reaches 100 MB: the exact boundary
        // passes and one byte less fails.
        assertTrue(DataUtils.isStorageSpaceEnough(100L * 1024 * 1024 - 30000 * block));
        assertFalse(DataUtils.isStorageSpaceEnough(100L * 1024 * 1024 - 30000 * block - 1));

        // Unmounted storage counts as zero bytes, so only an argument of 100 MB or more passes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertArrayEquals(new long[]{0, 0}, DataUtils.getSDCardSize());
        assertFalse(DataUtils.isStorageSpaceEnough(DataUtils.RESOURCE_UNZIPPED_SIZE));
        assertTrue(DataUtils.isStorageSpaceEnough(100L * 1024 * 1024));
    }

    @Test
    public void formatSizeStepsUnitsAt900() {
        assertEquals("500B", DataUtils.formatSize(500));
        assertEquals("0.98KB", DataUtils.formatSize(1000));
        assertEquals("5.00KB", DataUtils.formatSize(5 * 1024));
        assertEquals("5.0KB", DataUtils.formatSize(5 * 1024, true));
        // RESOURCE_UNZIPPED_SIZE is 25 MB, as formatted here.
        assertEquals("25.00MB", DataUtils.formatSize(DataUtils.RESOURCE_UNZIPPED_SIZE));
        assertEquals("25MB", DataUtils.formatSize(DataUtils.RESOURCE_UNZIPPED_SIZE, true));
        assertEquals("512MB", DataUtils.formatSize(512L * 1024 * 1024, true));
        assertEquals("2.00GB", DataUtils.formatSize(2L * 1024 * 1024 * 1024));
        assertEquals("1.95TB", DataUtils.formatSize(2000L * 1024 * 1024 * 1024));
        assertEquals("3.00PB", DataUtils.formatSize(3L * 1024 * 1024 * 1024 * 1024 * 1024));
    }

    @Test
    public void copyAndMoveFolders() throws Exception {
        File source = new File(root, "source");
        write(new File(source, "a.txt"), "alpha");
        write(new File(source, "sub/b.txt"), "beta");
        File target = new File(root, "target");
        write(new File(target, "old.txt"), "stale");

        // copyFolder empties the target first, so old.txt is gone, while the source stays.
        assertTrue(DataUtils.copyFolder(source.getPath(), target.getPath()));
        assertEquals("alpha", read(new File(target, "a.txt")));
        assertEquals("beta", read(new File(target, "sub/b.txt")));
        assertFalse(new File(target, "old.txt").exists());
        assertTrue(source.isDirectory());

        File moved = new File(root, "moved");
        assertTrue(DataUtils.moveFolder(source.getPath(), moved.getPath()));
        assertEquals("beta", read(new File(moved, "sub/b.txt")));
        // moveFolder copies and then deletes the source; a missing source makes copyFolder return
        // false.
        assertFalse(source.exists());
        assertFalse(DataUtils.copyFolder(new File(root, "missing").getPath(), target.getPath()));

        // A read error inside a subfolder fails the move, and the source stays.
        File broken = new File(root, "broken");
        write(new File(broken, "sub/c.txt"), "gamma");
        // Reading /proc/self/mem from its start fails, so copying through this link throws.
        Files.createSymbolicLink(new File(broken, "sub/unreadable").toPath(), Paths.get("/proc/self/mem"));
        assertFalse(DataUtils.moveFolder(broken.getPath(), new File(root, "moved-broken").getPath()));
        assertEquals("gamma", read(new File(broken, "sub/c.txt")));
    }

    @Test
    public void assetFileDeletionKeepsLoginInfo() throws Exception {
        DeviceInfo.APP_SUB_PATH = "/game/app";
        DeviceInfo.DOC_SUB_PATH = "/game/doc";
        File storage = Environment.getExternalStorageDirectory();
        File app = new File(storage, "game/app");
        File doc = new File(storage, "game/doc");
        write(new File(app, "bundle/level.ab"), "x");
        write(new File(doc, "LOGININFO.tfl"), "login");
        write(new File(doc, "keep/LOGININFO.raw"), "login");
        write(new File(doc, "StreamingListSave.tfl"), "list");
        write(new File(doc, "saves/slot1.sav"), "save");

        // With true, the app folder and StreamingListSave.tfl are removed, while other doc saves
        // stay.
        DataUtils.deleteExistingAssetFile(true);
        assertFalse(app.exists());
        assertFalse(new File(doc, "StreamingListSave.tfl").exists());
        assertTrue(new File(doc, "saves/slot1.sav").exists());

        write(new File(app, "bundle/level.ab"), "x");
        // The full delete clears doc files too but keeps the folders and every LOGININFO file,
        // even inside subfolders.
        DataUtils.deleteAllExistingAssetFile();
        assertFalse(app.exists());
        assertFalse(new File(doc, "saves/slot1.sav").exists());
        assertTrue(new File(doc, "saves").isDirectory());
        assertTrue(new File(doc, "LOGININFO.tfl").exists());
        assertTrue(new File(doc, "keep/LOGININFO.raw").exists());
    }

    @Test
    public void assetsAreReadAndCopied() throws Exception {
        assertEquals(SAMPLE, DataUtils.LoadAssetsStr(game, "data/sample.txt"));
        // A missing asset gives an empty string, not null.
        assertEquals("", DataUtils.LoadAssetsStr(game, "data/missing.txt"));

        File out = new File(root, "assets-out");
        out.mkdirs();
        assertTrue(DataUtils.CopyAssetsDir(game, "data", out.getPath()));
        assertEquals(SAMPLE, read(new File(out, "data/sample.txt")));
        // Copied again over an earlier, partial copy.
        write(new File(out, "data/sample.txt"), "partial");
        // The second copy overwrites the partial file with the full asset.
        assertTrue(DataUtils.CopyAssetsDir(game, "data", out.getPath()));
        assertEquals(SAMPLE, read(new File(out, "data/sample.txt")));
        // A path that names no asset folder returns false.
        assertFalse(DataUtils.CopyAssetsDir(game, "data/missing.txt", out.getPath()));
    }
}
