package app.cards;

import android.content.Context;

import com.valvozo.android.ColorTvError;
import com.valvozo.android.SdkServerClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Prepares a loaded ad page: resolves the VAST tag of each video ad before the page is used.
 */
public final class AdPayloadHandler {

    private static final long VAST_TIMEOUT_SECONDS = 30;

    private AdPayloadHandler() {
    }

    /**
     * Blocks until every VAST ad has resolved, so it must not run on the main thread. An ad whose
     * VAST fails is reported to the server with the error's code and taken off the page.
     */
    public static void handle(Context context, final SdkServerClient serverClient, AdPage page) {
        List<AdPage.Ad> videoAds = new ArrayList<>();
        for (ItemPage.Item item : page.getItems()) {
            if (item instanceof AdPage.Ad && ((AdPage.Ad) item).getVast() != null) {
                videoAds.add((AdPage.Ad) item);
            }
        }
        final CountDownLatch done = new CountDownLatch(videoAds.size());
        for (final AdPage.Ad ad : videoAds) {
            serverClient.loadVast(ad, new VastCallback() {
                @Override
                public void onLoaded(Ad loaded) {
                    done.countDown();
                }

                @Override
                public void onError(ColorTvError.ErrorCode errorCode, String message) {
                    Logger.warn("VAST ad " + ad.getAdId() + " left out: " + message);
                    serverClient.reportAdStatus(ad, errorCode.getCode());
                    done.countDown();
                }
            });
        }
        try {
            if (!done.await(VAST_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                Logger.warn("Timed out while loading VAST ads");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // A resolved ad has its chain; the others, failed or still loading, leave the page.
        for (AdPage.Ad ad : videoAds) {
            if (ad.getVast().getChain().isEmpty()) {
                page.getItems().remove(ad);
            }
        }
    }
}
