package app.cards;

import java.util.List;

/**
 * An ad that may carry a VAST video.
 */
public interface Ad {

    /**
     * Returns null when the ad has no VAST tag.
     */
    Vast getVast();

    interface Info {
        String getAdId();

        String getCampaignId();
    }

    /**
     * A VAST tag and the chain of VAST ads (as XML) that resolving it walked, the playable one
     * last.
     */
    interface Vast {
        String getTagUrl();

        void setChain(List<String> chain);

        List<String> getChain();
    }
}
