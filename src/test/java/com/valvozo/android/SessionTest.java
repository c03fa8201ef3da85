package com.valvozo.android;

import static com.valvozo.android.SdkTestSupport.requests;
import static com.valvozo.android.SdkTestSupport.waitFor;
import static com.valvozo.android.SdkTestSupport.waitForRequests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.valvozo.android.storage.LocalStorage;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cards.ConnectionSpeedMonitor;
import app.cards.SpeedSamples;
import stubs.AdServer;

/**
 * Each test has its own app id, so requests of an SDK instance left by another test don't count.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private AdServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.freshSdk();
    }

    private static String sessionId() {
        return SdkEntryPoint.EntryPointFactory.getInstance().getStorage().getString(LocalStorage.Key.SESSION_ID);
    }

    /**
     * Waits until the SDK's network thread has posted its delayed task.
     */
    private static void awaitScheduled(Duration delay) {
        long due = SystemClock.uptimeMillis() + delay.toMillis();
        waitFor(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() >= due);
    }

    private static void advance(Duration delay) {
        awaitScheduled(delay);
        shadowOf(Looper.getMainLooper()).idleFor(delay);
    }

    @Test
    public void sessionStartsPingsAndEnds() {
        ColorTvSdk.init(RuntimeEnvironment.getApplication(), "session-app-1");
        ColorTvSdk.getUserProfile().setAge(31);
        ColorTvSdk.getUserProfile().setKeywords("racing");
        ColorTvSdk.onCreate();
        waitFor(() -> sessionId() != null);
        String start = requests("POST /app/sess/session-app-1").get(0);
        assertTrue(start, start.contains("\"user\":{\"age\":31,\"keywords\":\"racing\"}"));
        assertTrue(start, start.contains("\"connectionSpeed\":"));

        // The answer's pingInterval of 30 s schedules the next ping, which keeps the chain going.
        advance(Duration.ofSeconds(30));
        waitForRequests("PUT /app/sess/session-app-1", 1);
        advance(Duration.ofSeconds(30));
        waitForRequests("PUT /app/sess/session-app-1", 2);
        assertTrue(requests("PUT /app/sess/session-app-1").get(1).contains("\"sessionId\":\"" + sessionId() + "\""));
        awaitScheduled(Duration.ofSeconds(30));

        ColorTvSdk.setUserId("player-7");
        waitFor(() -> requests("PUT /app/sess/session-app-1").stream()
                .anyMatch(r -> r.contains("\"thirdPartyUserId\":\"player-7\"")));

        ColorTvSdk.onDestroy();
        waitForRequests("DELETE /app/sess/session-app-1", 1);
        // Once the DELETE's answer is handled, the pending ping is cancelled.
        waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        int puts = requests("PUT /app/sess/session-app-1").size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(puts, requests("PUT /app/sess/session-app-1").size());
    }

    /**
     * As the README example launches: the speed measured while the first POST is out sends no
     * update of a session that has no id yet.
     */
    @Test
    public void aFirstLaunchStartsOneSession() {
        ColorTvSdk.init(RuntimeEnvironment.getApplication(), "session-app-3");
        ColorTvSdk.setUserId("player-1");
        ColorTvSdk.onCreate();
        ColorTvSdk.loadAd("main");
        ColorTvSdk.loadAd("single");
        ColorTvSdk.loadContentRecommendation("v1");
        waitFor(() -> sessionId() != null && ColorTvCore.getAdPage("main") != null
                && ColorTvCore.getAdPage("single") != null && ColorTvCore.getRecommendationPage("v1") != null);
        assertEquals(1, requests("POST /app/sess/session-app-3").size());
        assertEquals(0, requests("PUT /app/sess/session-app-3").size());
    }

    /**
     * A session id stored by a previous launch belongs to no running session.
     */
    @Test
    public void aRelaunchStartsOneNewSession() {
        new LocalStorage(RuntimeEnvironment.getApplication()).putString(LocalStorage.Key.SESSION_ID, "s-old");
        ColorTvSdk.init(RuntimeEnvironment.getApplication(), "session-app-4");
        ColorTvSdk.setUserId("player-2");
        ColorTvSdk.onCreate();
        waitFor(() -> sessionId() != null);
        List<String> posts = requests("POST /app/sess/session-app-4");
        assertEquals(1, posts.size());
        assertFalse(posts.get(0), posts.get(0).contains("sessionId"));
        assertEquals(0, requests("PUT /app/sess/session-app-4").size());
    }

    /**
     * The POST's own answer moves the speed from EXCELLENT to GOOD before its id is stored: that
     * change sends no update. A change while the session runs does, with the session's id.
     */
    @Test
    public void aSpeedChangeUpdatesOnlyASessionWithAnId() {
        ColorTvSdk.init(RuntimeEnvironment.getApplication(), "session-app-6");
        ConnectionSpeedMonitor.reset();
        // 2,600 bytes in 10 ms is 2,080 kbps, just above GOOD.
        SpeedSamples.add(2600, 10);
        ColorTvSdk.onCreate();
        waitFor(() -> sessionId() != null);
        advance(Duration.ofSeconds(30));
        waitForRequests("PUT /app/sess/session-app-6", 1);
        SpeedSamples.add(100000, 1);
        waitForRequests("PUT /app/sess/session-app-6", 2);
        assertEquals(1, requests("POST /app/sess/session-app-6").size());
        assertTrue(requests("PUT /app/sess/session-app-6").stream().allMatch(r -> r.contains("\"sessionId\":\"s-1\"")));
    }

    @Test
    public void lostSessionRestartsAndFailuresRetryAMinuteLater() {
        ColorTvSdk.init(RuntimeEnvironment.getApplication(), "session-app-2");
        ColorTvSdk.onCreate();
        waitFor(() -> sessionId() != null);
        String first = sessionId();

        // A 404 on the ping starts a new session; that POST fails too and is retried a minute later.
        server.failWith("/app/sess", 404);
        advance(Duration.ofSeconds(30));
        waitForRequests("POST /app/sess/session-app-2", 2);

        server.clearFailures();
        advance(Duration.ofSeconds(60));
        waitFor(() -> !first.equals(sessionId()));

        // A failed ping's retry is still pending when the session ends: it is cancelled too.
        server.failWith("/app/sess", 500);
        advance(Duration.ofSeconds(30));
        awaitScheduled(Duration.ofSeconds(60));
        server.clearFailures();
        ColorTvSdk.onDestroy();
        waitForRequests("DELETE /app/sess/session-app-2", 1);
        waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
    }

    @Test
    public void aSessionLostOnAnUpdateKeepsOnePingChain() throws Exception {
        ColorTvSdk.init(RuntimeEnvironment.getApplication(), "session-app-5");
        ColorTvSdk.onCreate();
        waitFor(() -> sessionId() != null);
        // Ten seconds into the first ping's 30, the server no longer knows the session: the
        // update's 404 starts a new one, whose ping is due 30 s later.
        advance(Duration.ofSeconds(10));
        SdkEntryPoint.EntryPointFactory.getInstance().getStorage().putString(LocalStorage.Key.SESSION_ID, "s-lost");
        ColorTvSdk.setUserId("player-5");
        awaitScheduled(Duration.ofSeconds(30));
        Thread.sleep(300);
        int puts = requests("PUT /app/sess/session-app-5").size();
        // The first session's ping was replaced: nothing goes out until the new one is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        Thread.sleep(300);
        assertEquals(puts, requests("PUT /app/sess/session-app-5").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitForRequests("PUT /app/sess/session-app-5", puts + 1);
    }
}
