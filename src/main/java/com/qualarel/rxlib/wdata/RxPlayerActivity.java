/*
 * Hosts a navigation drawer whose entries come from a JSON array. onCreate asks for the ad
 * configuration, reads the "gameid" extra and starts polling. When the configuration settles,
 * initViews sets the layout and banners and fetches the JSON: from the network when a game id is
 * present, otherwise from a bundled asset, with the asset also used after a network error. The
 * text lands in jsonContent and is passed to jsonHandler, which parses it into menuItems, builds
 * the drawer menu and shows TocFragment. Later navigation goes through showFragment, which may
 * first show a time-throttled fullscreen ad.
 */
package com.qualarel.rxlib.wdata;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualarel.ads.bannerAd.PTAdAdView;
import com.qualarel.ads.commonAd.AdCodeTable;
import com.qualarel.rx.BaseActivity;
import com.zhouyou.http.cache.model.CacheMode;
import com.zhouyou.http.exception.ApiException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.HttpCallback;
import fullscreen.FullscreenAd;
import fullscreen.FullscreenAdListener;
import http.HttpClient;
import request.HttpRequest;
import tracking.GameConfig;
import tracking.StringCipher;

/**
 * Drawer host whose menu is built from a JSON array and whose content is swapped into flContent.
 * No layout is set until the ad configuration has loaded or failed to load.
 */
public class RxPlayerActivity extends BaseActivity {
    /**
     * Key under which the fullscreen ad's last display time is saved in onAdShown and read in
     * shouldShowFullscreenAd.
     */
    public static String LAST_SHOW_KEY = "last_show_wdatabutton_fullscreen";
    /**
     * Set from the intent extra; null makes initViews use the bundled JSON instead of the network.
     */
    private String gameId = null;
    private DrawerLayout drawerLayout;
    /**
     * Written by loadLocalJson or the network callback and read by jsonHandler, always on the
     * handler's thread after posting.
     */
    private String jsonContent;
    private NavigationView navigationView;
    /**
     * Menu item ids equal array indices, with menuItems.length() reserved for the trailing install
     * entry.
     */
    private int selectedIndex;
    /**
     * Static, so it is shared across instances and replaced each time jsonHandler parses a
     * response.
     */
    protected static JSONArray menuItems;
    private PTAdAdView topBanner;
    private PTAdAdView bottomBanner;
    private TextView menuText;
    private ImageView menuClose;

    private final Handler handler = new Handler();
    // Polls the ad configuration until it has finished loading, then builds the screen.
    Runnable adCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (AdCodeTable.getInstance().getState() == AdCodeTable.ADCODETABLE_STATE.LOAD_SUCCESS) {
                // Dropping any queued copy ensures initViews, and so setContentView, runs once.
                handler.removeCallbacks(adCheckRunnable);
                initViews();
                return;
            } else if (AdCodeTable.getInstance().getState() == AdCodeTable.ADCODETABLE_STATE.NOT_LOADED ||
                    AdCodeTable.getInstance().getState() == AdCodeTable.ADCODETABLE_STATE.LOADING) {
                // Retries every 500 ms while the table is not loaded or loading.
                handler.postDelayed(this, 500);
            } else if (AdCodeTable.getInstance().getState() == AdCodeTable.ADCODETABLE_STATE.LOAD_ERROR) {
                // A load error ends polling; the screen is built with the settings' defaults.
                initViews();
                return;
            }
        }
    };

    /**
     * Lines are joined without separators because readLine strips them, which is harmless for
     * JSON. On an IOException nothing is posted, so the menu stays empty and no TocFragment is
     * shown.
     */
    private void loadLocalJson(final int showType, final int userDelay) {
        AssetManager assets = getAssets();
        String fileName = StringCipher.getInstance().decode("040f080648151f1d1e15");
        try (InputStream input = assets.open(fileName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while((line = reader.readLine()) != null) {
                sb.append(line);
            }
            jsonContent = sb.toString();
            // Parsing is deferred by userDelay milliseconds; every caller here passes 0.
            jsonHandler.sendEmptyMessageDelayed(0, userDelay);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created with the activity, so it runs on the main thread; this lets the network callback
     * hand off work that touches views. The message contents are ignored.
     */
    private Handler jsonHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            try {
                if (jsonContent != null) {
                    // Malformed text throws JSONException, which is logged, leaving the drawer
                    // unbuilt.
                    menuItems = new JSONArray(jsonContent);
                    populateMenu(navigationView);
                    // Committed without addToBackStack, so TocFragment is the base screen and back
                    // from it reaches super.onBackPressed.
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.flContent, TocFragment.newInstance(), "top")
                            .commit();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Each entry's id is its index, and an entry missing "t" is skipped without shifting later
     * ids. Three entries give ids 0, 1 and 2, and "how to install" gets id 3.
     */
    private void populateMenu(final NavigationView navigationView) {
        Menu menu = navigationView.getMenu();
        for (int i = 0; i < menuItems.length(); i++) {
            try {
                menu.add(Menu.NONE, i, Menu.NONE, ((JSONObject) menuItems.get(i)).getString("t"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        menu.add(Menu.NONE, menuItems.length(), Menu.NONE, "how to install");
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // Clearing every item first leaves only the newly selected one checked.
                        uncheckAllItems(navigationView);
                        onMenuItemSelected(menuItem);
                        return true;
                    }
                });
    }

    /**
     * Sends a POST carrying the game id with caching off, so each call goes to the network.
     */
    private void loadRemoteJson(final int userDelay) {
        HttpClient.init(getApplication());
        HttpRequest postRequest = HttpClient
                .post(StringCipher.getInstance().decode("42020b071200015b0a00030c490216001a050f1d074b031c1d"))
                .baseUrl(StringCipher.getInstance().decode("05151a195c4a5c17080f1a0c144b1d1b1a081d0e0708165a0e0e03"))
                .params("gameid", gameId);

        // On error the bundled list is shown instead.
        postRequest.cacheMode(CacheMode.NO_CACHE).execute(new HttpCallback<String>() {
            @Override
            public void onError(ApiException e) {
                // A network failure falls back to the bundled list with the same delay.
                loadLocalJson(0, userDelay);
            }

            @Override
            public void onSuccess(String s) {
                jsonContent = s;
                jsonHandler.sendEmptyMessageDelayed(0, userDelay);
            }
        });
    }

    private void uncheckAllItems(NavigationView navigationView) {
        int size = navigationView.getMenu().size();
        for (int i = 0; i < size; i++) {
            navigationView.getMenu().getItem(i).setChecked(false);
        }
    }

    /**
     * The current time is taken in whole seconds and compared against the stored time. With an
     * interval of 60, a last show at 1000 blocks the ad at 1059 (diff 59) and allows it at 1060.
     */
    private boolean shouldShowFullscreenAd() {
        if (GameConfig.isTestNetwork(this)) {
            return false;
        }

        if (AdCodeTable.getInstance().isAdsDisabled()) {
            return false;
        }

        // fullscreenAd is only created in initViews when ads are enabled, so it can still be null
        // here.
        if (fullscreenAd == null) {
            return false;
        }
        if (fullscreenAd.isReady() == false) {
            return false;
        }

        long lastShownTimeStamp = getLastShowTime(LAST_SHOW_KEY);
        long now = new Date().getTime() / 1000;
        long diff = now - lastShownTimeStamp;
        int intervalSeconds = AdCodeTable.getInt("fullscreen_interval", 60);
        if (diff >= intervalSeconds) {
            return true;
        }

        return false;
    }

    /**
     * An id equal to the array length is the install entry, which opens ManualInstallFragment with
     * no file name. Otherwise a title starting with "[skin]" in any case, such as "[Skin] Pack",
     * opens SkinListFragment, and any other entry passes its JSON object to DetailsFragment.
     */
    private void onMenuItemSelected(MenuItem menuItem) {
        selectedIndex = menuItem.getItemId();
        if (selectedIndex == menuItems.length()) {
            showFragment(ManualInstallFragment.newInstance(null));
        } else {
            try {

                String title = menuItems.getJSONObject(selectedIndex).getString("t");

                Fragment fragment;
                if (title != null && title.toLowerCase().startsWith("[skin]")) {
                    fragment = SkinListFragment.newInstance();
                } else {
                    fragment = DetailsFragment.newInstance(menuItems.getJSONObject(selectedIndex));
                }
                showFragment(fragment);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The item is checked and the drawer closed even when the JSON lookup failed.
        menuItem.setChecked(true);
        drawerLayout.closeDrawers();
    }

    private void setupHomeButton() {
        ImageView home = findViewById(R.id.menu_home);
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHomeClicked();
            }
        });

    }

    private void initViews() {
        // The layout is set only here, after polling, so the view fields stay null until then.
        setContentView(R.layout.drawer_activity);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nvView);

        setupHomeButton();

        menuClose = findViewById(R.id.menu_close);
        menuText = findViewById(R.id.menu_text);

        topBanner = findViewById(R.id.wdatalist_top);
        // With the top banner on, the close icon replaces the menu text; the banner is off when
        // the setting is missing.
        if (AdCodeTable.getBoolean("show_top_banner", false) == true) {
            menuClose.setVisibility(View.VISIBLE);
            topBanner.setVisibility(View.VISIBLE);
            menuText.setVisibility(View.GONE);
        } else {
            menuClose.setVisibility(View.GONE);
            topBanner.setVisibility(View.GONE);
            menuText.setVisibility(View.VISIBLE);
        }

        bottomBanner = findViewById(R.id.wdatalist_bottom);
        if (AdCodeTable.getBoolean("show_bottom_banner", false) == true) {
            bottomBanner.setVisibility(View.VISIBLE);
        } else {
            bottomBanner.setVisibility(View.GONE);
        }

        if (gameId != null) {
            loadRemoteJson(0);
        } else {
            loadLocalJson(0, 0);
        }

        // The fullscreen ad is created and loaded only on a non-test network with ads enabled;
        // otherwise fullscreenAd stays null.
        if (GameConfig.isTestNetwork(this) == false &&
                AdCodeTable.isAdsDisabled() == false) {
            initFullscreenAd();
            loadFullscreenAd();
        }
    }

    protected void onHomeClicked() {
        if (isPopupShowing()) {
            hidePopup();
        }

        drawerLayout.openDrawer(Gravity.START);
    }

    @Override
    protected void initFullscreenAd() {
        super.initFullscreenAd();
        // Only onAdShown records a time, so the interval counts from the ad's last actual display.
        fullscreenAd = new FullscreenAd(this, "wdatabutton_fullscreen", new FullscreenAdListener() {
                    @Override
                    public void onAdLoaded() {

                    }

                    @Override
                    public void onAdFailed() {

                    }

                    @Override
                    public void onAdShown() {
                        saveLastShowTime(LAST_SHOW_KEY);
                    }

                    @Override
                    public void onAdClicked() {

                    }

                    @Override
                    public void onAdClosed() {

                    }
                });
    }

    /**
     * Back first closes an open popup, then pops a pushed fragment, and only leaves the activity
     * when the stack is empty.
     */
    @Override
    public void onBackPressed() {
        if (isPopupShowing()) {
            hidePopup();
            return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the first poll so the configuration state can move on from NOT_LOADED.
        loadAdConfig();

        gameId = getIntent().getStringExtra("gameid");

        // The first poll runs after 10 ms and then repeats every 500 ms until the state settles.
        handler.postDelayed(this.adCheckRunnable, 10);
    }

    @Override
    protected void onDestroy() {
        // Cancels pending polls so initViews is not called on a destroyed activity.
        handler.removeCallbacks(adCheckRunnable);
        super.onDestroy();
    }

    /**
     * The ad, if due, is shown before the swap. Every fragment shown here is added to the back
     * stack, so back returns to the previous content.
     */
    protected void showFragment(Fragment fragment) {
        if(shouldShowFullscreenAd()) {
            fullscreenAd.show(false);
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.flContent, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }
}
