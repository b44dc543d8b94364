// Stand-in for the ad SDK's fullscreen ad. There is no ad network: load makes it ready, and show
// reports the ad as shown and closed at once.
package fullscreen;

import android.content.Context;

public class FullscreenAd {

    private final FullscreenAdListener listener;
    private boolean ready;

    public FullscreenAd(Context context, String placement, FullscreenAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        ready = true;
        listener.onAdLoaded();
    }

    public boolean isReady() {
        return ready;
    }

    public void show(boolean immediately) {
        listener.onAdShown();
        listener.onAdClosed();
    }
}
