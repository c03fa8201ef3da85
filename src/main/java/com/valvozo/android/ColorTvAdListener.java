package com.valvozo.android;

/**
 * Told on the main thread what happens to the ads of each placement.
 */
public interface ColorTvAdListener {
    void onAdLoaded(String placement);

    void onAdError(String placement, ColorTvError colorTvError);

    void onAdClosed(String placement);
}
