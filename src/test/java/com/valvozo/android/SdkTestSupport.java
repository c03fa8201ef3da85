package com.valvozo.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import app.cards.ConnectionSpeedMonitor;
import stubs.AdServer;

/**
 * Shared by the SDK's tests: a fresh SDK pointed at a fresh stand-in ad server, and waiting for
 * work that runs on the SDK's network threads.
 */
public final class SdkTestSupport {

    private static AdServer server;

    private SdkTestSupport() {
    }

    /**
     * Forgets the process-wide SDK state a previous test left and starts a new stand-in server.
     */
    public static AdServer freshSdk() throws Exception {
        if (server != null) {
            server.stop();
        }
        server = AdServer.start();
        System.setProperty("colortv.server.url", server.url());
        setStatic(SdkEntryPoint.EntryPointFactory.class, "instance");
        setStatic(ColorTvCore.class, "instance");
        setStatic(ColorTvCore.class, "adListener");
        setStatic(ColorTvCore.class, "contentRecommendationListener");
        ConnectionSpeedMonitor.reset();
        ColorTvSdk.clearOnCurrencyEarnedListeners();
        ColorTvSdk.setDebugMode(false);
        return server;
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Runs the main looper until the condition holds, failing after ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The request lines the server printed whose method and path start with the given text, e.g.
     * "POST /app/inst".
     */
    public static List<String> requests(String methodAndPath) {
        return server.requests().stream()
                .filter(line -> line.startsWith("[ad-server] " + methodAndPath))
                .collect(Collectors.toList());
    }

    public static void waitForRequests(String methodAndPath, int count) {
        waitFor(() -> requests(methodAndPath).size() >= count);
    }
}
