/*
 * Drives ContentGridActivity through the public SDK calls: load an ad placement or a
 * recommendation video id, wait for the loaded callback, show it, then build the started grid with
 * Robolectric and lay it out. The listeners registered in setUp append short strings to heard.
 * Each test checks the grid's cards, clicks and closing against that log and against the requests
 * the test server received. Main-looper time is advanced by hand for focus animations and the
 * featured countdown.
 */
package com.valvozo.android.ui;

import static com.valvozo.android.SdkTestSupport.requests;
import static com.valvozo.android.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvozo.android.ColorTvAdListener;
import com.valvozo.android.ColorTvContentRecommendationListener;
import com.valvozo.android.ColorTvCore;
import com.valvozo.android.ColorTvError;
import com.valvozo.android.ColorTvSdk;
import com.valvozo.android.R;
import com.valvozo.android.SdkTestSupport;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.cards.AdPage;
import app.cards.ItemPage;

@RunWith(RobolectricTestRunner.class)
public class ContentGridActivityTest {
    /** What the listeners heard, e.g. "loaded main", "closed main", "chosen v1 <url>". */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // freshSdk must run before init so that the new server's URL is in place and the previous
        // test's singletons are gone.
        SdkTestSupport.freshSdk();
        ColorTvSdk.init(RuntimeEnvironment.getApplication(), "grid-app");
        // Ad and recommendation events go into one log; the placement and video ids in these tests
        // differ, so their entries cannot be confused.
        ColorTvSdk.registerAdListener(new ColorTvAdListener() {
            @Override public void onAdLoaded(String placement) { heard.add("loaded " + placement); }
            @Override public void onAdError(String placement, ColorTvError error) { heard.add("error " + placement); }
            @Override public void onAdClosed(String placement) { heard.add("closed " + placement); }
        });
        ColorTvSdk.registerContentRecommendationListener(new ColorTvContentRecommendationListener() {
            @Override public void onContentRecommendationLoaded(String videoId) { heard.add("loaded " + videoId); }
            @Override public void onContentRecommendationError(String videoId, ColorTvError error) { heard.add("error " + videoId); }
            @Override public void onContentChosen(String videoId, String url) { heard.add("chosen " + videoId + " " + url); }
        });
    }

    /** showAd (or showContentRecommendation) after the load; the grid it starts, resumed and laid out. */
    private ContentGridActivity show(String id, boolean ad) {
        if (ad) {
            ColorTvSdk.loadAd(id);
        } else {
            ColorTvSdk.loadContentRecommendation(id);
        }
        // Loads complete on the SDK's network threads, so show is only called after the matching
        // loaded entry appears.
        waitFor(() -> heard.contains("loaded " + id));
        if (ad) {
            ColorTvSdk.showAd(id);
        } else {
            ColorTvSdk.showContentRecommendation(id);
        }
        // The show calls start the grid from the application context, so the intent is taken from
        // the application's started-activity queue.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ContentGridActivity.class.getName(), intent.getComponent().getClassName());
        // setup creates, starts and resumes the grid; the idle afterwards runs the layout and
        // posted work so that the cards exist.
        ActivityController<ContentGridActivity> controller = Robolectric.buildActivity(ContentGridActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static RecyclerView grid(ContentGridActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.rvGrid);
    }

    /** The cards on screen show the page's items, position by position. */
    private static void assertCardsShow(RecyclerView grid, List<ItemPage.Item> items) {
        // At least four attached cards are required, so the check cannot pass on an empty or
        // barely laid out grid.
        assertTrue(grid.getChildCount() >= 4);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // The adapter position, not the child index, picks the expected item, because the
            // recycler's first child need not be position 0.
            int position = grid.getChildAdapterPosition(grid.getChildAt(i));
            TextView title = (TextView) grid.getChildAt(i).findViewById(R.id.tvTitle);
            assertEquals(items.get(position).getTitle(), title.getText().toString());
        }
    }

    @Test
    public void showAdOpensTheGridWithTheLoadedAdsAndTheirImages() {
        RecyclerView grid = grid(show("main", true));
        AdPage page = ColorTvCore.getAdPage("main");
        // Page 1 has 5 ads: the grid fetches page 2 and keeps an even 8.
        waitFor(() -> grid.getAdapter().getItemCount() == 8);
        assertCardsShow(grid, page.getItems());
        ImageView background = (ImageView) grid.getChildAt(0).findViewById(R.id.ivBackground);
        // The image loads off the main thread; once the first card shows a bitmap, exactly one
        // request for it is expected, so the image is not fetched twice.
        waitFor(() -> background.getDrawable() instanceof BitmapDrawable);
        assertEquals(1, requests("GET /img/bg-main_1_1.png").size());
    }

    /** Once the focus animations have ended, the action label stands out from its button. */
    @Test
    public void aFocusedAdCardShowsItsActionButton() {
        View card = grid(show("main", true)).findViewHolderForAdapterPosition(2).itemView;
        // The card is focused and a second of looper time passes, so that the focus animations
        // finish before the colours are read.
        card.requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView label = (TextView) card.findViewById(R.id.tvActionText);
        Drawable button = card.findViewById(R.id.llActionButton).getBackground();
        // The button's colour comes from its background's colour filter, and the label's text
        // colour must differ from it, or the label would blend into the button.
        assertNotEquals(((PorterDuffColorFilter) button.getColorFilter()).getColor(), label.getCurrentTextColor());
    }

    @Test
    public void clickingAnAdOpensTheScreenOfItsKind() {
        ContentGridActivity activity = show("main", true);
        AdPage page = ColorTvCore.getAdPage("main");
        // The first ad is the VAST one, the second the contact one, the third an app ad.
        waitFor(() -> !((AdPage.Ad) page.getItems().get(0)).getVast().getChain().isEmpty());
        Class<?>[] screens = {VideoAdActivity.class, EngagementFormActivity.class, SingleAdActivity.class};
        for (int i = 0; i < screens.length; i++) {
            grid(activity).findViewHolderForAdapterPosition(i).itemView.performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals("main", intent.getStringExtra(ContentGridActivity.EXTRA_PLACEMENT));
            assertEquals(i, intent.getIntExtra(ContentGridActivity.EXTRA_AD_INDEX, -1));
        }
    }

    @Test
    public void closingTellsTheAdListener() {
        ContentGridActivity activity = show("main", true);
        // The close button finishes the grid and reports onAdClosed, which must be the last event
        // heard.
        activity.findViewById(R.id.ivClose).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("closed main", heard.get(heard.size() - 1));
    }

    @Test
    public void showContentRecommendationOpensTheRecommendationGrid() {
        RecyclerView grid = grid(show("v1", false));
        // Unlike the ad grid, the recommendation count is checked at once, with no wait for
        // further items.
        assertEquals(6, grid.getAdapter().getItemCount());
        assertCardsShow(grid, ColorTvCore.getRecommendationPage("v1").getItems());
    }

    @Test
    public void aClickedRecommendationReachesTheListener() {
        ContentGridActivity activity = show("v1", false);
        ItemPage.Item item = ColorTvCore.getRecommendationPage("v1").getItems().get(3);
        // A click finishes the grid and reports the item's URL to onContentChosen; the click
        // tracking request goes out asynchronously, so it is polled.
        grid(activity).findViewHolderForAdapterPosition(3).itemView.performClick();
        assertTrue(activity.isFinishing());
        assertEquals("chosen v1 " + item.getUrl(), heard.get(heard.size() - 1));
        waitFor(() -> !requests("POST /track/click/v1_r1_4").isEmpty());
    }

    @Test
    public void theFeaturedRecommendationIsChosenAfterItsCountdown() {
        ContentGridActivity activity = show("v1", false);
        ItemPage.Item featured = ColorTvCore.getRecommendationPage("v1").getItems().get(0);
        // The page asks for 5 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(heard.stream().noneMatch(h -> h.startsWith("chosen")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("chosen v1 " + featured.getUrl(), heard.get(heard.size() - 1));
        assertTrue(activity.isFinishing());
    }
}
