/*
 * Builds a recommendations page. The superclass constructor reads the next URL and the palettes,
 * then each entry of the required recommendations array becomes an Item of type RECOMMENDATION.
 * Items are appended to the inherited list in array order.
 */
package app.cards;

import com.valvozo.android.ui.ItemType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of content recommendations whose first item may be chosen automatically after a delay.
 */
public class AutoPlayItemPage extends ItemPage {

    private final boolean autoPlay;
    private final int autoPlaySeconds;

    AutoPlayItemPage(JSONObject json) throws JSONException {
        super(json);
        autoPlay = json.optBoolean("autoPlay", false);
        autoPlaySeconds = json.optInt("autoPlaySeconds", 0);
        // getJSONArray throws JSONException when recommendations is missing or not an array, so no
        // page is built.
        JSONArray recommendations = json.getJSONArray("recommendations");
        for (int i = 0; i < recommendations.length(); i++) {
            getItems().add(new Item(recommendations.getJSONObject(i), ItemType.RECOMMENDATION));
        }
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public int getAutoPlaySeconds() {
        return autoPlaySeconds;
    }
}
