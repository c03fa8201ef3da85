/*
 * Runs the public ColorTvSdk calls against a fresh SDK and its stub AdServer. Listeners registered
 * in setUp write each callback into heard as "loaded x", "error x CODE", "chosen url" or "earned n
 * type" lines. Each test waits for a line to appear, then inspects what ColorTvCore keeps, the
 * request log of the stub or the SDK's log. The list is copy-on-write, so entries can be added
 * from other threads while waitFor reads it.
 */
package com.valvozo.android;

import static com.valvozo.android.SdkTestSupport.requests;
import static com.valvozo.android.SdkTestSupport.waitFor;
import static com.valvozo.android.SdkTestSupport.waitForRequests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvozo.android.ColorTvError.ErrorCode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.cards.AdPage;
import app.cards.AdPayloadHandler;
import app.cards.ItemPage;
import app.cards.VastParser;
import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdLoadingTest {

    private final List<String> heard = new CopyOnWriteArrayList<>();
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.freshSdk();
        ColorTvSdk.init(RuntimeEnvironment.getApplication(), "app1");
        ColorTvSdk.registerAdListener(new ColorTvAdListener() {
            public void onAdLoaded(String placement) {
                heard.add("loaded " + placement);
            }

            public void onAdError(String placement, ColorTvError error) {
                heard.add("error " + placement + " " + error.getErrorCode());
            }

            public void onAdClosed(String placement) {
                heard.add("closed " + placement);
            }
        });
        ColorTvSdk.registerContentRecommendationListener(new ColorTvContentRecommendationListener() {
            public void onContentRecommendationLoaded(String videoId) {
                heard.add("loaded " + videoId);
            }

            public void onContentRecommendationError(String videoId, ColorTvError error) {
                heard.add("error " + videoId + " " + error.getErrorCode());
            }

            public void onContentChosen(String videoId, String url) {
                heard.add("chosen " + url);
            }
        });
    }

    private void waitToHear(String line) {
        waitFor(() -> heard.contains(line));
    }

    @Test
    public void loadedAdPageIsKeptWithItsVastResolvedThroughTheWrapper() throws Exception {
        ColorTvSdk.loadAd("menu");
        waitToHear("loaded menu");
        AdPage page = ColorTvCore.getAdPage("menu");
        // The menu page holds five ads, and at least one of them carries VAST.
        assertEquals(5, page.getItems().size());
        AdPage.Ad video = (AdPage.Ad) page.getItems().stream()
                .filter(item -> ((AdPage.Ad) item).getVast() != null).findFirst().get();
        List<String> chain = video.getVast().getChain();
        // Resolving stores every XML document along the way: the wrapper first, then the inline ad
        // that points at the stub's media file.
        assertEquals(2, chain.size());
        assertTrue(VastParser.parse(chain.get(0)).get(0).isWrapper());
        assertEquals(server.url() + "/media/ad.mp4", VastParser.parse(chain.get(1)).get(0).getMediaFiles().get(0).getUrl());
    }

    @Test
    public void errorPageAndNetworkFailureReachTheListenerWithTheirCodes() {
        ColorTvSdk.loadAd("empty");
        // An empty placement gives NO_ADS, and showing a placement that was never loaded gives
        // NO_AD_LOADED.
        waitToHear("error empty NO_ADS");
        ColorTvSdk.showAd("never-loaded");
        waitToHear("error never-loaded NO_AD_LOADED");
        server.stop();
        // With the stub stopped the load fails with NETWORK_ERROR, and no page is kept for menu.
        ColorTvSdk.loadAd("menu");
        waitToHear("error menu NETWORK_ERROR");
        assertNull(ColorTvCore.getAdPage("menu"));
    }

    @Test
    public void failedVastFallsBackToASiblingOrLeavesThePageAndIsReported() throws Exception {
        // The first %s fills the adId and the second names the VAST file that the stub serves.
        String ad = "{\"adId\":\"%s\",\"campaignId\":\"c1\",\"vastTagUrl\":\"" + server.url() + "/vast/%s.xml\"}";
        AdPage page = (AdPage) ItemPage.parse("{\"ads\":[" + String.format(ad, "fallback", "dead-wrapper")
                + "," + String.format(ad, "broken", "missing") + "]}");
        SdkEntryPoint sdk = SdkEntryPoint.EntryPointFactory.getInstance();
        // The client shares the entry point's executor, storage and HTTP connector. The two nulls
        // are passed as they stand.
        SdkServerClient client = new SdkServerClient(sdk.getExecutor(), new ApiClient(), sdk.getStorage(), null,
                null, sdk.getHttpConnector());
        // The payload handler resolves VAST for the page in place. The "broken" ad, whose file is
        // missing, leaves the page, and the "fallback" ad stays.
        AdPayloadHandler.handle(RuntimeEnvironment.getApplication(), client, page);

        assertEquals(1, page.getItems().size());
        List<String> chain = ((AdPage.Ad) page.getItems().get(0)).getVast().getChain();
        // The dead wrapper's entry is cut from the chain when its sibling takes over.
        assertEquals(1, chain.size());
        assertEquals(server.url() + "/media/fallback.mp4",
                VastParser.parse(chain.get(0)).get(0).getMediaFiles().get(0).getUrl());
        waitForRequests("POST /ad/info/app1", 1);
        String report = requests("POST /ad/info/app1").get(0);
        // The dropped ad is reported with statusCode 2. The report text is the failure message, so
        // a mismatch shows the body that was sent.
        assertTrue(report, report.contains("\"aid\":\"broken\"") && report.contains("\"statusCode\":2"));
    }

    @Test
    public void recommendationsAreKeptPerVideoOrReportTheirError() {
        ColorTvSdk.loadContentRecommendation("video-9", "home");
        waitToHear("loaded video-9");
        // Six recommendations are kept under the video id, fetched with one request whose path
        // carries the video id and app id and whose query carries the placement.
        assertEquals(6, ColorTvCore.getRecommendationPage("video-9").getItems().size());
        assertEquals(1, requests("GET /ct/rec/video-9/app1?placement=home").size());
        // The overload without a placement still reports NO_ADS for the empty video id.
        ColorTvSdk.loadContentRecommendation("empty");
        waitToHear("error empty NO_ADS");
    }

    @Test
    public void videoTrackingEventsCarryThePositionOnlyWhenGiven() {
        ColorTvSdk.reportVideoTrackingEvent("video-9", TrackingEventType.VIDEO_STARTED);
        // Only the overload that takes a position adds watchedSeconds to the event body.
        ColorTvSdk.reportVideoTrackingEvent("video-9", TrackingEventType.VIDEO_STOPPED, 42L);
        waitForRequests("POST /ct/evt/app1", 2);
        // Request lines include the exact body, so each line matches only one of the two events.
        assertEquals(1, requests("POST /ct/evt/app1 {\"videoId\":\"video-9\",\"eventType\":\"VIDEO_STARTED\"}").size());
        assertEquals(1, requests("POST /ct/evt/app1 {\"videoId\":\"video-9\",\"eventType\":\"VIDEO_STOPPED\",\"watchedSeconds\":42}").size());
    }

    @Test
    public void currencyListenersHearTheRewardUntilRemovedAndDebugModeLogsDebugLines() {
        OnCurrencyEarnedListener listener = (placement, amount, type) -> heard.add("earned " + amount + " " + type);
        ColorTvSdk.addOnCurrencyEarnedListener(listener);
        // The same listener is added twice, and removal and clearing then follow between the two
        // completions.
        ColorTvSdk.addOnCurrencyEarnedListener(listener);
        ColorTvSdk.setDebugMode(true);
        ColorTvSdk.loadAd("menu");
        waitToHear("loaded menu");
        ColorTvSdk.removeOnCurrencyEarnedListener(listener);
        ColorTvCore.onAdCompleted("menu");
        ColorTvSdk.clearOnCurrencyEarnedListeners();
        ColorTvCore.onAdCompleted("menu");
        // Across both completions, exactly one "earned 10 coins" line may appear.
        assertEquals(1, heard.stream().filter("earned 10 coins"::equals).count());
        // With debug mode on, requests are logged under the ColorTvSdk tag with a "Requesting GET"
        // prefix.
        assertTrue(ShadowLog.getLogsForTag("ColorTvSdk").stream().anyMatch(log -> log.msg.startsWith("Requesting GET")));
    }
}
