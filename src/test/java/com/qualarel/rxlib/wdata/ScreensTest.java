/*
 * Tests the screens under RxPlayerActivity with native graphics, so images decode to real pixels.
 * The cases cover the list with its ad rows and images, the row and ad layouts for each layout
 * setting, and the screens that rows and drawer items open. They also cover the entry page and its
 * link downloads, the skin list, and the manual page. Images are checked by one pixel's colour.
 * Rows are read from the RecyclerView's view holders, which exist only after layout, so the tests
 * idle the looper until enough children are present.
 */
package com.qualarel.rxlib.wdata;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualarel.ads.commonAd.AdCodeTable;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.qualarel.rxlib.wdata.AppDriver.show;
import static com.qualarel.rxlib.wdata.AppDriver.text;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    private static RecyclerView recycler(RxPlayerActivity activity) {
        // Each list screen holds its RecyclerView under R.id.recycler.
        return AppDriver.content(activity).getView().findViewById(R.id.recycler);
    }

    /** The colour that the image view at id in row shows, or 0 while it has none. */
    private static int color(View row, int id) {
        BitmapDrawable image = (BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable();
        // Reads the pixel at (2, 2) as the image's colour; 0 means the view has no drawable yet.
        return image == null ? 0 : image.getBitmap().getPixel(2, 2);
    }

    private static View row(RecyclerView list, int position) {
        // The position must already be laid out, because findViewHolderForAdapterPosition returns
        // null otherwise; callers wait for enough children first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listShowsSnippetRowsWithImagesAndAdRows() throws Exception {
        RxPlayerActivity activity = AppDriver.start(null);
        RecyclerView list = recycler(activity);
        // Rows can appear before their images, so the wait also requires row 3's image to be set.
        AppDriver.idleUntil(() -> list.getChildCount() >= 4 && color(row(list, 3), R.id.icon_tocitem) != 0, 5000);
        // an ad row first and after every lines_between_moregame (3) entries
        int[] types = {2, 0, 0, 0, 2, 0};
        // Four bundled entries, plus an ad at 0 and another after the third entry, make six rows.
        assertEquals(types.length, list.getAdapter().getItemCount());
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], list.getAdapter().getItemViewType(i));
        }
        // The ad row is a bare TextView.
        assertEquals("Ad", ((TextView) row(list, 0)).getText().toString());
        // The title and the entry's text are joined and cut at 50 characters, with "..." added.
        assertEquals("Castle World: A stone castle with four towers, a m...", text(row(list, 1), R.id.title_tocitem));
        // the entry's own <img>, then the fallback images in turn for entries without one
        assertEquals(0xFFF44336, color(row(list, 1), R.id.icon_tocitem));
        // Rows 2 and 3 have no image of their own, so they get different fallback images in turn.
        assertEquals(0xFF4CAF50, color(row(list, 2), R.id.icon_tocitem));
        assertEquals(0xFF2196F3, color(row(list, 3), R.id.icon_tocitem));

        // restored in a new process, before the menu has loaded again
        ActivityController<RxPlayerActivity> first = Robolectric.buildActivity(RxPlayerActivity.class).setup();
        // The list must be shown before state is saved, so the saved fragment state holds the
        // TocFragment.
        AppDriver.idleUntil(() -> AppDriver.content(first.get()) != null, 5000);
        Bundle saved = new Bundle();
        first.pause().saveInstanceState(saved);
        // Clearing the static menuItems makes the restore behave as in a new process, where
        // statics are gone but the saved Bundle remains.
        RxPlayerActivity.menuItems = null;
        RxPlayerActivity restored = Robolectric.buildActivity(RxPlayerActivity.class).setup(saved).get();
        // The restored list has to fill once the menu loads again, not stay empty or fail.
        AppDriver.idleUntil(() -> RxPlayerActivity.menuItems != null, 5000);
        restored.getSupportFragmentManager().executePendingTransactions();
        assertEquals(types.length, recycler(restored).getAdapter().getItemCount());
    }

    @Test
    public void layoutSettingPicksRowAndAdLayoutsAndSnippetLength() throws Exception {
        RxPlayerActivity activity = AppDriver.start(null);
        // Each case gives the layout setting, the image and ad row height, the snippet length
        // without "...", and the row's root class; for example, 300_250_textoverlay means a
        // 250-high image under text in a FrameLayout with an 80-character snippet.
        Object[][] cases = {{"100_100", 100, 50, LinearLayout.class}, {"50_50", 50, 30, LinearLayout.class},
                {"300_250_textoverlay", 250, 80, FrameLayout.class}, {"300_250_textbottom", 250, 80, LinearLayout.class}};
        for (Object[] c : cases) {
            // Each case loads a table holding only this setting before a new TocFragment reads it.
            AdCodeTable.getInstance().load(new JSONObject().put("wdatalist_layout", c[0]));
            show(activity, TocFragment.newInstance());
            TocFragment.TocAdapter adapter = ((TocFragment) AppDriver.content(activity)).adapter;
            // View type 0 is an entry row; position 1 is the first entry after the ad at 0.
            RecyclerView.ViewHolder entry = adapter.onCreateViewHolder(recycler(activity), 0);
            adapter.onBindViewHolder(entry, 1);
            // The +3 counts the "..." after the cut.
            assertEquals(c[0].toString(), (int) c[2] + 3, text(entry.itemView, R.id.title_tocitem).length());
            assertEquals(c[3], entry.itemView.getClass());
            assertEquals(c[1], entry.itemView.findViewById(R.id.icon_tocitem).getLayoutParams().height);
            // View type 2, an ad row, is as tall as the entry's image.
            assertEquals(c[1], adapter.onCreateViewHolder(recycler(activity), 2).itemView.getLayoutParams().height);
        }
    }

    @Test
    public void rowsAndDrawerItemsOpenTheirScreens() throws Exception {
        RxPlayerActivity activity = AppDriver.start(null);
        // Waits until four rows are laid out, since row() needs their holders.
        AppDriver.idleUntil(() -> recycler(activity).getChildCount() >= 4, 3000);
        // Row 1, Castle World, opens its entry page.
        row(recycler(activity), 1).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(AppDriver.content(activity) instanceof DetailsFragment);
        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
        AppDriver.idleUntil(() -> recycler(activity).getChildCount() >= 4, 3000);
        // Row 3, "[skin] Knight Skins", opens the skin list instead of a page.
        row(recycler(activity), 3).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(AppDriver.content(activity) instanceof SkinListFragment);

        Menu menu = ((NavigationView) activity.findViewById(R.id.nvView)).getMenu();
        // Drawer item 1 opens an entry page on top of the skin list.
        menu.performIdentifierAction(1, 0);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(AppDriver.content(activity) instanceof DetailsFragment);
        // Item 4, "how to install", opens the manual page without a file name, so it lists every
        // type.
        menu.performIdentifierAction(4, 0);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNull(AppDriver.content(activity).getArguments().getString("filename"));
        // The stack holds the skin list, the page and the manual page; the first page was already
        // popped by back.
        assertEquals(3, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void entryPageShowsEntryAndDownloadsInstallableLinks() throws Exception {
        HttpServer server = AppDriver.serve();
        // The port is the one the OS assigned to the local server.
        String site = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            RxPlayerActivity activity = AppDriver.start(null);
            // menuItems holds the bundled entries; entry 0 is Castle World.
            show(activity, DetailsFragment.newInstance(RxPlayerActivity.menuItems.getJSONObject(0)));
            View page = AppDriver.content(activity).getView();
            assertEquals("Castle World", text(page, R.id.details_title));
            WebView web = page.findViewById(R.id.details_web);
            ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(web).getLastLoadDataWithBaseURL();
            assertEquals("file:///android_asset/", loaded.baseUrl);
            // The entry's HTML is passed through with its relative image source.
            assertTrue(loaded.data.contains("<img src=\"castle.png\">"));

            WebViewClient client = shadowOf(web).getWebViewClient();
            // An .html link is left to the web view.
            assertFalse(client.shouldOverrideUrlLoading(web, site + "/more.html"));
            // missing.zip has an installable type, so the client takes it over; the server's 404
            // then makes the download fail.
            assertTrue(client.shouldOverrideUrlLoading(web, site + "/missing.zip"));
            // The toast comes from a callback posted by the download thread, so the looper has to
            // run while that thread works.
            AppDriver.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 3000);
            assertEquals("Could not download missing.zip", ShadowToast.getTextOfLatestToast());
            // A failed download stays on the page.
            assertTrue(AppDriver.content(activity) instanceof DetailsFragment);

            // castle.mcworld is served as WORLD, saved, and then the install screen opens for it.
            assertTrue(client.shouldOverrideUrlLoading(web, site + "/castle.mcworld"));
            AppDriver.idleUntil(() -> AppDriver.content(activity) instanceof RxMcpeInstallFragment, 3000);
            assertEquals("castle.mcworld", AppDriver.content(activity).getArguments().getString("filename"));
            File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "castle.mcworld");
            // The saved file holds exactly the served bytes.
            assertArrayEquals(AppDriver.WORLD, Files.readAllBytes(saved.toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void skinListShowsSkinsAndDownloadOpensInstallScreen() throws Exception {
        RxPlayerActivity activity = AppDriver.start(null);
        show(activity, SkinListFragment.newInstance());
        RecyclerView list = recycler(activity);
        // assets/skins holds two skins; the wait lasts until both rows and the second icon are
        // present.
        AppDriver.idleUntil(() -> list.getChildCount() == 2 && color(row(list, 1), R.id.skinIcon) != 0, 3000);
        // Row titles are the file names without suffix and with spaces for underscores, so
        // forest_ranger.png shows "forest ranger".
        assertEquals("dark knight", text(row(list, 0), R.id.skinTitle));
        assertEquals("forest ranger", text(row(list, 1), R.id.skinTitle));
        assertEquals(0xFF81C784, color(row(list, 1), R.id.skinIcon));

        // The copy is synchronous, so only the fragment transaction has to be executed.
        row(list, 1).findViewById(R.id.download).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals("forest_ranger.png", AppDriver.content(activity).getArguments().getString("filename"));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "forest_ranger.png").isFile());
    }

    @Test
    public void manualPageShowsStepsForTheFileTypeOrForEveryType() throws Exception {
        RxPlayerActivity activity = AppDriver.start(null);
        String[] steps = activity.getResources().getStringArray(R.array.manual_steps);
        show(activity, ManualInstallFragment.newInstance("world.ZIP"));
        // world.ZIP maps to ZIP, whose ordinal 2 picks steps[2], with the file name above it.
        assertEquals("world.ZIP\n\n" + steps[2], text(AppDriver.content(activity).getView(), R.id.manual_text));
        show(activity, ManualInstallFragment.newInstance(null));
        // With no file name, every step text is joined by blank lines.
        assertEquals(String.join("\n\n", steps), text(AppDriver.content(activity).getView(), R.id.manual_text));
    }
}
