/*
 * Runs each job of the game's activity end to end under Robolectric, using GameHarness's log
 * server and started game. Starting SDLActivity installs the bundled bombsquad_files assets on
 * assetSyncThread and then creates the GL view. Because started() clears mSDLCallbacksSet
 * afterwards, calls meant for the engine collect in SDLActivity's pending lists, where the tests
 * read them. Commands enter through GameContext's miscAndroidCommand methods and reach intents,
 * permissions, dialogs, the music player or the error log. Input enters through the GL view.
 */
package org.libsdl.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** One test a job of the game (issue 6), through SDLActivity and the first commit's code. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest extends GameHarness {

    @Test
    public void startQueuesForTheEngineInstallsThenFlushes() throws Exception {
        // Only create() has run, so the callbacks are not set yet and the launch command waits in
        // pendingMiscCommands2, its value being time= followed by 16 digits.
        controller = Robolectric.buildActivity(SDLActivity.class).create();
        SDLActivity.MiscCommand2 launch = SDLActivity.pendingMiscCommands2.get(0);
        assertEquals("SET_LAUNCH_VLS", launch.command);
        assertTrue(launch.value, launch.value.matches("time=\\d{16}"));

        // Finishing the lifecycle starts the asset sync. Joining its thread and then idling the
        // main looper lets whatever the sync posted back run before the checks.
        SDLActivity activity = controller.start().resume().visible().get();
        activity.assetSyncThread.join();
        idle();
        File dir = new File(activity.getFilesDir(), "bombsquad_files");
        // The installed payload_info equals the bundled asset byte for byte, and the payload's
        // data/placeholder.txt was written.
        assertArrayEquals(AssetSyncer.readAll(activity.getAssets().open("bombsquad_files/payload_info")),
                Files.readAllBytes(new File(dir, "payload_info").toPath()));
        assertTrue(new File(dir, "data/placeholder.txt").isFile());
        // The first dialog shown belongs to the install and is closed once the install is done.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // After the install, the GL view is the content's first child and the callbacks are set,
        // which flushes the launch command and leaves the list empty.
        assertSame(activity.glView, content.getChildAt(0));
        assertTrue(SDLActivity.mSDLCallbacksSet);
        assertTrue(SDLActivity.pendingMiscCommands2.isEmpty());
    }

    @Test
    public void failedSyncShowsDiskSpaceErrorWhoseRetrySyncsAgain() throws Exception {
        // A file where the payload needs its data folder makes the install fail.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bombsquad_files");
        dir.mkdirs();
        File blocker = new File(dir, "data");
        Files.write(blocker.toPath(), new byte[1]);
        controller = Robolectric.buildActivity(SDLActivity.class).setup();
        SDLActivity activity = controller.get();
        activity.assetSyncThread.join();
        idle();
        // With the install failed, no GL view exists, and the diskSpaceError fragment shows the
        // activity's error text.
        assertNull(activity.glView);
        DialogFragment error = (DialogFragment) activity.getFragmentManager().findFragmentByTag("diskSpaceError");
        AlertDialog dialog = (AlertDialog) error.getDialog();
        assertEquals(activity.getInstallDiskSpaceErrorText(), shadowOf(dialog).getMessage());

        // With the blocking file gone, the retry can succeed. The first idle runs what the click
        // posted, the join waits for the sync thread, and the second idle runs what the sync
        // posted back.
        blocker.delete();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        activity.assetSyncThread.join();
        idle();
        assertTrue(new File(dir, "data/placeholder.txt").isFile());
        // A successful retry creates the GL view and sets the callbacks, as a normal start does.
        assertTrue(activity.glView != null && SDLActivity.mSDLCallbacksSet);
    }

    @Test
    public void engineCommandsReachTheirTargets() throws Exception {
        SDLActivity activity = started();
        GameContext game = SDLActivity.getBSContext();
        // Each command is checked at its target right after the call: an activity start, a media
        // scan broadcast, a permission request.
        game.miscAndroidCommand("SHOW_WIFI_SETTINGS");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        game.miscAndroidCommand2("REFRESH_FILE", "/sdcard/shot.png");
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE + " file:///sdcard/shot.png",
                scan.getAction() + " " + scan.getDataString());
        game.miscAndroidCommand("REQUEST_STORAGE_PERMISSION");
        assertEquals(1234, shadowOf(activity).getLastRequestedPermission().requestCode);
        // No media is registered for this path, so playback fails and MUSIC_PLAY_FAILED is queued
        // first, since the list was empty after start.
        game.miscAndroidCommand2("MUSIC_PLAY", "music/menu.ogg");
        assertEquals("MUSIC_PLAY_FAILED", SDLActivity.pendingMiscCommands2.get(0).command);
        // PAUSE_RESUME_HACK is a known command and must not hit the "shouldn't happen" log line,
        // while an unknown command is logged with its name.
        game.miscAndroidCommand("PAUSE_RESUME_HACK");
        game.miscAndroidCommand("NO_SUCH_COMMAND");
        idle();
        assertTrue(logged("unrecognized command (cmd=NO_SUCH_COMMAND)"));
        assertFalse(logged("shouldn't happen"));

        // FATAL_ERROR_MESSAGE shows a dialog naming the support contact, and pressing its positive
        // button queues DIE_IMMEDIATELY for the engine.
        game.miscAndroidCommand("FATAL_ERROR_MESSAGE");
        idle();
        AlertDialog fatal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(fatal).getMessage().toString().contains("support@studio.example"));
        fatal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("DIE_IMMEDIATELY", SDLActivity.pendingMiscCommands.get(0));

        // Values from ANDROID_MISC_READ_VALS outlive the activity: after BACK finishes it and a
        // new one starts, the new context still reports level 4.
        game.miscAndroidCommand2("ANDROID_MISC_READ_VALS", "{\"level\":4}");
        game.miscAndroidCommand("BACK");
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // started() replaces controller, so finishGame tears down the second activity, not the
        // first.
        started();
        assertEquals(4, SDLActivity.getBSContext().miscReadVals.getInt("level"));
    }

    @Test
    public void musicPlaysAFileOrALoopingListUntilStopped() throws Exception {
        started();
        GameContext game = SDLActivity.getBSContext();
        for (String song : new String[] {"/music/a.ogg", "/music/b.ogg"}) {
            // Each song is registered as 1000 ms long, so advancing the looper one second ends it
            // and moves playback on.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // The list plays in order and loops: a, then b after one second, then a again.
        game.miscAndroidCommandArray(new String[] {"MUSIC_PLAY_MULTIPLE", "/music/a.ogg", "/music/b.ogg"});
        idle();
        assertEquals(DataSource.toDataSource("/music/a.ogg"), playing(game));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(DataSource.toDataSource("/music/b.ogg"), playing(game));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(DataSource.toDataSource("/music/a.ogg"), playing(game));
        // The volume string is applied to the player, 0.5 showing as its left volume.
        game.miscAndroidCommand2("MUSIC_SET_VOLUME", "0.5");
        assertEquals(0.5f, shadowOf(player(game)).getLeftVolume(), 0f);

        // MUSIC_STOP leaves no player behind, and a later MUSIC_PLAY creates a new one.
        game.miscAndroidCommand("MUSIC_STOP");
        assertNull(player(game));
        game.miscAndroidCommand2("MUSIC_PLAY", "/music/b.ogg");
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(DataSource.toDataSource("/music/b.ogg"), playing(game));
        // After shutdown no player remains, and no playback failure was queued anywhere in the
        // test.
        game.miscAndroidCommand("MUSIC_SHUTDOWN");
        assertNull(player(game));
        assertTrue(SDLActivity.pendingMiscCommands2.isEmpty());
    }

    private static MediaPlayer player(GameContext game) {
        // musicPlayer is a private field of GameContext, read by reflection, and it is null when
        // no player exists.
        return ReflectionHelpers.getField(game, "musicPlayer");
    }

    private static DataSource playing(GameContext game) {
        MediaPlayer player = player(game);
        // Returns the data source only while the player plays, so a stopped player compares as
        // null.
        return player.isPlaying() ? shadowOf(player).getDataSource() : null;
    }

    @Test
    public void inputReachesTheEngine() throws Exception {
        SDLActivity activity = started();
        View view = activity.glView;
        InputDevice keyboard = device(3, "Keyboard", InputDevice.SOURCE_KEYBOARD);
        // The keyboard key is consumed by the view yet adds no joystick event, so only the
        // gamepad's events appear below.
        assertTrue(view.dispatchKeyEvent(key(keyboard, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0)));
        InputDevice pad = device(7, "Gamepad", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_DPAD);
        view.dispatchKeyEvent(key(pad, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0));
        SDLActivity.getBSContext().onInputDeviceRemoved(7);
        // Each entry is type, device id, code, value and name. The pad's first key announces the
        // device by name, the press follows with 1.0, and the removal adds a last entry.
        assertEquals("0 7 1 0.0 Gamepad; 4 7 96 1.0 null; 1 7 0 0.0 null", joystickEvents());

        // Wild Gear VR motion warns once, not again within 5 s.
        InputDevice gearVr = device(5, "Gear VR Controller", InputDevice.SOURCE_TOUCHPAD);
        // Axes 0 and 1 jump from 0 to 200 and back on a touchpad device. The jump queues one
        // warning, and the return within the same five seconds adds none.
        for (float x : new float[] {0f, 200f, 0f}) {
            view.dispatchGenericMotionEvent(motion(gearVr, InputDevice.SOURCE_TOUCHPAD, 0, x, 1, x));
        }
        assertEquals("[GEAR_VR_CONTROLLER_WARNING]", SDLActivity.pendingMiscCommands.toString());

        // showTextInput's effect is awaited with idle. The focused view is then a TextInputView
        // with the soft keyboard up, and it accepts committed text.
        SDLActivity.showTextInput(true);
        idle();
        View text = activity.getWindow().getDecorView().findFocus();
        InputMethodManager ime = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(text instanceof TextInputView && shadowOf(ime).isSoftInputVisible());
        assertTrue(text.onCreateInputConnection(new EditorInfo()).commitText("Hi", 1));
        // Hiding text input closes the soft keyboard and hands focus back to the GL view.
        SDLActivity.showTextInput(false);
        idle();
        assertFalse(shadowOf(ime).isSoftInputVisible());
        assertSame(view, activity.getWindow().getDecorView().findFocus());
    }

    @Test
    public void thePeriodicTickPostsTheErrorLog() throws Exception {
        started();
        // LOG adds to the pending error log. Four minutes later the periodic tick posts it, and
        // exactly one post to the log server holds the text.
        SDLActivity.getBSContext().miscAndroidCommand2("LOG", "engine says hello");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        SDLActivity.getBSContext().onPeriodicTick();
        assertEquals(1, postedLogs("engine says hello", 1).size());
    }

    @Test
    public void trimMemorySendsMemoryWarningsByLevel() {
        // The test's application object is a TrimMemoryApplication, which receives the trim levels
        // directly.
        TrimMemoryApplication app = (TrimMemoryApplication) RuntimeEnvironment.getApplication();
        // Four levels go in, and the engine must receive exactly three warnings, LOW, MEDIUM and
        // HIGH, in that order.
        for (int level : new int[] {ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE, ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL,
                ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN}) {
            app.onTrimMemory(level);
        }
        StringBuilder sent = new StringBuilder();
        for (SDLActivity.MiscCommand2 c : SDLActivity.pendingMiscCommands2) {
            sent.append(c.command).append(' ').append(c.value).append(';');
        }
        assertEquals("MEMORY_WARNING LOW;MEMORY_WARNING MEDIUM;MEMORY_WARNING HIGH;", sent.toString());
    }

    @Test
    public void gpuCheckStoresHighQualityAndRecreatesTheView() throws Exception {
        SDLActivity activity = started();
        InputGLView first = activity.glView;
        // The GL10 proxy answers every call: GL_VERSION gets a 3.2 version string and any other
        // query gets the vendor string. Because it reads args[0] as an int, only calls whose first
        // argument is an int are expected.
        GL10 tegra = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> (int) args[0] == GL10.GL_VERSION ? "OpenGL ES 3.2" : "NVIDIA Tegra");
        // The renderer is a private field of the view, so onSurfaceCreated is called on it by
        // reflection to run the GPU check without a real surface.
        ReflectionHelpers.<GLSurfaceView.Renderer>getField(first, "mRenderer").onSurfaceCreated(tegra, null);
        idle();
        // That GPU makes the activity store HighQualityGLContext in BSPrefs, replace glView with a
        // new view, and log the 8/8/8/24 config request.
        assertTrue(activity.getSharedPreferences("BSPrefs", 0).getBoolean("HighQualityGLContext", false));
        assertNotSame(first, activity.glView);
        assertTrue(logged("Requesting 8/8/8/24 GL config"));
    }

    private static boolean logged(String text) {
        // Only messages under the BS tag count.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BS")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
