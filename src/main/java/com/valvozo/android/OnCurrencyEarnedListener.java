package com.valvozo.android;

/**
 * Told when the user completes an ad of a page that carries a reward.
 */
public interface OnCurrencyEarnedListener {
    void onCurrencyEarned(String placement, int currencyAmount, String currencyType);
}
