/*
 * Checks the finer rules behind the game's jobs. These cover how the asset install compares the
 * installed listing with the bundled one, and how GameContext turns keys and axes into joystick
 * events. They also cover how device names are tidied, how JoystickAxisFilter bands one
 * controller's axis values, and how ErrorReporter spaces its posts to the log server. Most tests
 * start the game through GameHarness and read the pending joystick list that its joystickEvents
 * method formats.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rules of the game's jobs (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest extends GameHarness {

    @Test
    public void installSkipsUnchangedFilesAndRemovesUnlistedOnes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // payload_info pairs each bundled file with a hash, and the install compares it with the
        // installed copy to decide what to rewrite, keep or remove.
        String listing = asset(app, "payload_info");
        File dir = new File(app.getFilesDir(), "bombsquad_files");
        // Installed before: README.txt under an old hash, data/placeholder.txt under the current
        // one (with local content), and a file the new listing no longer names.
        write(new File(dir, "payload_info"), listing.replaceFirst("README.txt \\S+", "README.txt old"));
        write(new File(dir, "README.txt"), "old");
        write(new File(dir, "data/placeholder.txt"), "kept");
        write(new File(dir, "stale.txt"), "gone");

        SDLActivity activity = started();
        // The changed file gets the bundled content, the file whose hash matches keeps its local
        // content, the unlisted file is deleted, and the listing is replaced by the bundled one.
        assertEquals(asset(app, "README.txt"), read(new File(dir, "README.txt")));
        assertEquals("kept", read(new File(dir, "data/placeholder.txt")));
        assertFalse(new File(dir, "stale.txt").exists());
        assertEquals(listing, read(new File(dir, "payload_info")));
        // The install that changed files showed exactly one dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // A matching listing installs nothing, so no install dialog goes up.
        activity.syncAssets();
        // syncAssets puts a new thread in assetSyncThread, so that thread is joined and the looper
        // idled before dialogs are counted.
        activity.assetSyncThread.join();
        idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void joystickKeysPressOnceUntilReleasedAndReleaseAlways() throws Exception {
        started();
        GameContext game = SDLActivity.getBSContext();
        InputDevice pad = device(7, "Pad", InputDevice.SOURCE_JOYSTICK);
        int a = KeyEvent.KEYCODE_BUTTON_A;
        // A down with repeat 0 sends a 1.0 press. A repeat, or another repeat-0 down while held,
        // sends nothing. Each up sends 0.0, even when the key is already released. Volume keys
        // return false and queue nothing.
        game.handleKey(a, key(pad, KeyEvent.ACTION_DOWN, a, 0));
        assertTrue(game.handleKey(a, key(pad, KeyEvent.ACTION_DOWN, a, 1)));
        game.handleKey(a, key(pad, KeyEvent.ACTION_DOWN, a, 0));
        game.handleKey(a, key(pad, KeyEvent.ACTION_UP, a, 0));
        game.handleKey(a, key(pad, KeyEvent.ACTION_UP, a, 0));
        assertFalse(game.handleKey(KeyEvent.KEYCODE_VOLUME_UP,
                key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0)));
        // The leading entry announces the device on its first key.
        assertEquals("0 7 1 0.0 Pad; 4 7 96 1.0 null; 4 7 96 0.0 null; 4 7 96 0.0 null", joystickEvents());
    }

    @Test
    public void axesAndHatSendChangesOnly() throws Exception {
        started();
        GameContext game = SDLActivity.getBSContext();
        int x = MotionEvent.AXIS_X;
        int hatX = MotionEvent.AXIS_HAT_X;
        InputDevice pad = device(8, "Stick", InputDevice.SOURCE_JOYSTICK, x, hatX, MotionEvent.AXIS_HAT_Y);
        int source = InputDevice.SOURCE_JOYSTICK;
        // The repeated 0.5 on X sends nothing, the hat change sends one entry, and X falling to 0
        // sends another.
        game.handleGenericMotion(motion(pad, source, x, 0.5f));
        game.handleGenericMotion(motion(pad, source, x, 0.5f));
        game.handleGenericMotion(motion(pad, source, x, 0.5f, hatX, 1f));
        game.handleGenericMotion(motion(pad, source, x, 0f, hatX, 1f));
        assertEquals("0 8 1 0.0 Stick; 2 8 0 0.5 null; 3 8 1 0.0 null; 2 8 0 0.0 null", joystickEvents());
    }

    @Test
    public void doubledFirstWordCollapsesAndAmazonGetsItsLabel() throws Exception {
        started();
        GameContext game = SDLActivity.getBSContext();
        // "Pad Pad 2" repeats its first word and is reported as "Pad 2", while the one-word name
        // on device 2 gets a label appended.
        for (InputDevice dev : Arrays.asList(device(1, "Pad Pad 2", InputDevice.SOURCE_DPAD),
                device(2, "Amazon", InputDevice.SOURCE_DPAD))) {
            // A DPAD release alone registers the device, so each device adds an announce entry and
            // a 0.0 key entry.
            game.handleKey(KeyEvent.KEYCODE_DPAD_UP, key(dev, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, 0));
        }
        assertEquals("0 1 1 0.0 Pad 2; 4 1 19 0.0 null; 0 2 1 0.0 Amazon Remote; 4 2 19 0.0 null",
                joystickEvents());
    }

    @Test
    public void ouyaFilterJoinsCloseValuesIntoBandsAndStretchesThem() {
        JoystickAxisFilter filter = new JoystickAxisFilter();
        InputDevice ouya = device(9, "OUYA Game Controller", InputDevice.SOURCE_JOYSTICK);
        int x = MotionEvent.AXIS_X;
        // The first value past 0.7 registers the full-scale band; 0.8 gets a band of its own.
        assertEquals(0.8f, filter.filter(ouya, x, 0.8f), 1e-4f);
        // 0.82 is under 0.05 from it: the band [0.8, 0.82] now stretches up to the next, 1.0.
        assertEquals(1.0f, filter.filter(ouya, x, 0.82f), 1e-4f);
        // 0.81 lies midway in the band [0.8, 0.82], which maps linearly onto [0.8, 1.0]: 0.8 +
        // (0.01 / 0.02) * 0.2 = 0.9.
        assertEquals(0.9f, filter.filter(ouya, x, 0.81f), 1e-4f);
        // A device with another name gets its values back unchanged.
        assertEquals(0.81f, filter.filter(device(4, "Pad", InputDevice.SOURCE_JOYSTICK), x, 0.81f), 0f);
    }

    @Test
    public void logGoesAtOnceThenAtMostOncePer3Minutes() throws Exception {
        // With lastSendTime reset by the harness, the first send posts at once.
        ErrorReporter.logError("batch-1");
        ErrorReporter.sendPendingLog();
        assertEquals(1, postedLogs("batch-", 1).size());
        // At exactly three minutes after the first post, batch-2 is still held. One millisecond
        // later the send posts it together with batch-3, each line ending in a newline.
        ErrorReporter.logError("batch-2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        ErrorReporter.sendPendingLog();
        ErrorReporter.logError("batch-3");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        ErrorReporter.sendPendingLog();
        // Waits for two matching posts, so both batches are seen.
        List<String> posted = postedLogs("batch-", 2);
        assertEquals(Arrays.asList("batch-1\n", "batch-2\nbatch-3\n"), posted);
    }

    private static String asset(Context context, String name) throws Exception {
        // Reads from the same bombsquad_files asset folder that the install copies from.
        return new String(AssetSyncer.readAll(context.getAssets().open("bombsquad_files/" + name)),
                StandardCharsets.UTF_8);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        // Parent folders are created so that entries such as data/placeholder.txt can exist before
        // the install runs.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
