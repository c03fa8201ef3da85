/*
 * Parses a JSON ad page. The constructor reads an optional "reward" object and an optional "ads"
 * array, and turns each array element into an Ad added to the inherited item list. Each Ad reads
 * its fields with org.json's opt getters, so a missing string field becomes "" and a missing
 * review count becomes -1. A non-empty vastTagUrl yields a VastTag whose chain starts empty and is
 * later replaced whole through setChain.
 */
package app.cards;

import com.valvozo.android.ui.ItemType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of ads, with the reward the user earns for completing one of them, if any.
 */
public class AdPage extends ItemPage {

    /**
     * One ad: an app to install, a contact form, or a VAST video.
     */
    public static class Ad extends ItemPage.Item implements app.cards.Ad, app.cards.Ad.Info {
        private final String adId;
        private final String campaignId;
        private final String backgroundUrl;
        private final String iconUrl;
        private final String price;
        private final int reviewCount;
        private final ContactInfo contactInfo;
        private final String storeUrl;
        private final String eventName;
        private final List<String> screenshots;
        private final VastTag vast;

        /**
         * No field here needs its key: the opt getters fill absent ones with defaults.
         */
        Ad(JSONObject json) throws JSONException {
            super(json, ItemType.AD);
            adId = json.optString("adId");
            campaignId = json.optString("campaignId");
            backgroundUrl = json.optString("backgroundUrl");
            iconUrl = json.optString("iconUrl");
            price = json.optString("price");
            // -1 is the default when the key is missing, which getReviewCount reports as "no
            // count".
            reviewCount = json.optInt("reviewCount", -1);
            // A ContactInfo is built even when contactType is missing, from the empty string.
            contactInfo = new ContactInfo(json.optString("contactType"));
            storeUrl = json.optString("storeUrl");
            eventName = json.optString("eventName");
            screenshots = strings(json.optJSONArray("screenshots"));
            String vastTagUrl = json.optString("vastTagUrl");
            // An empty or missing vastTagUrl means getVast returns null, which is how callers tell
            // a VAST video ad from the others.
            vast = vastTagUrl.isEmpty() ? null : new VastTag(vastTagUrl);
        }

        public String getBackgroundUrl() {
            return backgroundUrl;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getPrice() {
            return price;
        }

        /**
         * Negative when the ad gives no count.
         */
        public int getReviewCount() {
            return reviewCount;
        }

        public ContactInfo getContactInfo() {
            return contactInfo;
        }

        public String getStoreUrl() {
            return storeUrl;
        }

        public String getEventName() {
            return eventName;
        }

        public List<String> getScreenshots() {
            return screenshots;
        }

        @Override
        public String getAdId() {
            return adId;
        }

        @Override
        public String getCampaignId() {
            return campaignId;
        }

        @Override
        public Vast getVast() {
            return vast;
        }
    }

    private static class VastTag implements app.cards.Ad.Vast {
        private final String tagUrl;
        /**
         * Starts as an empty list, so an unresolved tag reads as an empty chain; volatile, so a
         * chain set on another thread is seen by later readers.
         */
        private volatile List<String> chain = new ArrayList<>();

        VastTag(String tagUrl) {
            this.tagUrl = tagUrl;
        }

        @Override
        public String getTagUrl() {
            return tagUrl;
        }

        @Override
        public void setChain(List<String> chain) {
            // Replaces the reference with the given list; the list is not copied.
            this.chain = chain;
        }

        @Override
        public List<String> getChain() {
            return chain;
        }
    }

    private final int rewardAmount;
    private final String currencyType;

    AdPage(JSONObject json) throws JSONException {
        super(json);
        JSONObject reward = json.optJSONObject("reward");
        // Without a "reward" object the amount is 0 and the currency null; a reward without
        // "amount" also gives 0.
        rewardAmount = reward == null ? 0 : reward.optInt("amount");
        currencyType = reward == null ? null : reward.optString("currencyType");
        JSONArray ads = json.optJSONArray("ads");
        // A missing "ads" array adds no items; getJSONObject throws JSONException if an element is
        // not an object.
        for (int i = 0; ads != null && i < ads.length(); i++) {
            getItems().add(new Ad(ads.getJSONObject(i)));
        }
    }

    /**
     * 0 when the page carries no reward.
     */
    public int getRewardAmount() {
        return rewardAmount;
    }

    public String getCurrencyType() {
        return currencyType;
    }
}
