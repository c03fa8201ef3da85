/*
 * The game's start: boots SDLActivity, the launcher, under Robolectric (the Android host) with the
 * stand-in engine (stubs/engine/engine.c, built to target/native/libmain.so) and prints what
 * happens. "[engine]" lines are the engine receiving calls, "[start]" lines this program, "[BS]"
 * lines the game's log, "[ad-server]"/"[log-server]" lines the stand-in log server. After the
 * start it drives each job once, making the calls the engine and the system would make.
 * Run: mvn -q test-compile exec:exec@start-game
 */
package org.libsdl.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.pm.Signature;
import android.opengl.GLSurfaceView;
import android.hardware.input.InputManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.AdServer;

/**
 * Drives the launcher through three starts in one test, and the steps depend on their order. The
 * files the first start installs are edited before the second start and broken before the third.
 * The main looper is idled only through idle, and both idle and say print new "[BS]" log lines
 * first, so those lines appear before the next "[start]" line.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    /**
     * Runs the test class through JUnitCore, prints each failure's stack trace and exits 0 only
     * when every test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(GameStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Index of the next "BS" log item to print; it lives in the test instance and only grows, so
     * each log line is printed once across all calls to logs.
     */
    private int logsShown = 0;

    @Test
    public void start() throws Exception {
        // ErrorReporter posts to http://logs.example; the JVM's proxy setting sends it to the stand-in.
        AdServer server = AdServer.start();
        // The server's host and port become the standard JVM HTTP proxy properties, so plain
        // HttpURLConnection requests to other hosts are sent to this server.
        URI proxy = URI.create(server.url());
        System.setProperty("http.proxyHost", proxy.getHost());
        System.setProperty("http.proxyPort", String.valueOf(proxy.getPort()));
        // An installed apk is signed; the launch timestamp hashes its signature.
        Context app = RuntimeEnvironment.getApplication();
        // Writes the signature into the package info that the shadow package manager hands out for
        // this app's package.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature("0a0b0c")};

        // A gamepad is plugged in when the game starts.
        InputDevice pad = InputDeviceBuilder.newBuilder().setId(7).setName("Gamepad Gamepad 2")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_DPAD).build();
        // The pad is registered before the activity is built, so it is already present when the
        // game starts; its id 7 is the deviceId of the gamepad key events below and the id removed
        // later.
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(pad);

        say("Start: SDLActivity starts, BSContext queues SET_LAUNCH_VLS, the asset sync runs");
        // Only create runs here, so the queues read on the next line still hold what was queued
        // before start and resume.
        ActivityController<SDLActivity> controller = Robolectric.buildActivity(SDLActivity.class).create();
        SDLActivity activity = controller.get();
        // Reads element 0 of each pending queue, so both must be non-empty at this point.
        say("queued while the data installs: gamepad \"" + SDLActivity.pendingJoystickEvents.get(0).name
                + "\", " + SDLActivity.pendingMiscCommands2.get(0).command);
        // Joining the sync thread makes sure the files exist before they are listed.
        activity.assetSyncThread.join();
        File installed = new File(activity.getFilesDir(), "bombsquad_files");
        say("the sync thread installed: " + list(installed, ""));
        controller.start().resume().visible();
        // idle runs the tasks the lifecycle posted to the main looper, which is where the install
        // dialog is dismissed and the content view replaced.
        idle();
        say("install dialog shown and gone: " + !ShadowDialog.getShownDialogs().get(0).isShowing()
                + "; content now " + activity.glView.getClass().getSimpleName());

        say("Errors: the engine logs a line; the periodic tick posts the log (at most once per 3 min)");
        GameContext game = SDLActivity.getBSContext();
        game.miscAndroidCommand2("LOG", "engine: level 1 loaded");
        // An unknown command, sent so its handling shows up in the log lines printed by idle.
        game.miscAndroidCommand("NO_SUCH_COMMAND");
        idle();
        game.onPeriodicTick();
        // Polls every 50 ms, up to 100 times (about 5 seconds), until the server has any request;
        // the 200 ms sleep after it leaves time for its log lines.
        for (int i = 0; i < 100 && server.requests().isEmpty(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);

        say("Engine commands (through SDLActivity.getBSContext())");
        game.miscAndroidCommand2("ANDROID_MISC_READ_VALS", "{\"launches\":3}");
        // The engine's values are read back from the "mrv" key of the "BSPrefs" shared
        // preferences.
        say("stored misc read vals: " + activity.getSharedPreferences("BSPrefs", 0).getString("mrv", null));
        game.miscAndroidCommand("REQUEST_STORAGE_PERMISSION");
        say("permission asked: " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The failure's stack trace goes to the log (the [BS] line below), not to this output.
        PrintStream err = System.err;
        // Standard error is swapped for a stream that discards everything only around MUSIC_PLAY,
        // then put back.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        game.miscAndroidCommand2("MUSIC_PLAY", "music/menu.ogg");
        System.setErr(err);
        game.miscAndroidCommand("SHOW_WIFI_SETTINGS");
        // Reads and consumes the activity's next started intent, here the one started by
        // SHOW_WIFI_SETTINGS.
        say("started: " + shadowOf(activity).getNextStartedActivity().getAction());
        game.miscAndroidCommand("FATAL_ERROR_MESSAGE");
        idle();
        AlertDialog fatal = (AlertDialog) ShadowDialog.getLatestDialog();
        say("dialog: " + shadowOf(fatal).getMessage() + " -> OK");
        // Clicking the dialog's positive button is the "OK" printed above; idle then runs whatever
        // that click posted.
        fatal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        game.miscAndroidCommand2("REFRESH_FILE", "/sdcard/screenshot.png");
        // Only the first broadcast the application sent is read; its data string names the
        // refreshed file.
        say("broadcast: " + shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getDataString());
        game.miscAndroidCommand("PAUSE_RESUME_HACK");
        idle();

        say("Music: a list that loops, the volume, stop, one file that repeats, shutdown");
        String[] songs = {"/music/menu.ogg", "/music/game.ogg"};
        for (String song : songs) {
            // Each song gets media info with a 60000 ms duration and no preparation delay, so the
            // shadow MediaPlayer prepares at once and one song ends after each minute the looper
            // is advanced.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        game.miscAndroidCommandArray(new String[] {"MUSIC_PLAY_MULTIPLE", songs[0], songs[1]});
        idle();
        // Three one-minute steps, each printing what plays before the clock moves, so each step
        // crosses one song's end.
        for (int minute = 0; minute < 3; minute++) {
            say("playing " + playing(game, songs));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        }
        game.miscAndroidCommand2("MUSIC_SET_VOLUME", "0.4");
        // musicPlayer is a private field of GameContext, read by reflection; it is null after
        // MUSIC_STOP and MUSIC_SHUTDOWN.
        MediaPlayer player = ReflectionHelpers.getField(game, "musicPlayer");
        say("volume " + shadowOf(player).getLeftVolume());
        game.miscAndroidCommand("MUSIC_STOP");
        say("stopped, player released: " + (ReflectionHelpers.getField(game, "musicPlayer") == null));
        game.miscAndroidCommand2("MUSIC_PLAY", songs[1]);
        idle();
        // One minute is exactly one song length, so what plays afterwards shows whether the single
        // file repeats.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        say("a minute on, playing " + playing(game, songs));
        game.miscAndroidCommand("MUSIC_SHUTDOWN");
        say("shut down, player released: " + (ReflectionHelpers.getField(game, "musicPlayer") == null));

        say("Input: a keyboard key, a gamepad button, a touch, then text input");
        View view = activity.glView;
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // The arguments are downTime 0, eventTime 0, the action, KEYCODE_BUTTON_A, repeat 0,
            // metaState 0, deviceId 7 (the pad) and scancode 0.
            KeyEvent key = new KeyEvent(0, 0, action, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0);
            shadowOf(key).setDevice(pad);
            view.dispatchKeyEvent(key);
        }
        say("touch in the middle of the " + view.getWidth() + "x" + view.getHeight() + " view");
        // A single ACTION_DOWN at the view's centre with metaState 0, for example 640x360 in a
        // 1280x720 view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                view.getWidth() / 2f, view.getHeight() / 2f, 0));
        SDLActivity.showTextInput(true);
        idle();
        // After showTextInput(true) and idle, the focused view is the one the text input uses; its
        // input connection receives the committed text.
        View textView = activity.getWindow().getDecorView().findFocus();
        InputMethodManager ime = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        say("focused " + textView.getClass().getSimpleName() + ", soft keyboard up: "
                + shadowOf(ime).isSoftInputVisible() + "; the keyboard commits \"Hi\"");
        // commitText with newCursorPosition 1 puts the cursor after "Hi", as a keyboard does.
        textView.onCreateInputConnection(new EditorInfo()).commitText("Hi", 1);
        SDLActivity.showTextInput(false);
        idle();
        say("focused " + activity.getWindow().getDecorView().findFocus().getClass().getSimpleName()
                + ", soft keyboard up: " + shadowOf(ime).isSoftInputVisible());

        say("the gamepad is unplugged; a Gear VR controller moves wildly");
        // Removes the pad by the same id 7 it was added with.
        game.onInputDeviceRemoved(7);
        InputDevice gearVr = GameHarness.device(5, "Gear VR Controller", InputDevice.SOURCE_TOUCHPAD);
        // Three events whose values jump 0, 200, 0, the wild motion named above.
        for (float x : new float[] {0f, 200f, 0f}) {
            view.dispatchGenericMotionEvent(GameHarness.motion(gearVr, InputDevice.SOURCE_TOUCHPAD, 0, x, 1, x));
        }

        say("Memory: the system trims memory (running low)");
        // The trim call goes to the application, not the activity.
        activity.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);

        say("GL quality: the GPU check sees an ES 3 Tegra, stores the preference, recreates the view");
        // The first call runs the check on the current view; after idle, glView is read again, so
        // the second call goes to the renderer of the view that replaced it.
        surfaceCreated(activity.glView);
        idle();
        say("the new view draws");
        surfaceCreated(activity.glView);

        // BACK goes through the same command path as the engine's other commands; the next line
        // prints whether it finished the activity.
        game.miscAndroidCommand("BACK");
        say("BACK: activity finishing " + activity.isFinishing());
        controller.pause().stop().destroy();

        say("Second start, over an older install (its listing names a file the payload no longer has)");
        // A one-byte file that the listing written next names but the payload does not have.
        Files.write(new File(installed, "old_level.txt").toPath(), new byte[1]);
        Files.write(new File(installed, "payload_info").toPath(), ("3 1\nREADME.txt d9c4b59b2c6e\n"
                + "data/placeholder.txt 0\nold_level.txt 0\n").getBytes(StandardCharsets.UTF_8));
        File readme = new File(installed, "README.txt");
        // The timestamp 1000 is a marker: if the second sync leaves README.txt alone, the check
        // below still reads 1000.
        readme.setLastModified(1000);
        controller = Robolectric.buildActivity(SDLActivity.class).setup();
        // The values stored under "mrv" during the first start are read back by the new context.
        say("misc read vals read back: " + SDLActivity.getBSContext().miscReadVals);
        controller.get().assetSyncThread.join();
        idle();
        say("installed now: " + list(installed, "") + "(unchanged README.txt skipped: "
                + (readme.lastModified() == 1000) + ")");
        controller.pause().stop().destroy();

        say("Third start: the install fails (a file stands where its folder goes); Retry syncs again");
        new File(installed, "payload_info").delete();
        // Empties the one-level data folder and replaces it with a one-byte file of the same name,
        // so creating that folder fails on the next sync.
        File blocker = new File(installed, "data");
        for (File file : blocker.listFiles()) {
            file.delete();
        }
        blocker.delete();
        Files.write(blocker.toPath(), new byte[1]);
        controller = Robolectric.buildActivity(SDLActivity.class).setup();
        activity = controller.get();
        activity.assetSyncThread.join();
        idle();
        // The error dialog belongs to a DialogFragment found by its tag "diskSpaceError".
        AlertDialog error = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("diskSpaceError")).getDialog();
        say("dialog: " + shadowOf(error).getMessage() + " -> " + error.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The blocking file goes before Retry is clicked, so the sync the click starts can create
        // the folder.
        blocker.delete();
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The assetSyncThread field is read again after the click, and the join waits for the
        // thread it holds then.
        activity.assetSyncThread.join();
        idle();
        say("installed: " + list(installed, "") + "; content now " + activity.glView.getClass().getSimpleName());
        controller.pause().stop().destroy();
        server.stop();
        say("done");
    }

    // What the GL thread does once the surface exists, on an ES 3 Tegra GPU.
    private static void surfaceCreated(GLSurfaceView view) {
        // Every GL10 call is answered from its first argument, read as an int: GL_VERSION gives
        // "OpenGL ES 3.2" and any other value gives the renderer string, so only methods whose
        // first argument is an int may be called.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> (int) args[0] == GL10.GL_VERSION ? "OpenGL ES 3.2" : "NVIDIA Tegra");
        // mRenderer is GLSurfaceView's private renderer field; its three callbacks are then called
        // in the order the GL thread uses, with a 1280x720 surface and one frame.
        GLSurfaceView.Renderer r = ReflectionHelpers.getField(view, "mRenderer");
        r.onSurfaceCreated(gl, null);
        r.onSurfaceChanged(gl, 1280, 720);
        r.onDrawFrame(gl);
    }

    /**
     * Returns the first song the player's data source matches while it plays, and "nothing" when
     * it is not playing; musicPlayer must not be null here.
     */
    private static String playing(GameContext game, String[] songs) {
        MediaPlayer player = ReflectionHelpers.getField(game, "musicPlayer");
        for (String song : songs) {
            if (player.isPlaying() && DataSource.toDataSource(song).equals(shadowOf(player).getDataSource())) {
                return song;
            }
        }
        return "nothing";
    }

    /**
     * Lists files depth first, with a "dir/" prefix per level and a space after each name; empty
     * folders add nothing, and the order is whatever listFiles returns. For example, README.txt
     * plus data/placeholder.txt gives "README.txt data/placeholder.txt ".
     */
    private static String list(File dir, String prefix) {
        StringBuilder sb = new StringBuilder();
        for (File f : dir.listFiles()) {
            sb.append(f.isDirectory() ? list(f, prefix + f.getName() + "/") : prefix + f.getName() + " ");
        }
        return sb.toString();
    }

    /**
     * Runs the main looper's tasks that are due without moving its clock, then prints the new log
     * lines.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        logs();
    }

    /**
     * Prints the "BS" log items added since the last call, each cut to its first line, so stack
     * traces show only their message.
     */
    private void logs() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BS");
        for (; logsShown < logs.size(); logsShown++) {
            System.out.println("[BS] " + logs.get(logsShown).msg.split("\n")[0]);
        }
    }

    /**
     * Prints the pending log lines first so they come before this line, then flushes so the output
     * keeps its order.
     */
    private void say(String text) {
        logs();
        System.out.println("[start] " + text);
        System.out.flush();
    }
}
