// Stand-in for the ad SDK's fullscreen ad callbacks.
package fullscreen;

public interface FullscreenAdListener {
    void onAdLoaded();

    void onAdFailed();

    void onAdShown();

    void onAdClicked();

    void onAdClosed();
}
