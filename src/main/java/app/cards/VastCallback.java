package app.cards;

import com.valvozo.android.ColorTvError;

/**
 * The outcome of resolving an ad's VAST tag.
 */
public interface VastCallback {
    void onLoaded(Ad ad);

    void onError(ColorTvError.ErrorCode errorCode, String message);
}
