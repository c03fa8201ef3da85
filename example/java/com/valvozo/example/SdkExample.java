/*
 * Runs one JUnit test under Robolectric in which a host activity drives the SDK against a local ad
 * server, then prints what the app heard and how many requests the server got. HostActivity
 * registers itself as every SDK listener, and each callback goes through hear. hear prints the
 * line and appends it to the shared heard list. launched and the waits in run poll that list, so
 * run clears it before the second launch. showGrid and clickCard each take the intent of the next
 * started activity and build the screen it names, so each must follow the SDK call or click that
 * started that screen.
 */
package com.valvozo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.valvozo.android.ColorTvAdListener;
import com.valvozo.android.ColorTvContentRecommendationListener;
import com.valvozo.android.ColorTvError;
import com.valvozo.android.ColorTvSdk;
import com.valvozo.android.OnCurrencyEarnedListener;
import com.valvozo.android.R;
import com.valvozo.android.SdkEntryPoint;
import com.valvozo.android.SdkTestSupport;
import com.valvozo.android.TrackingEventType;
import com.valvozo.android.storage.LocalStorage;
import com.valvozo.android.storage.UserProfile;
import com.valvozo.android.ui.ContentGridActivity;
import com.valvozo.android.ui.EngagementFormActivity;
import com.valvozo.android.ui.SingleAdActivity;
import com.valvozo.android.ui.VideoAdActivity;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import stubs.AdServer;

/**
 * The SDK's short example, started by `mvn -q test-compile exec:exec@example`: a host app's
 * activity that uses ColorTvSdk as an app would, run under Robolectric against the stand-in ad
 * server (stubs.AdServer) that this program starts on 127.0.0.1. Lines starting with [host] are the
 * listener calls the app hears; lines starting with [ad-server] are the requests the server
 * received.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    /**
     * A copy-on-write list lets the predicates in run iterate with streams while hear appends,
     * with no ConcurrentModificationException; it is static, so its contents outlive each
     * activity.
     */
    static final List<String> heard = new CopyOnWriteArrayList<>();

    /**
     * Runs the test class through JUnitCore rather than a test runner and prints the stack trace
     * of each failure; the exit status is 0 only when every test passed, so the command that
     * starts it fails otherwise.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(SdkExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Every listener callback lands here; the exact text added to heard is what launched and run
     * match, so changing a callback's format breaks their waits.
     */
    static void hear(String line) {
        System.out.println("[host] " + line);
        heard.add(line);
    }

    /**
     * The host app's screen.
     */
    public static class HostActivity extends Activity
            implements ColorTvAdListener, ColorTvContentRecommendationListener, OnCurrencyEarnedListener {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The listeners are registered before the three loads below, so each load's answer has
            // a receiver in this activity.
            ColorTvSdk.setDebugMode(true);
            ColorTvSdk.init(this, "example-app");
            ColorTvSdk.registerAdListener(this);
            ColorTvSdk.registerContentRecommendationListener(this);
            ColorTvSdk.addOnCurrencyEarnedListener(this);

            ColorTvSdk.setUserId("player-1");
            UserProfile profile = ColorTvSdk.getUserProfile();
            profile.setAge(28);
            profile.setGender("female");
            profile.setKeywords("racing,puzzle");
            ColorTvSdk.setRecordAudioEnabled(true);
            ColorTvSdk.onCreate();

            // launched expects this placement to end in onAdLoaded and the "empty" placement below
            // to end in onAdError.
            ColorTvSdk.loadAd("main_menu");
            ColorTvSdk.loadAd("empty");
            ColorTvSdk.loadContentRecommendation("video-42", "home");
            ColorTvSdk.reportVideoTrackingEvent("video-42", TrackingEventType.VIDEO_STARTED);
            // The same video is reported twice, first with VIDEO_STARTED and then with
            // VIDEO_STOPPED plus a long argument.
            ColorTvSdk.reportVideoTrackingEvent("video-42", TrackingEventType.VIDEO_STOPPED, 95L);
        }

        @Override
        protected void onDestroy() {
            // run destroys this activity and then waits for a DELETE request to /app/sess, so this
            // call comes before super.onDestroy().
            ColorTvSdk.onDestroy();
            super.onDestroy();
        }

        @Override
        public void onAdLoaded(String placement) {
            hear("onAdLoaded(" + placement + ")");
        }

        @Override
        public void onAdError(String placement, ColorTvError error) {
            hear("onAdError(" + placement + ", " + error + ")");
        }

        @Override
        public void onAdClosed(String placement) {
            hear("onAdClosed(" + placement + ")");
        }

        @Override
        public void onContentRecommendationLoaded(String videoId) {
            hear("onContentRecommendationLoaded(" + videoId + ")");
        }

        @Override
        public void onContentRecommendationError(String videoId, ColorTvError error) {
            hear("onContentRecommendationError(" + videoId + ", " + error + ")");
        }

        @Override
        public void onContentChosen(String videoId, String url) {
            hear("onContentChosen(" + videoId + ", " + url + ")");
        }

        @Override
        public void onCurrencyEarned(String placement, int currencyAmount, String currencyType) {
            hear("onCurrencyEarned(" + placement + ", " + currencyAmount + ", " + currencyType + ")");
        }
    }

    /**
     * The grid screen the SDK started, shown; prints its cards once their images are in.
     */
    static ContentGridActivity showGrid() {
        // The SDK's grid is started from the application, so its intent comes from the
        // application's shadow; taking it consumes it, and a second call would return a later
        // intent or null.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ContentGridActivity grid = Robolectric.buildActivity(ContentGridActivity.class, intent).setup().get();
        RecyclerView list = grid.findViewById(R.id.rvGrid);
        // Waits until the list shows at least one card and every card's image holds a
        // BitmapDrawable; an empty list returns false, so the wait does not pass before any card
        // is bound.
        SdkTestSupport.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (!(image(list.getChildAt(i)).getDrawable() instanceof BitmapDrawable)) {
                    return false;
                }
            }
            return list.getChildCount() > 0;
        });
        // Prints one line per visible card: its adapter position, its title and its bitmap's size.
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            Bitmap bitmap = ((BitmapDrawable) image(card).getDrawable()).getBitmap();
            System.out.println("[grid] " + list.getChildAdapterPosition(card) + ": "
                    + ((TextView) card.findViewById(R.id.tvTitle)).getText()
                    + " (image " + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        }
        return grid;
    }

    /**
     * Clicks the grid's card at the position; returns the intent of the screen it starts.
     */
    static Intent clickCard(ContentGridActivity grid, int position) {
        ((RecyclerView) grid.findViewById(R.id.rvGrid)).findViewHolderForAdapterPosition(position).itemView.performClick();
        // The position must be one the RecyclerView has laid out, or the view-holder lookup gives
        // null; the result is null if the click started nothing.
        return shadowOf(grid).getNextStartedActivity();
    }

    static ImageView image(View card) {
        ImageView ad = card.findViewById(R.id.ivBackground);
        // Returns the card's ivBackground view if its layout has one, else its ivVideoThumbnail
        // view, and null when it has neither.
        return ad != null ? ad : (ImageView) card.findViewById(R.id.ivVideoThumbnail);
    }

    /**
     * The host activity's loads have all been answered.
     */
    static boolean launched() {
        // True once all three loads from HostActivity.onCreate have been answered; the error is
        // matched by prefix because its ColorTvError text follows the placement.
        return heard.contains("onAdLoaded(main_menu)") && heard.contains("onContentRecommendationLoaded(video-42)")
                && heard.stream().anyMatch(line -> line.startsWith("onAdError(empty"));
    }

    @Test
    public void run() throws Exception {
        AdServer server = AdServer.start();
        // The property is set before the host activity is built, so it is in place before any SDK
        // call in this run.
        System.setProperty("colortv.server.url", server.url());
        System.out.println("[example] stand-in ad server at " + server.url());

        // As an install-referrer receiver would, before the app's first screen.
        ColorTvSdk.registerReferrer(RuntimeEnvironment.getApplication(), "utm_source=example");
        // setup runs onCreate, and with it the SDK's init and the three loads whose answers
        // launched waits for.
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        SdkTestSupport.waitFor(SdkExample::launched);
        // A placement that was never loaded: the wait below passes on the onAdError it produces.
        ColorTvSdk.showAd("no_such_placement");
        SdkTestSupport.waitFor(() -> heard.stream().anyMatch(line -> line.startsWith("onAdError(no_such_placement")));

        // The ad grid that showAd opens; from it the video ad, the contact form and the app ad,
        // each completed (a reward each); then the grid closed.
        ColorTvSdk.showAd("main_menu");
        // Builds the grid from the intent that showAd("main_menu") just started; cards 0, 1 and 2
        // are then the video ad, the contact form and the app ad.
        ContentGridActivity grid = showGrid();
        VideoAdActivity video = Robolectric.buildActivity(VideoAdActivity.class, clickCard(grid, 0)).setup().get();
        // The shadow lets the test read the URI the VideoView was given and reach its completion
        // listener.
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.vVideo));
        System.out.println("[example] the video ad plays " + player.getVideoURIString());
        // Calling the completion listener with a null player acts as playback reaching its end.
        player.getOnCompletionListener().onCompletion(null);
        EngagementFormActivity form = Robolectric.buildActivity(EngagementFormActivity.class, clickCard(grid, 1)).setup().get();
        ((EditText) form.findViewById(R.id.etEmail)).setText("player@example.com");
        // The form's action button submits the typed address; the wait below passes once the
        // thank-you layout is visible.
        form.findViewById(R.id.btnAction).performClick();
        SdkTestSupport.waitFor(() -> form.findViewById(R.id.layoutThankYou).getVisibility() == View.VISIBLE);
        System.out.println("[example] the form shows " + ((TextView) form.findViewById(R.id.tvThankYou)).getText());
        SingleAdActivity single = Robolectric.buildActivity(SingleAdActivity.class, clickCard(grid, 2)).setup().get();
        single.findViewById(R.id.btnInstallNow).performClick();
        // Install finishes the SingleAdActivity; its next started activity is the intent whose
        // data string is printed.
        SdkTestSupport.waitFor(single::isFinishing);
        System.out.println("[example] install opened " + shadowOf(single).getNextStartedActivity().getDataString());
        // Closing the grid makes the SDK report onAdClosed for the placement it was shown for.
        grid.findViewById(R.id.ivClose).performClick();
        SdkTestSupport.waitFor(() -> heard.contains("onAdClosed(main_menu)"));

        // The recommendation grid, whose featured item is chosen when its 5-second countdown
        // runs out.
        ColorTvSdk.showContentRecommendation("video-42");
        showGrid();
        // Advances the main looper's clock by 6 seconds, past the 5-second countdown, so the
        // countdown's posted tasks run and the featured item is chosen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        SdkTestSupport.waitFor(() -> heard.stream().anyMatch(line -> line.startsWith("onContentChosen(video-42")));

        // Destroying the host calls ColorTvSdk.onDestroy, which leads to the first DELETE request
        // to /app/sess that the next line waits for.
        host.pause().stop().destroy();
        SdkTestSupport.waitFor(() -> server.requests().stream().anyMatch(line -> line.contains("DELETE /app/sess")));

        // The app launched again over the session id the first launch stored: one new session.
        System.out.println("[example] the app launches again");
        // Clearing the list makes launched see only the callbacks of the second launch.
        heard.clear();
        host = Robolectric.buildActivity(HostActivity.class).setup();
        // The second launch counts as done only when its loads are answered and the SDK's storage
        // holds a session id.
        SdkTestSupport.waitFor(() -> launched() && SdkEntryPoint.EntryPointFactory.getInstance().getStorage()
                .getString(LocalStorage.Key.SESSION_ID) != null);
        host.pause().stop().destroy();
        // Two DELETE requests means one session ended for each launch.
        SdkTestSupport.waitFor(() -> server.requests().stream().filter(line -> line.contains("DELETE /app/sess")).count() == 2);
        System.out.println("[example] the stand-in server received " + server.requests().size() + " requests");
        server.stop();
    }
}
