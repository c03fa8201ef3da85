package com.valvozo.android;

/**
 * Told on the main thread what happens to the content recommendations for each video.
 */
public interface ColorTvContentRecommendationListener {
    void onContentRecommendationLoaded(String videoId);

    void onContentRecommendationError(String videoId, ColorTvError colorTvError);

    /**
     * The user chose a recommendation shown for videoId; url is the content to play.
     */
    void onContentChosen(String videoId, String url);
}
