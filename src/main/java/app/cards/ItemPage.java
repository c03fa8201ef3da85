/*
 * Parses page JSON from the server into an ItemPage or one of its subclasses. parse picks the
 * subclass by the keys the object has. The base constructor reads the next-page URL and the
 * optional text and background palettes. AutoPlayItemPage fills the item list through getItems,
 * and fields missing from items and palettes fall back to empty strings, NaN or null.
 */
package app.cards;

import android.graphics.Color;

import com.valvozo.android.ui.ItemType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of grid items from the ad server, with the URL of the next page and its colours.
 */
public class ItemPage {

    /**
     * A colour pair; either colour may be null when the page leaves it out.
     */
    public static class Palette {
        private final Integer color;
        private final Integer inverseColor;

        Palette(JSONObject json) {
            color = parseColor(json, "color");
            inverseColor = parseColor(json, "inverseColor");
        }

        private static Integer parseColor(JSONObject json, String name) {
            String value = json.optString(name, "");
            // An absent or empty value gives null; any other text goes to Color.parseColor, whose
            // IllegalArgumentException on an unparseable colour escapes the constructor.
            return value.isEmpty() ? null : Color.parseColor(value);
        }

        public Integer getColor() {
            return color;
        }

        public Integer getInverseColor() {
            return inverseColor;
        }
    }

    /**
     * One grid item and its tracking URLs.
     */
    public static class Item {
        private final ItemType type;
        private final String title;
        private final String description;
        private final Double rating;
        private final List<String> genres;
        private final String impressionUrl;
        private final String clickUrl;
        private final String url;
        private final String imageUrl;

        Item(JSONObject json, ItemType type) throws JSONException {
            this.type = type;
            // optString gives the empty string for absent fields, so these strings are not null
            // when the key is missing.
            title = json.optString("title");
            description = json.optString("description");
            // A missing or non-numeric rating is stored as NaN, not null, boxed into the Double
            // field.
            rating = json.optDouble("rating", Double.NaN);
            // A missing genres array yields an empty list through strings.
            genres = strings(json.optJSONArray("genres"));
            impressionUrl = json.optString("impressionUrl");
            clickUrl = json.optString("clickUrl");
            url = json.optString("url");
            imageUrl = json.optString("imageUrl");
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public Double getRating() {
            return rating;
        }

        public List<String> getGenres() {
            return genres;
        }

        public ItemType getType() {
            return type;
        }

        public String getImpressionUrl() {
            return impressionUrl;
        }

        public String getClickUrl() {
            return clickUrl;
        }

        public String getUrl() {
            return url;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    private final String nextUrl;
    private final List<Item> items = new ArrayList<>();
    private final Palette textPalette;
    private final Palette backgroundPalette;

    ItemPage(JSONObject json) {
        // Passing null as the fallback makes a missing nextUrl null rather than the empty string.
        nextUrl = json.optString("nextUrl", null);
        JSONObject text = json.optJSONObject("textPalette");
        JSONObject background = json.optJSONObject("backgroundPalette");
        // A missing or non-object palette leaves the field null, so callers must check it before
        // reading its colours.
        textPalette = text == null ? null : new Palette(text);
        backgroundPalette = background == null ? null : new Palette(background);
    }

    /**
     * An object with "errorCode" is an ErrorPage, one with "recommendations" an
     * AutoPlayItemPage, any other an AdPage.
     */
    public static ItemPage parse(String json) throws JSONException {
        JSONObject page = new JSONObject(json);
        // errorCode is checked first, so an object with both keys becomes an ErrorPage.
        if (page.has("errorCode")) {
            return new ErrorPage(page);
        } else if (page.has("recommendations")) {
            return new AutoPlayItemPage(page);
        }
        return new AdPage(page);
    }

    static List<String> strings(JSONArray array) throws JSONException {
        // Always a new mutable list that keeps the array's order; it is empty when the array is
        // null.
        List<String> values = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                values.add(array.getString(i));
            }
        }
        return values;
    }

    public String getNextUrl() {
        return nextUrl;
    }

    /**
     * Returns the live list, not a copy; subclass constructors append to it.
     */
    public List<Item> getItems() {
        return items;
    }

    public Palette getTextPalette() {
        return textPalette;
    }

    public Palette getBackgroundPalette() {
        return backgroundPalette;
    }
}
