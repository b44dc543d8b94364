/*
 * Tests the install screen and the installers it drives. The cases cover the description and the
 * manual button, setup after the ad config fails, auto install for worlds, other files and zips,
 * and the mapping from file name to installation type. Before each test, an activity starts with
 * bundled data and external storage is pointed at the parent of Downloads. That way FileProvider
 * URIs and the worlds folder share one root. Robolectric records started intents and toasts
 * instead of running other apps, and the tests read those records back.
 */
package com.qualarel.rxlib.wdata;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.qualarel.ads.commonAd.AdCodeTable;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.qualarel.rxlib.wdata.RxMcpeInstallFragment.INSTALLATION_TYPE.MCWOLRD;
import static com.qualarel.rxlib.wdata.RxMcpeInstallFragment.INSTALLATION_TYPE.MODPKG;
import static com.qualarel.rxlib.wdata.RxMcpeInstallFragment.INSTALLATION_TYPE.NONE;
import static com.qualarel.rxlib.wdata.RxMcpeInstallFragment.INSTALLATION_TYPE.SERVER;
import static com.qualarel.rxlib.wdata.RxMcpeInstallFragment.INSTALLATION_TYPE.SKIN;
import static com.qualarel.rxlib.wdata.RxMcpeInstallFragment.INSTALLATION_TYPE.ZIP;
import static com.qualarel.rxlib.wdata.RxMcpeInstallFragment.getInstallationType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    private RxPlayerActivity activity;
    /**
     * The public Downloads folder, set anew before each test; the install screen is opened on
     * files here.
     */
    private File downloads;

    @Before
    public void start() throws Exception {
        activity = AppDriver.start(null);
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The tests create files here, so the folder has to exist first.
        downloads.mkdirs();
        // As on a device, Downloads lies inside external storage, where the FileProvider's root is.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
    }

    /**
     * The condition is never true, so the looper runs for the full 100 ms and work the screen
     * posts can finish before its root view is returned.
     */
    private View openInstallScreen(String fileName) throws Exception {
        AppDriver.show(activity, RxMcpeInstallFragment.newInstance(downloads.getAbsolutePath(), fileName));
        AppDriver.idleUntil(() -> false, 100);
        return AppDriver.content(activity).getView();
    }

    /**
     * Which installer runs depends on the file's suffix; each leaves either a started intent or a
     * toast.
     */
    private void autoInstall(String fileName) throws Exception {
        openInstallScreen(fileName).findViewById(R.id.install_auto_button).performClick();
    }

    /**
     * Removes and returns the oldest started intent not yet read, or null when there is none.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void installScreenNamesFileAndOpensManualPageForIt() throws Exception {
        // The description names the file and the absolute Downloads path.
        View screen = openInstallScreen("castle.mcworld");
        assertTrue(AppDriver.text(screen, R.id.mcpe_desc_text).startsWith(
                "castle.mcworld is downloaded to your Download directory (" + downloads.getAbsolutePath() + ")."));
        // The manual button passes the same file name on to the manual page.
        screen.findViewById(R.id.install_manual_button).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        ManualInstallFragment manual = (ManualInstallFragment) AppDriver.content(activity);
        assertEquals("castle.mcworld", manual.getArguments().getString("filename"));
    }

    @Test
    public void installScreenIsSetUpWhenAdConfigFailsToLoad() throws Exception {
        // A null table makes the ad config fail; the screen must still wire its button and fill
        // its text.
        AdCodeTable.getInstance().load((JSONObject) null);
        View screen = openInstallScreen("castle.mcworld");
        assertTrue(screen.findViewById(R.id.install_auto_button).hasOnClickListeners());
        assertTrue(AppDriver.text(screen, R.id.mcpe_desc_text).startsWith("castle.mcworld is downloaded"));
    }

    /** One test for every FileProvider use: it keeps its roots from the first call, across tests. */
    @Test
    public void autoInstallHandsWorldsToTheGameAndOtherFilesToAChooserOrSaysItCannot() throws Exception {
        // Empty files are enough, since the two installers used here only build content URIs for
        // them.
        new File(downloads, "castle.mcworld").createNewFile();
        new File(downloads, "steve.png").createNewFile();
        // A .mcworld goes straight to the game's package as a content URI with read permission
        // granted.
        autoInstall("castle.mcworld");
        Intent game = nextStarted();
        assertEquals(Intent.ACTION_VIEW, game.getAction());
        assertEquals("com.mojang.minecraftpe", game.getPackage());
        assertEquals("content", game.getData().getScheme());
        assertTrue((game.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A .png takes the chooser path, and the inner intent carries image/png from the
        // extension.
        autoInstall("steve.png");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real intent, which is read back from EXTRA_INTENT.
        assertEquals("image/png", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // With checkActivities(true), Robolectric throws ActivityNotFoundException for intents
        // nothing resolves, so the next start ends in AutoInstaller.start's toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        autoInstall("castle.mcworld");
        assertEquals("No app can open this file. Please use the manual install.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zipIsUnpackedIntoTheWorldsFolderOrSaysItCannot() throws Exception {
        // One file entry and no folder entry, so ZipInstaller has to create db itself.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(downloads, "sky.zip")))) {
            zip.putNextEntry(new ZipEntry("db/CURRENT"));
            zip.write("MANIFEST-1".getBytes("UTF-8"));
        }
        autoInstall("sky.zip");
        // The folder is sky, from sky.zip without its suffix.
        File unpacked = new File(Environment.getExternalStorageDirectory(),
                "games/com.mojang/minecraftWorlds/sky/db/CURRENT");
        assertEquals("MANIFEST-1", new String(Files.readAllBytes(unpacked.toPath()), "UTF-8"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("sky.zip is installed into "));

        // No missing.zip exists, so opening it fails and the toast names the file.
        autoInstall("missing.zip");
        assertEquals("Could not unpack missing.zip. Please use the manual install.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installationTypeFollowsTheSuffixInAnyCase() {
        // A null name maps to NONE, as an unknown suffix does.
        assertEquals(NONE, getInstallationType(null));
        assertEquals(NONE, getInstallationType("page.html"));
        // Suffixes match in any case, so a.McWorld, a.mcaddon and a.MCPACK all give MCWOLRD.
        assertEquals(MCWOLRD, getInstallationType("a.McWorld"));
        assertEquals(MCWOLRD, getInstallationType("a.mcaddon"));
        assertEquals(MCWOLRD, getInstallationType("a.MCPACK"));
        assertEquals(ZIP, getInstallationType("a.zip"));
        assertEquals(SKIN, getInstallationType("a.png"));
        assertEquals(MODPKG, getInstallationType("a.js"));
        assertEquals(MODPKG, getInstallationType("a.modpkg"));
        // serverhowtosetup has no dot but still maps to SERVER.
        assertEquals(SERVER, getInstallationType("serverhowtosetup"));
    }
}
