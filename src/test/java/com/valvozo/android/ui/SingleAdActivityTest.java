/*
 * Drives SingleAdActivity under Robolectric through an AdScreens fixture built for the "single"
 * placement. The fixture supplies ads, answers their click and redirect requests and collects the
 * rewards granted. Each test opens the activity for one ad, presses the install button and waits
 * for one of three outcomes. The redirect target opens and the ad completes; the ad's store URL
 * opens when nothing takes that target; or an error toast appears when neither opens, and no
 * reward is given.
 */
package com.valvozo.android.ui;

import static com.valvozo.android.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.valvozo.android.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.cards.AdPage;
import app.cards.ScreenshotPagerAdapter;

@RunWith(RobolectricTestRunner.class)
public class SingleAdActivityTest {
    /**
     * The application's package manager and shadow decide, per test, which view intents resolve
     * and whether an unresolved start is allowed.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AdScreens run;

    @Before
    public void setUp() throws Exception {
        run = new AdScreens("single");
    }

    @Test
    public void installOpensTheRedirectTargetAndCompletesTheAd() {
        // The ad's title, id and screenshot count drive the assertions below.
        AdPage.Ad ad = run.ad(2);
        SingleAdActivity activity = run.open(SingleAdActivity.class, ad);
        assertEquals(ad.getTitle(), ((TextView) activity.findViewById(R.id.tvAppTitle)).getText().toString());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vpScreenshots);
        ScreenshotPagerAdapter screenshots = (ScreenshotPagerAdapter) pager.getAdapter();
        assertEquals(300, screenshots.getCount());
        // Waits until the pager has a current page and that page's progress bar is GONE, meaning
        // its screenshot has loaded, before pressing install.
        waitFor(() -> screenshots.getCurrentView() != null
                && screenshots.getCurrentView().findViewById(R.id.pbScreenshot).getVisibility() == View.GONE);

        activity.findViewById(R.id.btnInstallNow).performClick();
        // The activity finishing marks the end of the install flow, so the request and intent
        // checks below run only after it.
        waitFor(activity::isFinishing);

        assertTrue(run.requested("POST /track/click/" + ad.getAdId()));
        // The redirect is fetched with a sessionId parameter issued for this run.
        assertTrue(run.requested("GET /redirect/" + ad.getAdId() + "?sessionId=s-"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The redirect resolves to a market URI built from the ad id, and that URI is the data of
        // the activity that was started.
        assertEquals("market://details?id=com.example." + ad.getAdId(), opened.getDataString());
        // One reward, labelled with placement and amount, is recorded on success.
        assertEquals(List.of("single 10 coins"), run.rewards);
    }

    @Test
    public void storeUrlOpensWhenNoAppTakesTheRedirectTarget() throws Exception {
        String store = "https://store.example/apps/s2";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), browser);
        // With activity checking on, Robolectric throws ActivityNotFoundException for any start
        // that no activity resolves, so only the store URL registered above can open.
        shadowOf(app).checkActivities(true);
        String base = run.server.url();
        // The ad has click and redirect endpoints on the fixture's server, a storeUrl, and no
        // screenshots.
        AdPage.Ad ad = run.addAd("{\"title\":\"Store ad\",\"adId\":\"store_ad\",\"campaignId\":\"c\","
                + "\"clickUrl\":\"" + base + "/track/click/store_ad\",\"url\":\"" + base + "/redirect/store_ad\","
                + "\"storeUrl\":\"" + store + "\",\"screenshots\":[]}");
        SingleAdActivity activity = run.open(SingleAdActivity.class, ad);

        activity.findViewById(R.id.btnInstallNow).performClick();
        waitFor(activity::isFinishing);

        // The store URL is started once the redirect target fails, and the reward is still
        // granted.
        assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(List.of("single 10 coins"), run.rewards);
    }

    @Test
    public void failureShowsTheErrorWhenNeitherTheTargetNorTheStoreOpens() {
        // Nothing is registered, so with checking on both the redirect target and the store URL
        // fail to start.
        shadowOf(app).checkActivities(true);
        SingleAdActivity activity = run.open(SingleAdActivity.class, run.ad(2));
        View install = activity.findViewById(R.id.btnInstallNow);

        install.performClick();
        // The install button is re-enabled only after the attempt fails, so waiting for it marks
        // the end of that attempt.
        waitFor(install::isEnabled);

        assertEquals("App could not be opened", ShadowToast.getTextOfLatestToast());
        // On failure the loader overlay is removed, the activity stays open and no reward is
        // recorded.
        assertNull(activity.findViewById(R.id.layoutLoader));
        assertFalse(activity.isFinishing());
        assertTrue(run.rewards.isEmpty());
    }
}
