/*
 * Drives ItemGridAdapter inside a Robolectric activity, backed by a fresh SDK and its stub server.
 * The show helper parses page JSON with ItemPage.parse, lays the grid out with
 * ContentLayoutManager and idles the main looper before tests inspect cards. The tests cover
 * per-position impressions, paging that keeps an even item count, retries of unreadable pages,
 * rebinding of recycled cards and the featured autoplay countdown. Network effects are read from
 * SdkTestSupport's request log, waitFor and settle give background work time to finish, clicks
 * collect in chosen, and the end of paging shows in status.
 */
package app.cards;

import static com.valvozo.android.SdkTestSupport.requests;
import static com.valvozo.android.SdkTestSupport.waitFor;
import static com.valvozo.android.SdkTestSupport.waitForRequests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valvozo.android.ColorTvSdk;
import com.valvozo.android.R;
import com.valvozo.android.SdkTestSupport;
import com.valvozo.android.ui.ContentLayoutManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class ItemGridAdapterTest {
    private final List<ItemPage.Item> chosen = new ArrayList<>();
    /**
     * An empty subclass is enough here because the tests only read its exhausted flag.
     */
    private final ItemGridAdapter.LoadStatus status = new ItemGridAdapter.LoadStatus() {
    };
    private AdServer server;
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.freshSdk();
        ColorTvSdk.init(RuntimeEnvironment.getApplication(), "grid-app");
    }

    /** An ad page of count ads titled "Ad 1"..., each with its own impression URL. */
    private String ads(int count, String nextUrl) {
        // For example, ads(2, "") gives {"nextUrl":"","ads":[{"title":"Ad
        // 1","impressionUrl":".../track/impression/a1"},{"title":"Ad 2",...a2}]}. A comma is
        // written only before the second and later entries.
        StringBuilder ads = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            ads.append(i > 1 ? "," : "").append("{\"title\":\"Ad ").append(i).append("\",\"impressionUrl\":\"")
                    .append(server.url()).append("/track/impression/a").append(i).append("\"}");
        }
        return "{\"nextUrl\":\"" + nextUrl + "\",\"ads\":[" + ads + "]}";
    }

    private static String recommendations(boolean autoPlay, int seconds) {
        // The boolean and the seconds go in as bare JSON literals. The three recommendations
        // always come in the same order, with "One" first.
        return "{\"autoPlay\":" + autoPlay + ",\"autoPlaySeconds\":" + seconds
                + ",\"recommendations\":[{\"title\":\"One\"},{\"title\":\"Two\"},{\"title\":\"Three\"}]}";
    }

    /** The grid as the grid screen builds it, over the page, laid out in an activity. */
    private ItemGridAdapter show(String page) throws Exception {
        // setup() takes the activity through its lifecycle, so the grid can be attached and laid
        // out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        grid = new RecyclerView(activity);
        grid.setLayoutManager(new ContentLayoutManager());
        ItemGridAdapter adapter = new ItemGridAdapter(ItemPage.parse(page), new ItemGridAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View itemView, ItemPage.Item item) {
                chosen.add(item);
            }
        }, status);
        grid.setAdapter(adapter);
        activity.setContentView(grid);
        // Idling runs the pending layout and binding, so cards and their first impressions exist
        // when show returns.
        shadowOf(Looper.getMainLooper()).idle();
        return adapter;
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void settle() throws InterruptedException {
        // The sleep lets background requests run, and the idle then delivers whatever they posted
        // to the main looper. Tests call this before exact counts so that late duplicate requests
        // are also seen.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachPositionSendsItsImpressionOnce() throws Exception {
        show(ads(6, ""));
        // The last visible position plus one is the number of cards on screen. It must lie between
        // 2 and 5 so that some ads start off screen.
        int onScreen = ((ContentLayoutManager) grid.getLayoutManager()).findLastVisiblePosition() + 1;
        assertTrue(onScreen >= 2 && onScreen < 6);
        // At first only the cards on screen send impressions.
        waitForRequests("POST /track/impression/", onScreen);
        // Scrolling to the end, back and to the end again binds the later positions and then
        // rebinds the earlier ones.
        grid.scrollBy(10000, 0);
        grid.scrollBy(-10000, 0);
        grid.scrollBy(10000, 0);
        waitForRequests("POST /track/impression/", 6);
        settle();
        List<String> sent = requests("POST /track/impression/");
        // Six requests, all of them distinct, mean a1 through a6 were each sent exactly once
        // despite the rebinding.
        assertEquals(6, sent.size());
        assertEquals(6, new HashSet<>(sent).size());
    }

    @Test
    public void pagingKeepsAnEvenCount() throws Exception {
        // Seven ads plus a next URL leave 6 shown, because an odd trailing item is held back while
        // more pages may come.
        ItemGridAdapter adapter = show(ads(7, server.url() + "/ad/more?placement=p&page=2"));
        // The seventh ad waits for the next page.
        assertEquals(6, adapter.getItemCount());
        // A one-element array lets the anonymous observer add to a count that the test reads
        // afterwards.
        int[] inserted = {0};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] += itemCount;
            }
        });
        // Focus moves within the last row before page 2 arrives: it is asked for once.
        grid.findViewHolderForAdapterPosition(5).itemView.requestFocus();
        grid.findViewHolderForAdapterPosition(4).itemView.requestFocus();
        grid.findViewHolderForAdapterPosition(5).itemView.requestFocus();
        // Page 2 has 4 ads: 7 + 4 = 11, of which 10 are shown.
        waitFor(() -> adapter.getItemCount() == 10);
        settle();
        // A single request for page 2, despite three focus moves, shows that a fetch already in
        // flight is not repeated.
        assertEquals(1, requests("GET /ad/more?placement=p&page=2").size());
        // Four insertions take the count from 6 to 10.
        assertEquals(4, inserted[0]);
        grid.scrollBy(10000, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The held ad comes first, then the new page; its fourth ad waits in turn.
        String[] titles = {"Ad 7", "App ad 1 for p", "App ad 2 for p", "App ad 3 for p"};
        for (int i = 0; i < titles.length; i++) {
            // Positions 6 to 9 are the first cards after the original six.
            View card = grid.findViewHolderForAdapterPosition(6 + i).itemView;
            assertEquals(titles[i], ((TextView) card.findViewById(R.id.tvTitle)).getText().toString());
        }
    }

    @Test
    public void aLastPageShowsTheOddLastItem() throws Exception {
        // 3 items fetch page 2, which holds 4 and gives an empty next URL: all 7 are shown.
        ItemGridAdapter adapter = show("{\"nextUrl\":\"" + server.url() + "/ct/more?videoId=v1&page=2\","
                + "\"recommendations\":[{\"title\":\"One\"},{\"title\":\"Two\"},{\"title\":\"Three\"}]}");
        waitFor(() -> adapter.getItemCount() == 7);
    }

    @Test
    public void aRecycledCardShowsWhatItsNextAdHas() throws Exception {
        ItemGridAdapter adapter = show("{\"ads\":[{\"title\":\"Bare\"},"
                + "{\"title\":\"Full\",\"rating\":4.2,\"price\":\"Free\",\"reviewCount\":7}]}");
        // The holder is created and bound by hand with view type 0, outside the grid's own
        // recycling.
        BaseItemViewHolder holder = adapter.createItemViewHolder(grid, 0);
        adapter.onBindViewHolder(holder, 0);
        // The rating, price and review views must all be visible after the rebind, so anything
        // that binding "Bare" hid has to be shown again for "Full".
        adapter.onViewRecycled(holder);
        adapter.onBindViewHolder(holder, 1);
        for (int id : new int[] {R.id.tvRating, R.id.ivRatingStar, R.id.vContentSeparator1, R.id.tvAppPrice,
                R.id.vContentSeparator2, R.id.ivReviewIcon, R.id.tvReview}) {
            assertEquals(View.VISIBLE, holder.itemView.findViewById(id).getVisibility());
        }
    }

    @Test
    public void aNoAdsPageEndsThePaging() throws Exception {
        ItemGridAdapter adapter = show(ads(2, server.url() + "/ad/more?placement=p&page=3"));
        // Paging stops when page 3 comes back without ads.
        waitFor(() -> status.exhausted);
        settle();
        // The single "GET /ad/more" request shows that paging ended after page 3. The two original
        // ads stay, since an even count needs no holding back.
        assertEquals(1, requests("GET /ad/more").size());
        assertEquals(2, adapter.getItemCount());
    }

    @Test
    public void anUnreadablePageIsRetriedThreeTimes() throws Exception {
        // An image where a page should be: the answer does not parse.
        show(ads(2, server.url() + "/img/not-a-page.png"));
        waitFor(() -> status.exhausted);
        settle();
        // Four requests are the first attempt plus three retries.
        assertEquals(4, requests("GET /img/not-a-page.png").size());
    }

    @Test
    public void aPausedCountdownChoosesNothingUntilResumed() throws Exception {
        // Autoplay is set to 3 seconds with "One" as the first recommendation.
        ItemGridAdapter adapter = show(recommendations(true, 3));
        adapter.resumeFeatured();
        // Two of the three seconds pass before the pause, and the following ten seconds must
        // choose nothing.
        idleFor(2000);
        adapter.pauseFeatured();
        idleFor(10000);
        assertTrue(chosen.isEmpty());
        adapter.resumeFeatured();
        // Another 1.5 s brings the total to 3.5 s, past the 3-second mark, so "One" is chosen. A
        // countdown restarted from 3 s would still have 1.5 s left at this point.
        idleFor(1500);
        assertEquals(1, chosen.size());
        assertEquals("One", chosen.get(0).getTitle());
    }

    @Test
    public void noAutoPlayWhenThePageAsksNoneOrGivesZeroSeconds() throws Exception {
        // One page turns autoplay off, and the other turns it on with zero seconds. Neither may
        // choose anything, and both must hide the timer on the featured card at position 0.
        for (String page : new String[] {recommendations(false, 3), recommendations(true, 0)}) {
            ItemGridAdapter adapter = show(page);
            adapter.resumeFeatured();
            idleFor(10000);
            assertTrue(chosen.isEmpty());
            View timer = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvTimer);
            assertEquals(View.GONE, timer.getVisibility());
        }
    }
}
