/*
 * Tests RxPlayerActivity's drawer screen. The cases cover the source of the drawer menu and list:
 * bundled files, a local server's list, or the bundled list again after a server error. They also
 * cover how the banners follow the ad configuration, home and back, and the interval rule for the
 * fullscreen ad. Each test starts its own activity through AppDriver. The server test sets a
 * system property and clears it in finally, so later tests see the bundled list again.
 */
package com.qualarel.rxlib.wdata;

import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.qualarel.ads.commonAd.AdCodeTable;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static android.content.Context.MODE_PRIVATE;
import static com.qualarel.rxlib.wdata.AppDriver.menuTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreenTest {

    /** The text the app passes to StringCipher for the server's address. */
    private static final String BASE_URL_KEY = "05151a195c4a5c17080f1a0c144b1d1b1a081d0e0708165a0e0e03";

    /**
     * The server's LIST has no "how to install" entry, yet the gameid test expects the menu to end
     * with it, so that item is added after the list's entries.
     */
    static final List<String> BUNDLED_TITLES = Arrays.asList("Castle World", "Sky Islands",
            "[skin] Knight Skins", "Farm Pack", "how to install");

    @Test
    public void startBuildsDrawerMenuListAndBannersFromBundledFiles() throws Exception {
        // With a null gameid, the activity builds everything from bundled files.
        RxPlayerActivity activity = AppDriver.start(null);
        assertEquals(BUNDLED_TITLES, menuTitles(activity));
        assertTrue(AppDriver.content(activity) instanceof TocFragment);
        // adcodetable.json: no top banner, so the title shows; a bottom banner
        assertEquals(View.GONE, activity.findViewById(R.id.wdatalist_top).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_text).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wdatalist_bottom).getVisibility());
    }

    @Test
    public void adConfigLoadErrorBuildsScreenWithDefaultSettings() throws Exception {
        // Only create runs before the table is loaded with null, so start, resume and the screen
        // build all see a failed configuration.
        ActivityController<RxPlayerActivity> controller = Robolectric.buildActivity(RxPlayerActivity.class).create();
        AdCodeTable.getInstance().load((JSONObject) null);
        RxPlayerActivity activity = controller.start().resume().visible().get();
        AppDriver.idleUntil(() -> AppDriver.content(activity) != null, 5000);
        assertEquals(BUNDLED_TITLES, menuTitles(activity));
        // With the failed configuration, the bottom banner stays hidden, unlike with the bundled
        // config in the first test.
        assertEquals(View.GONE, activity.findViewById(R.id.wdatalist_bottom).getVisibility());
    }

    @Test
    public void gameIdTakesListFromServerAndAnErrorFallsBackToBundledList() throws Exception {
        HttpServer server = AppDriver.serve();
        // The system property named by BASE_URL_KEY carries the server address. Here it points at
        // the local server on the port the OS assigned for port 0.
        System.setProperty(BASE_URL_KEY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            // The body gameid=demo is answered with LIST, so the menu holds the two remote titles
            // plus "how to install".
            assertEquals(Arrays.asList("Remote One", "Remote Two", "how to install"),
                    menuTitles(AppDriver.start("demo")));
            // Any other gameid gets a 404, and the menu falls back to the bundled titles.
            RxPlayerActivity activity = AppDriver.start("unknown");
            assertEquals(BUNDLED_TITLES, menuTitles(activity));
            assertTrue(AppDriver.content(activity) instanceof TocFragment);
        } finally {
            // Cleared even when an assertion fails, so no later test reaches the stopped server.
            System.clearProperty(BASE_URL_KEY);
            server.stop(0);
        }
    }

    @Test
    public void homeOpensDrawerAndBackPopsScreenThenLeaves() throws Exception {
        RxPlayerActivity activity = AppDriver.start(null);
        activity.findViewById(R.id.menu_home).performClick();
        // The drawer opens with an animation, so a second of frames runs before the check.
        AppDriver.pumpFrames(activity, 1000);
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));

        ((NavigationView) activity.findViewById(R.id.nvView)).getMenu().performIdentifierAction(0, 0);
        // Item 0 opens an entry page on the back stack.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(AppDriver.content(activity) instanceof DetailsFragment);
        // The first back pops the page. The second, with only the list left, finishes the
        // activity.
        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(AppDriver.content(activity) instanceof TocFragment);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullscreenAdShowsOncePerIntervalAndSavesItsTime() throws Exception {
        RxPlayerActivity activity = AppDriver.start(null);
        SharedPreferences prefs = activity.getPreferences(MODE_PRIVATE);
        // In seconds, the unit saveLastShowTime stores.
        long now = System.currentTimeMillis() / 1000;
        // adcodetable.json: fullscreen_interval 60
        prefs.edit().putLong(RxPlayerActivity.LAST_SHOW_KEY, now - 30).commit();
        // 30 s since the last show is under the 60 s interval, so showing a screen leaves the
        // saved time untouched.
        activity.showFragment(ManualInstallFragment.newInstance(null));
        assertEquals(now - 30, prefs.getLong(RxPlayerActivity.LAST_SHOW_KEY, 0));

        // At exactly 60 s the ad is due, so the saved time moves to now or later.
        prefs.edit().putLong(RxPlayerActivity.LAST_SHOW_KEY, now - 60).commit();
        activity.showFragment(ManualInstallFragment.newInstance(null));
        assertTrue(prefs.getLong(RxPlayerActivity.LAST_SHOW_KEY, 0) >= now);
    }
}
