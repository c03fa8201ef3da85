/*
 * Exercises SDK init against a new test ad server in each test: argument checks, one shared entry
 * point with cached services, and the one-time network registrations. Each registration test makes
 * a path answer with an error through failWith. It then clears the failures and calls init or
 * registerReferrer again, showing that the work is resent until a 200 arrives and is then flagged
 * in LocalStorage so it is not sent again. Requests are awaited through SdkTestSupport because
 * they go out on the SDK's network threads.
 */
package com.valvozo.android;

import static com.valvozo.android.SdkTestSupport.requests;
import static com.valvozo.android.SdkTestSupport.waitFor;
import static com.valvozo.android.SdkTestSupport.waitForRequests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valvozo.android.storage.CacheStorage;
import com.valvozo.android.storage.LocalStorage;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class SdkInitTest {

    private AdServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // freshSdk clears the process-wide singletons and points the SDK at the new server, so no
        // entry point or listener from an earlier test survives.
        server = SdkTestSupport.freshSdk();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The entry point is looked up on each call rather than kept from setUp, because it only
     * exists once init has run.
     */
    private LocalStorage storage() {
        return SdkEntryPoint.EntryPointFactory.getInstance().getStorage();
    }

    @Test
    public void badArgumentsThrowWithTheSdkMessage() {
        assertEquals("ColorTv SDK: Empty appId!",
                assertThrows(IllegalArgumentException.class, () -> ColorTvSdk.init(app, "")).getMessage());
        assertEquals("ColorTv SDK: Context is null!",
                assertThrows(IllegalArgumentException.class, () -> ColorTvSdk.init(null, "app1")).getMessage());
    }

    @Test
    public void initSharesOneInstancePerCachedProvider() {
        ColorTvSdk.init(app, "app1");
        SdkEntryPoint entryPoint = SdkEntryPoint.EntryPointFactory.getInstance();
        // createInstance on an already created factory returns the existing entry point instead of
        // building a second one.
        assertSame(entryPoint, SdkEntryPoint.EntryPointFactory.createInstance(app));
        assertSame(entryPoint.getStorage(), entryPoint.getStorage());
        assertSame(entryPoint.getAdController(), entryPoint.getAdController());
        assertSame(entryPoint.getExecutor(), entryPoint.getExecutor());
        assertSame(entryPoint.getEventTracker(), entryPoint.getEventTracker());
        assertSame(entryPoint.getConfigStorage(), entryPoint.getConfigStorage());
        assertSame(entryPoint.getSessionStore(), entryPoint.getSessionStore());
        assertSame(entryPoint.getAdQueue(), entryPoint.getAdQueue());
        assertSame(entryPoint.getEventStore(), entryPoint.getEventStore());
        assertSame(entryPoint.getHttpConnector(), entryPoint.getHttpConnector());
        assertSame(ColorTvSdk.getUserProfile(), ColorTvSdk.getUserProfile());
        assertEquals("app1", storage().getString(LocalStorage.Key.APP_ID));
        assertEquals("2.1.0", storage().getString(LocalStorage.Key.APP_VERSION));
    }

    @Test
    public void installIsRegisteredOnceAndFlaggedOnlyOnA200() {
        // The first install POST gets a 500, so the flag must stay false and the next init must
        // send it again.
        server.failWith("/app/inst", 500);
        ColorTvSdk.init(app, "app1");
        waitForRequests("POST /app/inst/app1", 1);
        String adId = storage().getString(LocalStorage.Key.ADVERTISING_ID);
        // The install POST carries the advertising id that init generated and stored.
        assertTrue(requests("POST /app/inst/app1").get(0).contains("deviceid=" + adId));
        assertFalse(storage().getBoolean(LocalStorage.FlagKey.REGISTERED_INSTALLATION));

        server.clearFailures();
        ColorTvSdk.init(app, "app1");
        waitFor(() -> storage().getBoolean(LocalStorage.FlagKey.REGISTERED_INSTALLATION));
        ColorTvSdk.init(app, "app1");
        // Two POSTs in all: the failed first and the successful retry; the third init, run after
        // the flag was set, added none.
        assertEquals(2, requests("POST /app/inst/app1").size());
        // The advertising id is made once and kept.
        assertEquals(adId, storage().getString(LocalStorage.Key.ADVERTISING_ID));
    }

    @Test
    public void referrerStoredBeforeInitIsSentOnceAndFlaggedOnlyOnA200() {
        // The referrer is saved before init; init then sends it with the space encoded as %20 in
        // the path.
        ColorTvSdk.registerReferrer(app, "campaign one");
        server.failWith("/ad/cnv", 503);
        ColorTvSdk.init(app, "app1");
        waitForRequests("GET /ad/cnv/campaign%20one?app=app1", 1);
        assertFalse(storage().getBoolean(LocalStorage.FlagKey.REGISTERED_REFERRER));

        server.clearFailures();
        ColorTvSdk.registerReferrer(app, "campaign one");
        waitFor(() -> storage().getBoolean(LocalStorage.FlagKey.REGISTERED_REFERRER));
        ColorTvSdk.registerReferrer(app, "campaign two");
        // Once the flag is set, even a different referrer sends no conversion request, so the
        // count stays at two.
        assertEquals(2, requests("GET /ad/cnv").size());
    }

    @Test
    public void storedCrashesKeepOnlyThoseThatFailed() throws Exception {
        // Crashes are seeded in cache storage before init: the array holds one JSON object and one
        // plain string.
        CacheStorage crashes = new CacheStorage(app);
        crashes.saveCrashes(new JSONArray("[{\"id\":1},\"unreadable\"]"));
        server.failWith("/app/err", 500);
        ColorTvSdk.init(app, "app1");
        // With the error endpoint failing, only the object remains stored after the upload
        // attempt; the string entry is gone.
        waitFor(() -> crashes.getCrashes().length() == 1);
        assertEquals("[{\"id\":1}]", crashes.getCrashes().toString());

        server.clearFailures();
        ColorTvSdk.init(app, "app1");
        waitFor(() -> crashes.getCrashes().length() == 0);
        // Each init posted the stored crash once, so its body appears in exactly two requests, and
        // the store ends empty after the successful one.
        assertEquals(2, requests("POST /app/err/app1 {\"id\":1}").size());
    }
}
