package org.libsdl.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.util.ReflectionHelpers;

import stubs.AdServer;

/**
 * What the game's tests share: the stand-in log server behind the JVM's proxy setting, a started
 * game, and input events from made-up devices. The stand-in engine only prints, so after the
 * start the tests clear mSDLCallbacksSet and read the calls for the engine from the pending lists.
 */
abstract class GameHarness {

    static AdServer logServer;
    ActivityController<SDLActivity> controller;

    @BeforeClass
    public static void startLogServer() throws Exception {
        logServer = AdServer.start();
        URI address = URI.create(logServer.url());
        System.setProperty("http.proxyHost", address.getHost());
        System.setProperty("http.proxyPort", String.valueOf(address.getPort()));
    }

    // The proxy setting stays on the stopped local port, so no later log post leaves this machine.
    @AfterClass
    public static void stopLogServer() {
        logServer.stop();
    }

    @Before
    public void resetStatics() {
        SDLActivity.mSDLCallbacksSet = false;
        for (List<?> pending : Arrays.asList(SDLActivity.pendingScreenMessages,
                SDLActivity.pendingScriptCommands, SDLActivity.pendingJoystickEvents,
                SDLActivity.pendingMiscCommands, SDLActivity.pendingMiscCommands2,
                SDLActivity.pendingMiscCommands3, SDLActivity.pendingMiscCommandArrays,
                SDLActivity.pendingMiscCommandBuffers)) {
            pending.clear();
        }
        ReflectionHelpers.setStaticField(BSContext.class, "joysticks", null);
        ReflectionHelpers.setStaticField(ErrorReporter.class, "lastSendTime", -1L);
        ReflectionHelpers.setStaticField(ErrorReporter.class, "pendingLog", "");
        // An installed apk is signed; the launch timestamp hashes its signature.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature("0a0b0c")};
    }

    @After
    public void finishGame() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    // Starts the game, waits for the install and the flush, then queues the engine's calls again.
    SDLActivity started() throws InterruptedException {
        controller = Robolectric.buildActivity(SDLActivity.class).setup();
        controller.get().assetSyncThread.join();
        idle();
        SDLActivity.mSDLCallbacksSet = false;
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static InputDevice device(int id, String name, int sources, int... axes) {
        InputDeviceBuilder builder = InputDeviceBuilder.newBuilder().setId(id).setName(name).setSources(sources);
        for (int axis : axes) {
            builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f);
        }
        return builder.build();
    }

    static KeyEvent key(InputDevice device, int action, int keyCode, int repeat) {
        KeyEvent event = new KeyEvent(0, 0, action, keyCode, repeat, 0, device.getId(), 0);
        shadowOf(event).setDevice(device);
        return event;
    }

    // axisValues holds pairs: axis, value.
    static MotionEvent motion(InputDevice device, int source, float... axisValues) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        for (int i = 0; i < axisValues.length; i += 2) {
            coords.setAxisValue((int) axisValues[i], axisValues[i + 1]);
        }
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1f, 1f, device.getId(), 0, source, 0);
        shadowOf(event).setDevice(device);
        return event;
    }

    // The joystick events queued for the engine, as "type device code value name; ...".
    static String joystickEvents() {
        List<String> events = new ArrayList<>();
        for (SDLActivity.JoystickEvent e : SDLActivity.pendingJoystickEvents) {
            events.add(e.type + " " + e.deviceId + " " + e.code + " " + e.value + " " + e.name);
        }
        return String.join("; ", events);
    }

    // The log fields posted to the log server so far that contain the text, waiting up to 5 s for
    // the first count of them.
    static List<String> postedLogs(String text, int count) throws InterruptedException {
        List<String> logs = new ArrayList<>();
        for (int i = 0; i < 100 && logs.size() < count; i++) {
            Thread.sleep(50);
            logs.clear();
            for (String line : logServer.requests()) {
                String log = URLDecoder.decode(line, StandardCharsets.UTF_8);
                if (line.contains("/bsAndroidInitLog") && log.contains(text)) {
                    logs.add(log.substring(log.indexOf("log=") + 4));
                }
            }
        }
        return logs;
    }
}
