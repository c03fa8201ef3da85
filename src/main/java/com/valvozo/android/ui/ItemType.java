package com.valvozo.android.ui;

/**
 * The kind of a grid item: an ad or a content recommendation.
 */
public enum ItemType {
    AD,
    RECOMMENDATION
}
