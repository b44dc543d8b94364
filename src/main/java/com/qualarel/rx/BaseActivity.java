package com.qualarel.rx;

import android.support.v7.app.AppCompatActivity;
import android.widget.PopupWindow;

import com.qualarel.ads.commonAd.AdCodeTable;

import java.util.Date;

import fullscreen.FullscreenAd;

/**
 * Base of the app's activities: starts loading the ad configuration, holds the fullscreen ad that
 * a subclass makes in initFullscreenAd, the base's popup, and the last show times of ads.
 */
public class BaseActivity extends AppCompatActivity {

    protected FullscreenAd fullscreenAd;
    protected PopupWindow popup;

    protected void loadAdConfig() {
        AdCodeTable.getInstance().load(this);
    }

    /** Subclasses make their fullscreen ad here. */
    protected void initFullscreenAd() {
    }

    protected void loadFullscreenAd() {
        if (fullscreenAd != null) {
            fullscreenAd.load();
        }
    }

    protected boolean isPopupShowing() {
        return popup != null && popup.isShowing();
    }

    protected void hidePopup() {
        popup.dismiss();
    }

    /** Seconds since the epoch of the last saveLastShowTime for key, 0 when never saved. */
    protected long getLastShowTime(String key) {
        return getPreferences(MODE_PRIVATE).getLong(key, 0);
    }

    protected void saveLastShowTime(String key) {
        getPreferences(MODE_PRIVATE).edit().putLong(key, new Date().getTime() / 1000).apply();
    }
}
