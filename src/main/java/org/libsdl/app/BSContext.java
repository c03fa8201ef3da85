/*
 * Bridges an Android Activity to the SDL native layer by handling lifecycle hooks, joystick and
 * key input, background music playback and string-keyed commands from native code. onCreate loads
 * saved JSON values from preferences, sets up the input manager and the static joystick map, and
 * sends a launch timestamp to native code. onResume and onPause then start and stop two UI-thread
 * timers, the input-device listener and music. Input goes through handleKey and
 * handleGenericMotion, which look up or register a Joystick per device and forward presses, axis
 * and hat changes through SDLActivity.joystickEvent. The miscAndroidCommand methods dispatch
 * command strings to overridable hooks, most of them empty here, and to a MediaPlayer playlist
 * whose state lives in musicShouldPlay, musicPrepared, songPaths and songIndex.
 */
package org.libsdl.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.input.InputManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import app.cards.PermissionRequester;

/**
 * This instance is registered as both the prepared and the completion listener on the one
 * MediaPlayer it creates, so playback advances through those callbacks rather than through a loop.
 */
public class BSContext implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private Activity activity;
    /**
     * Parsed JSON from the "mrv" preference. It stays null if preferences could not be obtained in
     * onCreate, and the ANDROID_MISC_READ_VALS command replaces it whole.
     */
    protected JSONObject miscReadVals;
    private final String logTag = "BS";
    /**
     * Unix seconds followed by six hash digits, built once in onCreate and sent to native code
     * with a "time=" prefix.
     */
    private String launchTimestamp;
    private boolean hasTouchScreen;
    private Timer periodicTimer;
    private Timer uiTimer;
    private InputManager inputManager;
    private InputManager.InputDeviceListener inputDeviceListener;
    private JoystickAxisFilter ouyaFixer;
    /**
     * True between onResume and onPause. Timer tasks posted to the UI thread check it, so ticks
     * queued just before a pause are dropped.
     */
    private boolean resumed = false;
    private BluetoothAdapter bluetoothAdapter = null;
    private MediaPlayer musicPlayer;
    /**
     * Set by the play commands and cleared by stop and shutdown. playNextSong, onCompletion and
     * onPrepared only start playback while it is true.
     */
    private boolean musicShouldPlay = false;
    /**
     * Becomes true only when onPrepared fires for the current data source. onPause and onResume
     * touch the player only when both flags are set, because pausing or starting a MediaPlayer
     * that is not prepared is an illegal state.
     */
    private boolean musicPrepared = false;
    private String[] songPaths;
    /**
     * Index of the next song to load, not of the one playing. playNextSong advances it modulo the
     * playlist length.
     */
    int songIndex;

    /**
     * Each step computes h*33 + char (h + (h << 5)) and reduces it modulo 1e9, so h stays below
     * 1e9 and the next step cannot overflow a long. For "ab": 5381*33+97 = 177670, then
     * 177670*33+98 = 5863208. The final mask leaves such values unchanged and non-negative.
     */
    public long DJBHash(String s){
        long h = 5381;
        for (int i = 0; i<s.length(); i++) {
            h = (h + (h << 5) + s.charAt(i)) % 1000000000;
        }
        return h & 0x7FFFFFFF;
    }

    /**
     * Only stores the activity; all setup waits for onCreate.
     */
    public BSContext(Activity act) {
        activity = act;
    }
    public void onCreate(Bundle savedInstanceState) {
        // Built first because its value is sent to native code at the end of onCreate.
        launchTimestamp = buildLaunchTimestamp();

        // Pull our 'misc read vals' out of prefs.
        SharedPreferences p = getActivity().getSharedPreferences("BSPrefs", Context.MODE_PRIVATE);
        if (p != null) {
            // A missing key falls back to "{}", which gives an empty object. Stored text that does
            // not parse is logged and is also replaced by an empty object.
            String miscReadVals_str = p.getString("mrv", "{}");
            try {
                miscReadVals = new JSONObject(miscReadVals_str);
            } catch (Exception e) {
                ErrorReporter.logError("error decoding misc-read-vals", e);
                miscReadVals = new JSONObject();
            }
        } else {
            // In this branch miscReadVals is left null.
            ErrorReporter.logError("NULL PREFS!", null);
        }

        hasTouchScreen = activity.getPackageManager().hasSystemFeature("android.hardware.touchscreen");

        // On first-gen Ouya hardware joystick axis values get run through a filter.
        if (BSContext.isRunningOnFirstGenOuya()) {
            // Created once here and read later by Joystick.onMotion under the same model check.
            // onMotion dereferences it on that model, so it must exist before joystick motion
            // arrives.
            ouyaFixer = new JoystickAxisFilter();
        }

        // InputManager is only available on Jelly Bean and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Creates both the manager and the listener that rescanJoysticks later registers.
            initInputManager();
        } else {
            inputManager = null;
        }

        // We maintain a map of joysticks based on InputManager behavior. Set it up.
        if (BSContext.joysticks == null) {
            // The map is static and created only when absent, so known joysticks outlive a new
            // BSContext. It must exist before getInitialJoysticks runs, because registerJoystick
            // reads it.
            BSContext.joysticks = new SparseArray<>();
        }
        // Grab the initial joysticks.
        if (inputManager != null) {
            // Registers every device present at launch. Devices that are not joysticks are
            // filtered out inside registerJoystick.
            getInitialJoysticks();
        }

        SDLActivity.miscCommand2("SET_LAUNCH_VLS",
                "time="+launchTimestamp);
    }
    /**
     * Empty lifecycle hooks for subclasses to override.
     */
    public void onDestroy() {}
    public void onStart() {}
    public void onStop() {}
    public void onStartRaw() {}
    public void onStopRaw() {}
    public void onSaveInstanceState(Bundle outState) {}
    public boolean handleActivityResult(int requestCode,
                                        int resultCode,
                                        Intent data) {
        // Returning false reports the activity result as not handled here.
        return false;
    }
    /**
     * False leaves back handling to the caller.
     */
    public boolean onBackPressed() {return false;}

    // Attempts to handle the incoming new-intent.
    // Return false if you couldn't.
    public boolean handleNewIntent(Intent intent) {
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Public interface

    public Activity getActivity() {
        if (activity == null) {
            // Only logs. Callers still receive null and must cope with it.
            ErrorReporter.logError("Warning: getActivity() returning null");
        }
        return activity;
    }
    public boolean getHasTouchScreen() { return hasTouchScreen; }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void onPause() {
        // Cleared first so that any tick already posted to the UI thread skips its work.
        resumed = false;
        // Pauses only when music is both wanted and prepared. If pausing throws, the player is
        // reset to idle and any error from the reset is ignored.
        if (musicShouldPlay && musicPrepared) {
            try {
                getMusicPlayer().pause();
            } catch (Exception e) {
                ErrorReporter.logError("exception pausing music in onSafePause()", e);
                try {
                    getMusicPlayer().reset();
                } catch (Exception e2) {
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Pairs with the listener registration in rescanJoysticks during onResume.
            stopJoystickListening();
        }
        // Both timers are created in onResume, so onPause needs a prior onResume. A cancelled
        // Timer cannot be scheduled again, which is why onResume builds new ones.
        periodicTimer.cancel();
        periodicTimer.purge();
        uiTimer.cancel();
        uiTimer.purge();
    }
    public void onResume() {
        resumed = true;
        // Resumes playback only if it was prepared. A song still preparing starts by itself in
        // onPrepared.
        if (musicShouldPlay && musicPrepared) {
            try {
                getMusicPlayer().start();
            } catch (Exception e) {
                ErrorReporter.logError("exception restarting music in onSafeResume()", e);
                try {
                    getMusicPlayer().reset();
                } catch (Exception e2) {
                }
            }
        }

        // Re-scan for joysticks.
        if (inputManager != null) {
            // Re-registers the device listener dropped in onPause and reconciles devices added or
            // removed while paused.
            rescanJoysticks();
        }

        // Kick off a periodic timer for doing things on the UI thread
        // that don't need to happen too often.
        periodicTimer = new Timer();
        // Fires immediately, then every 10000 ms. The TimerTask runs on the timer's own thread and
        // only posts a Runnable, so onPeriodicTick runs on the UI thread.
        periodicTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (resumed) {
                            onPeriodicTick();
                        }
                    }
                });
            }
        }, 0, 10000);

        // Kick off a periodic timer for doing things on the UI thread
        // that need to happen reasonably often.
        uiTimer = new Timer();
        // Same pattern at a 1000 ms period, driving onUiTick.
        uiTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (resumed) {
                            onUiTick();
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    // Stop listening for input-device changes.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void stopJoystickListening() {
        // inputManager is null before Jelly Bean, and then no listener was ever registered.
        if (inputManager != null) {
            inputManager.unregisterInputDeviceListener(inputDeviceListener);
        }
    }

    /**
     * Runs on the UI thread every 10 s while resumed. An override must keep the super call, or
     * pending logs are no longer sent.
     */
    protected void onPeriodicTick() {
        // send any pending logs we have..
        ErrorReporter.sendPendingLog();
    }
    /**
     * Called every second on the UI thread while resumed; empty here for subclasses.
     */
    protected void onUiTick() {
    }

    /**
     * Sets SDLActivity.mSDLCallbacksSet, then replays each queued item to its native call and
     * clears that queue. The queues drain one kind at a time in a fixed order, so the original
     * interleaving is lost: a script command queued before a screen message still runs after it.
     */
    protected void flushPendingSdlCommands() {
        SDLActivity.mSDLCallbacksSet = true;
        for(SDLActivity.ScreenMessage m : SDLActivity.pendingScreenMessages) {
            SDLActivity.screenMessageNative(m.message, m.red, m.green, m.blue);
        }
        SDLActivity.pendingScreenMessages.clear();
        for(String s : SDLActivity.pendingScriptCommands) {
            SDLActivity.scriptCommandNative(s);
        }
        SDLActivity.pendingScriptCommands.clear();
        for(SDLActivity.JoystickEvent e : SDLActivity.pendingJoystickEvents) {
            SDLActivity.joystickEventNative(
                    e.type, e.deviceId, e.code, e.value, e.name);
        }
        SDLActivity.pendingJoystickEvents.clear();
        for(String s : SDLActivity.pendingMiscCommands) {
            SDLActivity.miscCommandNative(s);
        }
        SDLActivity.pendingMiscCommands.clear();
        for(SDLActivity.MiscCommand2 c : SDLActivity.pendingMiscCommands2) {
            SDLActivity.miscCommand2Native(c.command, c.value);
        }
        SDLActivity.pendingMiscCommands2.clear();
        for(SDLActivity.MiscCommand3 c : SDLActivity.pendingMiscCommands3) {
            SDLActivity.miscCommand3Native(c.command, c.value1, c.value2);
        }
        SDLActivity.pendingMiscCommands3.clear();
        for(SDLActivity.MiscCommandArray c : SDLActivity.pendingMiscCommandArrays) {
            SDLActivity.miscCommandArrayNative(c.command, c.args);
        }
        SDLActivity.pendingMiscCommandArrays.clear();
        for(SDLActivity.MiscCommandBuffer c : SDLActivity.pendingMiscCommandBuffers) {
            SDLActivity.miscCommandBufferNative(c.command, c.value, c.data);
        }
        SDLActivity.pendingMiscCommandBuffers.clear();
    }

    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    // override-able functionality below
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////

    // Catch-all interface for doing misc Android-related tasks...
    public void miscAndroidCommand(String cmd) {
        // Unknown commands are only logged, never thrown.
        switch (cmd) {

            case "REFRESH_FILES":
                // (not implemented anymore)
                SDLActivity.screenMessage("Not currently implemented; reboot your device to do a full re-scan");
                break;

            case "SHOW_LEADERBOARDS":
                showLeaderboards();
                break;

            case "SHOW_ACHIEVEMENTS":
                showAchievements();
                break;

            case "SHOW_GAME_SERVICE":
                showGameService();
                break;

            case "MUSIC_STOP":
                stopMusic();
                break;

            case "MUSIC_SHUTDOWN":
                shutdownMusic();
                break;

            case "INVITE_PLAYERS":
                invitePlayers();
                break;

            case "SHOW_INVITES_UI":
                showInvitesUI();
                break;

            case "SIGN_OUT":
                signOut();
                break;

            case "SIGN_IN":
                signIn();
                break;

            case "DISCONNECT_FROM_HOST":
                disconnectFromHost();
                break;

            case "BACK":
                getActivity().onBackPressed();
                break;

            case "SHOW_WIFI_SETTINGS":
                // Opens the system Wi-Fi settings screen on top of this activity.
                getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;

            case "BLUETOOTH_ADVERTISE":
                bluetoothAdvertise();
                break;

            case "SUBMIT_ANALYTICS_COUNTS":
                submitAnalyticsCounts();
                break;

            case "FATAL_ERROR_MESSAGE":
                fatalErrorMessage();
                break;

            case "PAUSE_RESUME_HACK":
                pauseResumeHack();
                break;

            case "REQUEST_STORAGE_PERMISSION":
                // Asks for external-storage write permission through PermissionRequester with a
                // fixed request code.
                PermissionRequester.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1234);
                break;

            default:
                ErrorReporter.logError("miscAndroidCommand() got unrecognized command (cmd="+cmd+")", null);
        }
    }
    /**
     * Two-argument commands. Numeric values are parsed with Float.valueOf or Integer.valueOf,
     * which throw NumberFormatException on text that is not a number.
     */
    public void miscAndroidCommand2(String cmd, String val) {
        switch(cmd) {
            case "SUBMIT_ACHIEVEMENT":
                submitAchievement(val);
                break;

            case "SHOW_LEADERBOARD":
                showLeaderboard(val);
                break;

            case "LOG":
                ErrorReporter.logError(val, null);
                break;

            case "REFRESH_FILE":
                // Broadcasts a media-scanner request for the file at path val, so the system
                // indexes that file.
                Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                i.setData(Uri.fromFile(new File(val)));
                getActivity().sendBroadcast(i);
                break;

            case "PURCHASE":
                purchase(val);
                break;

            case "SHOW_AD":
                showAd(val);
                break;

            case "MUSIC_PLAY":
                playMusicFile(val);
                break;

            case "MUSIC_SET_VOLUME":
                float vol = Float.valueOf(val);
                setMusicVolume(vol);
                break;

            case "PARTY_INVITE_ACCEPT":
                partyInviteAccept(val);
                break;

            case "SET_RES":
                setResolution(val);
                break;

            case "SET_AD_ROTATE_MODE":
                setAdRotateMode(Integer.valueOf(val));
                break;

            case "ANDROID_MISC_READ_VALS":

                // In this case we're just stuffing 'miscReadVals' with the provided json
                // and writing it to prefs.
                SharedPreferences pr = getActivity().getSharedPreferences("BSPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = pr.edit();
                ed.putString("mrv", val);
                ed.commit();

                try {
                    miscReadVals = new JSONObject(val);
                } catch (Exception e) {
                    ErrorReporter.logError("error decoding miscreadvals", e);
                    miscReadVals = new JSONObject();
                }

                // Subclasses are notified after miscReadVals has been replaced, including when it
                // fell back to empty.
                miscReadValsChanged();
                break;

            case "SET_ANALYTICS_SCREEN":
                setAnalyticsScreen(val);
                break;

            case "DISCONNECT_CLIENT_GOOGLE_PLAY":
                // Routes to disconnectClient under a fixed service name, with val parsed as the
                // client id.
                disconnectClient("googlePlay", Integer.valueOf(val));
                break;

            default:
                ErrorReporter.logError("miscAndroidCommand2() got unrecognized command (cmd="+cmd+")", null);
        }
    }

    /**
     * Integer.parseInt on val2 throws NumberFormatException for text that is not a number.
     */
    public void miscAndroidCommand3(String cmd, String val1, String val2) {
        switch(cmd) {
            case "SUBMIT_SCORE":
                submitScore(val1, Integer.parseInt(val2));
                break;

            case "GET_FRIEND_SCORES":
                getFriendScores(val1, val2);
                break;

            case "PURCHASE_ACK":
                purchaseAck(val1, val2);
                break;

            case "INCREMENT_ANALYTICS_COUNT":
                incrementAnalyticsCount(val1, Integer.parseInt(val2));
                break;

            case "INCREMENT_ANALYTICS_COUNT_RAW":
                incrementAnalyticsCountRaw(val1, Integer.parseInt(val2));
                break;

            default:
                ErrorReporter.logError("miscAndroidCommand3() got unrecognized command (cmd="+cmd+")", null);
        }
    }
    public void miscAndroidCommandArray(String[] cmds) {
        // The first element selects the command and the rest are its arguments.
        switch(cmds[0]) {
            case "MUSIC_PLAY_MULTIPLE":
                // Drops the command word and passes the rest as the playlist:
                // {"MUSIC_PLAY_MULTIPLE","/a.ogg","/b.ogg"} gives {"/a.ogg","/b.ogg"}. With no
                // paths the list is empty, and playNextSong reports a failure.
                String[] neoStrs = new String[cmds.length-1];
                for (int i=1; i<cmds.length; i++) {
                    neoStrs[i-1] = cmds[i];
                }
                playMusicPlaylist(neoStrs);
                break;

            case "INCREMENT_ANALYTICS_COUNT_RAW2":
                // Needs exactly three arguments; any other count is ignored without a log. The
                // middle argument becomes true for any non-zero integer, for example "2".
                if (cmds.length == 4) {
                    incrementAnalyticsCountRaw2(cmds[1],
                            Integer.parseInt(cmds[2]) != 0,
                            Integer.parseInt(cmds[3]));
                }
                break;

            case "SHOW_APP_INVITE":
                // Also needs exactly title, message and link; other counts are ignored.
                if (cmds.length == 4) {
                    showAppInviteUI(cmds[1],cmds[2],cmds[3]);
                }
                break;

            default:
                ErrorReporter.logError("miscAndroidCommandArray() got unrecognized command (cmd="+
                        (cmds.length > 0 ? cmds[0] : "<empty>")+")", null);
        }
    }
    public void miscAndroidCommandBuffer(String cmd, String val1, byte[] val2) {
        switch(cmd) {
            case "DATA_TO_CLIENT_GOOGLE_PLAY":
                // val1 is parsed as the client id and val2 is passed through as the payload bytes.
                sendDataToClient("googlePlay", Integer.valueOf(val1), val2);
                break;

            case "DATA_TO_HOST_GOOGLE_PLAY":
                sendDataToHost("googlePlay", val2);
                break;

            default:
                ErrorReporter.logError("miscAndroidCommand3() got unrecognized command (cmd="+cmd+")", null);
        }
    }
    // Stub
    void setResolution(String mode) {
    }

    /**
     * Reaching the base version is only logged as an error.
     */
    public void fatalErrorMessage() {
        ErrorReporter.logError("fatalErrorMessage base implementation called; shouldn't happen");
    }

    public void pauseResumeHack() {
        // base implementation should never be called..
        ErrorReporter.logError("pauseResumeHack base implementation called; shouldn't happen");
    }

    /**
     * Empty hooks reached from the command dispatchers; subclasses supply the behaviour.
     */
    public void incrementAnalyticsCount(String name, int amount) {}
    public void incrementAnalyticsCountRaw(String name, int amount) {}
    public void incrementAnalyticsCountRaw2(String name, boolean newOnly, int amount) {}
    public void submitAnalyticsCounts() {}
    public void showLeaderboard(String leaderboardId) {}
    public void showLeaderboards() {}
    public void showAchievements() {}
    public void showGameService() {}

    public void purchase(String productId) {}
    public void purchaseAck(String dpR, String orderId) {}

    public void sendDataToClient(String service, int clientId, byte[] data) {}
    public void sendDataToHost(String service, byte[] data) {}
    public void disconnectFromHost() {}

    public void partyInviteAccept(String partyGameDetails) {}
    public void getFriendScores(String  seriesName,  String minVisIdsStr) {}
    public void setAdRotateMode(int mode) {}
    public void setAnalyticsScreen(String name) {}
    public void disconnectClient(String service, int clientId) {}
    public static void flipBuffers() {}
    public void submitScore(String seriesName, int score){}
    public void submitAchievement(String achievementName){}
    public void invitePlayers() {}
    public void showInvitesUI()  {}
    public void miscReadValsChanged()  {}
    public void signOut() {}
    public void signIn() {}
    public void showAd(String userData)  {}

    public void showAppInviteUI(String title, String message, String deepLink) {};

    /**
     * Private, so subclasses cannot override it, and BLUETOOTH_ADVERTISE has no effect.
     */
    private void bluetoothAdvertise() {}
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////
    // music player follows..
    /////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////

    private MediaPlayer getMusicPlayer() {
        // Built lazily, and built again after stopMusic or shutdownMusic has set the field to
        // null.
        if (musicPlayer == null) {
            musicPlayer = new MediaPlayer();
            musicPlayer.setOnPreparedListener(this);
            musicPlayer.setOnCompletionListener(this);
        }
        return musicPlayer;
    }
    private void playNextSong() {
        // Stays "<unknown>" if the failure comes before a path is read, for example with an empty
        // playlist.
        String fileStr = "<unknown>";
        // Snapshots taken for the error log, before anything below can change the flags.
        boolean oldShouldPlay = musicShouldPlay;
        boolean oldIsPrepared = musicPrepared;
        try {
            if (!musicShouldPlay) {
                ErrorReporter.logError("_startNextSong called with _musicPlayerShouldPlay off", null);
                return;
            }
            MediaPlayer mp = getMusicPlayer();
            // reset returns the player to idle, which setDataSource needs when a previous song was
            // loaded.
            mp.reset();

            fileStr = songPaths[songIndex];

            // Only absolute paths are accepted. A relative one goes to the failure path below.
            if (!fileStr.startsWith("/")) {
                throw new RuntimeException("Invalid non-absolute path: '"+fileStr+"'");
            }

            mp.setDataSource(fileStr);
            // Cleared before prepareAsync so that onPause and onResume leave the player alone
            // until onPrepared sets it again.
            musicPrepared = false;
            mp.prepareAsync();
            // Advanced only once prepareAsync has started. With three songs, index 2 becomes 0,
            // and a single file repeats. A failure above leaves the index unchanged.
            songIndex = (songIndex + 1) % songPaths.length;
        }
        catch (Exception e) {
            ErrorReporter.logError("exception in _startNextSong() for '" +fileStr +
                    "'; oldShouldPlay: "+oldShouldPlay+" oldIsPrepared: "+
                    oldIsPrepared, e);
            // tell the caller we had a failure
            SDLActivity.miscCommand2("MUSIC_PLAY_FAILED", fileStr);
            try {
                getMusicPlayer().reset();
            } catch (Exception e2) {
                Log.v(logTag, "Exception on mediaplayer reset");
            }
        }
    }

    private void playMusicFile(String path) {
        // Wraps a single path as a one-song playlist, which onCompletion then repeats.
        musicShouldPlay = true;
        songPaths = new String[1];
        songPaths[0] = path;
        songIndex = 0;
        playNextSong();
    }

    private void playMusicPlaylist(String[] files) {
        musicShouldPlay = true;
        songPaths = files;
        songIndex = 0;
        playNextSong();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // move on to the next song in the playlist
        if (musicShouldPlay){
            // Each finished song loads the next, so a playlist keeps cycling until it is stopped.
            playNextSong();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // this gets called when we finish our prepareAsync() above; we're now ready to play.
        musicPrepared = true;

        // Exceptions from start are logged and the player is reset rather than propagated into the
        // MediaPlayer callback.
        try {
            if (musicShouldPlay){
                mediaPlayer.start();
            } else {
                ErrorReporter.logError("got onPrepared() with _musicPlayerShouldPlay false",
                        null);
            }
        }
        catch (Exception e) {
            ErrorReporter.logError("exception in onPrepared for music playback" , e);
            // try to keep going, though..
            try {
                mediaPlayer.reset();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Releases the player and drops the reference, so the next play builds a fresh one through
     * getMusicPlayer.
     */
    private void stopMusic() {
        musicShouldPlay = false;
        musicPrepared = false;
        try {
            if (musicPlayer != null) {
                musicPlayer.reset();
                musicPlayer.release();
                musicPlayer = null;
            }
        }
        catch (Exception e) {
            ErrorReporter.logError("exception in _musicStop()", e);
        }
    }

    private void setMusicVolume(float val) {
        try {
            // Applies the same level to both channels. getMusicPlayer creates a player if none
            // exists yet.
            getMusicPlayer().setVolume(val,val);
        }
        catch (Exception e) {
            ErrorReporter.logError("exception in _musicSetVolume()", e);
            try {
                getMusicPlayer().reset();
            }
            catch(Exception e2) {}
        }
    }
    // shuts down any music-playback resources we may have lying around.
    private void shutdownMusic() {
        // Same steps as stopMusic: clears both flags, then releases and drops the player.
        musicShouldPlay = false;
        musicPrepared = false;
        try {
            if (musicPlayer != null) {
                musicPlayer.reset();
                musicPlayer.release();
                musicPlayer = null;
            }
        }
        catch (Exception e) {
            ErrorReporter.logError("exception in _musicStop()", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void getInitialJoysticks() {
        if (inputManager != null) {
            // Only devices present right now are covered. Later arrivals come through the listener
            // or rescanJoysticks.
            int[] devIdArray = inputManager.getInputDeviceIds();
            int i;
            for (i = 0; i < devIdArray.length; i++) {
                InputDevice dev = inputManager.getInputDevice(devIdArray[i]);
                registerJoystick(dev);
            }
        }
    }


    ////////////////////////////////////////
    ////////////////////////////////////////
    ////////////////////////////////////////
    //// Joystick handling
    ////////////////////////////////////////
    ////////////////////////////////////////
    ////////////////////////////////////////

    // A game controller that has been seen and identified by us.
    class Joystick {
        private final int deviceId;           // id given to us by system
        private final String deviceName;      // device name
        private final int[] axisIndices;     // axis ids of our joystick axes
        private final float[] axisValues;     // cached vals of our axes..
        /**
         * Key codes currently held, used so that each key sends one press until it is released.
         */
        private HashSet<Integer> pressedKeys = new HashSet<>();
        private final InputDevice device;

        /**
         * Two passes over the motion ranges. The first counts joystick-class axes so both arrays
         * get their exact size, and the second records each such axis id in order. axisValues
         * starts at zero, so an axis resting at 0 is not reported until it moves.
         */
        public Joystick(InputDevice dev) {
            device = dev;
            deviceId = dev.getId();
            deviceName = dev.getName();
            List<InputDevice.MotionRange> motionRanges = dev.getMotionRanges();
            int numUsedAxes = 0;
            for (InputDevice.MotionRange range : motionRanges) {
                if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
                    numUsedAxes++;
                }
            }
            axisIndices = new int[numUsedAxes];
            axisValues = new float[numUsedAxes];
            int neoAxisIdx = 0;
            for (InputDevice.MotionRange range : motionRanges) {
                if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
                    axisIndices[neoAxisIdx] = range.getAxis();
                    neoAxisIdx++;
                }
            }
        }

        /**
         * A second down for a key already held sends nothing. The event is always reported as
         * handled.
         */
        public boolean onKeyDown(KeyEvent event) {
            int keyCode = event.getKeyCode();

            if (!pressedKeys.contains(keyCode)) {
                pressedKeys.add(keyCode);
                SDLActivity.joystickEvent(4, event.getDeviceId(), keyCode, 1.0f, null);
            }

            return true;
        }
        /**
         * The release is sent even for a key that is not in pressedKeys.
         */
        public boolean onKeyUp(KeyEvent event) {
            int keyCode = event.getKeyCode();

            if (pressedKeys.contains(keyCode)) {
                pressedKeys.remove(keyCode);
            }

            SDLActivity.joystickEvent(4, event.getDeviceId(), keyCode, 0.0f, null);
            return true;
        }
        /**
         * For each tracked axis, walks the batched history samples oldest first and then the
         * current sample (j == historySize). Only values that differ from the last one sent for
         * that axis are forwarded.
         */
        public boolean onMotion(MotionEvent event) {
            int historySize = event.getHistorySize();
            for (int i = 0; i < axisIndices.length; i++) {
                int axisIndex = axisIndices[i];
                for (int j = 0; j < historySize + 1; j++) {
                    // If we moved past the end of history, read the most recent event
                    // data, else read from the batched history.
                    float val = (j < historySize) ?
                            event.getHistoricalAxisValue(axisIndex, j) :
                            event.getAxisValue(axisIndex);
                    // On the model matched by isRunningOnFirstGenOuya, the value first goes
                    // through the axis filter of the context returned by
                    // SDLActivity.getBSContext().
                    if (BSContext.isRunningOnFirstGenOuya()) {
                        val = ((BSContext) SDLActivity.getBSContext()).ouyaFixer
                                .filter(event.getDevice(), axisIndex, val);
                    }
                    // This axis event is the same as last, so skip it for efficiency.
                    if (axisValues[i] == val) {
                        continue;
                    }

                    switch (axisIndex) {
                        case MotionEvent.AXIS_HAT_X:
                        case MotionEvent.AXIS_HAT_Y:
                            // A change on either hat axis sends both hat values from the same
                            // sample. Hat right gives code (int)1.0 = 1 with value 0.0. If both
                            // hat axes change in one sample, the pair is sent twice, once per
                            // axis.
                            float hatX = j < historySize ?
                                    event.getHistoricalAxisValue(MotionEvent.AXIS_HAT_X, j) :
                                    event.getAxisValue(MotionEvent.AXIS_HAT_X);
                            float hatY = j < historySize ?
                                    event.getHistoricalAxisValue(MotionEvent.AXIS_HAT_Y, j) :
                                    event.getAxisValue(MotionEvent.AXIS_HAT_Y);
                            SDLActivity.joystickEvent(3, event.getDeviceId(), (int) hatX, hatY, null);
                            break;

                        default:
                            // Other axes send the axis id as the code and the raw value.
                            SDLActivity.joystickEvent(2, event.getDeviceId(), axisIndex, val, null);
                            break;
                    }

                    // Store current axis value to compare to next event.
                    axisValues[i] = val;
                }

            }
            return true;
        }
    }

    // returns null if you pass a null dev, or if we don't recognize the type of input device at all (such as a pad of somesort)
    // dev can also be null in which case we return null without erroring (helpful).
    private Joystick registerJoystick(InputDevice dev) {
        // Null devices come from events that have no device and are skipped.
        if (dev == null) return null;

        // Known devices are returned as they are, so repeated events neither rebuild the Joystick
        // nor resend a connect.
        Joystick joystick = joysticks.get(dev.getId());
        if (joystick != null) {
            return joystick;
        }

        // Ignore devices that are neither joysticks nor d-pads.
        int sources = dev.getSources();
        // A device must carry all SOURCE_DPAD bits or all SOURCE_JOYSTICK bits. Otherwise the
        // result is null, and handleKey treats its keys as ordinary keys.
        if ((sources & InputDevice.SOURCE_DPAD) != InputDevice.SOURCE_DPAD &&
                (sources & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) {
            return null;
        }

        joystick = new Joystick(dev);
        // Stored before the connect event is sent, so later events for this id find it.
        joysticks.put(dev.getId(), joystick);

        // tell the native layer the joystick is connected; a doubled first
        // word in the device name is collapsed.
        String name = dev.getName();
        String[] pieces = name.split(" ");
        // Example: "Pad Pad X" splits into [Pad, Pad, X], i0 = 1, and the rebuilt name is "Pad X".
        // A one-word name stays as it is.
        int i0 = (pieces.length > 1 && pieces[0].equals(pieces[1])) ? 1 : 0;
        name = "";
        for (int i = i0; i<pieces.length; i++) {
            name = name +pieces[i] + ((i<pieces.length-1) ? " " : "");
        }
        // One exact name is replaced by a longer label.
        if (name.equals("Amazon")) {
            name = "Amazon Remote";
        }
        // Connect event carrying the cleaned name, with 1 as its code.
        SDLActivity.joystickEvent(0,
                dev.getId(), 1, 0.0f, name);

        return joystick;
    }

    /**
     * Our map of joysticks by device id...
     */
    private static SparseArray<Joystick> joysticks = null;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onInputDeviceAdded(int deviceId) {
        // inputManager exists here, because the listener that calls this is created together with
        // it.
        InputDevice dev = inputManager.getInputDevice(deviceId);
        registerJoystick(dev);
    }
    public void onInputDeviceChanged(int deviceId) {

        // Drops the cached entry without a disconnect event. The next event from that device goes
        // through registerJoystick again, which rebuilds its axis list and sends a fresh connect.
        Joystick joy = joysticks.get(deviceId);
        if (joy != null) {
            joysticks.delete(deviceId);
        }
    }
    public void onInputDeviceRemoved(int deviceId) {
        // Only known joysticks send a disconnect, so removing any other device is silent.
        Joystick joy = joysticks.get(deviceId);
        if (joy != null) {
            joysticks.delete(deviceId);
            SDLActivity.joystickEvent(1, deviceId, 0, 0.0f, null);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void rescanJoysticks() {

        // Start the process all over again.
        inputManager.registerInputDeviceListener(inputDeviceListener, null);

        // Look for joysticks that we know about, but are no longer in the system.
        LinkedList<Integer> disappearedJoysticks = new LinkedList<>();
        // Ids are gathered first and deleted afterwards, so the map is not changed while it is
        // walked by index.
        for(int i=0; i<joysticks.size(); i++) {
            int index = joysticks.keyAt(i);
            Joystick joy = joysticks.get(index);
            InputDevice dev = inputManager.getInputDevice(joy.deviceId);
            if (dev == null) {
                disappearedJoysticks.add(joy.deviceId);
            }
        }
        // Get rid of any joysticks that really have disappeared.
        for (Integer id : disappearedJoysticks) {
            joysticks.delete(id);
            // Native code is told about each removal found while paused.
            SDLActivity.joystickEvent(1, id, 0, 0.0f, null);
        }

        // Look for joysticks that have appeared since we last checked (or for the first time).
        int[] devIdArray = inputManager.getInputDeviceIds();
        // registerJoystick skips devices already in the map, so only newcomers send a connect.
        for(int dId : devIdArray) {
            InputDevice dev = inputManager.getInputDevice(dId);
            registerJoystick(dev);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initInputManager() {
        // Only builds the manager and the listener; registration happens in rescanJoysticks.
        inputManager = (InputManager) getActivity().getSystemService(Context.INPUT_SERVICE);
        // Forwards each callback to this instance's method of the same name.
        inputDeviceListener = new InputManager.InputDeviceListener() {
            @Override
            public void onInputDeviceAdded(int deviceId) {
                BSContext.this.onInputDeviceAdded(deviceId);
            }
            @Override
            public void onInputDeviceChanged(int deviceId) {
                BSContext.this.onInputDeviceChanged(deviceId);
            }
            @Override
            public void onInputDeviceRemoved(int deviceId) {
                BSContext.this.onInputDeviceRemoved(deviceId);
            }
        };
    }

    /**
     * Caches whether we're running on a first-gen Ouya console.
     */
    private static boolean ouyaChecked = false;
    private static boolean isOuya;
    public static boolean isRunningOnFirstGenOuya() {
        if (!ouyaChecked) {
            // The Build.MODEL comparison runs once and its result is kept in static fields for the
            // life of the process.
            isOuya = Build.MODEL.equals("OUYA Console");
            ouyaChecked = true;
        }
        return isOuya;
    }


    /**
     * Used to keep track of gear vr controller motion, so that we
     * can send a warning when it gets erratic.
     */
    private long lastGearVrWarningMillis = -9999;
    private long lastGearVrEventMillis = 0;
    private float lastAxisX = 0.0f;
    private float lastAxisY = 0.0f;
    /**
     * Running total of absolute X plus Y changes between events that arrive close together.
     */
    private float gearVrMotionSum = 0.0f;

    public boolean handleGenericMotion(MotionEvent event) {

        // Joystick-class events go to the device's Joystick. If none matches, the else-if is
        // skipped and false is returned.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            Joystick j = getJoystick(event);
            if (j != null) {
                j.onMotion(event);
                return true;
            }
        }

        // Process motion events from gear vr controllers, so that we can
        // present warnings when the controller goes really wonky...
        else if (event.getDevice() != null && event.getDevice().getName().contains("Gear VR")) {
            long ms = SystemClock.uptimeMillis();

            // if its been a second let's reset everything..
            if (ms-lastGearVrEventMillis > 1000) {
                // A gap over one second resets the sum without adding this event's change.
                gearVrMotionSum = 0.0f;
            } else {
                float xdiff = Math.abs(event.getAxisValue(MotionEvent.AXIS_X) - lastAxisX);
                float ydiff = Math.abs(event.getAxisValue(MotionEvent.AXIS_Y) - lastAxisY);
                gearVrMotionSum += xdiff + ydiff;
                // Example: events 10 ms apart that move X by 100 and Y by 60 add 160 each. The
                // second brings the sum to 320, which is over 250, so the sum resets and a warning
                // is sent. The initial -9999 lets the first warning go out at once.
                if (gearVrMotionSum > 250.0f) {
                    gearVrMotionSum = 0.0f;
                    // only present once every 5 seconds.
                    if (ms-lastGearVrWarningMillis > 5000) {
                        lastGearVrWarningMillis = ms;
                        SDLActivity.miscCommand("GEAR_VR_CONTROLLER_WARNING");
                    }
                }
            }

            lastGearVrEventMillis = ms;
            lastAxisX = event.getAxisValue(MotionEvent.AXIS_X);
            lastAxisY = event.getAxisValue(MotionEvent.AXIS_Y);
        }

        // Returned on every path except a handled joystick event, so the event stays available to
        // other handlers.
        return false;
    }

    public boolean handleKey(int keyCode, KeyEvent event) {

        // Quick early-out for volume and search keys so that we do system handling.
        // We pretend we don't process these at all so that we don't prevent any
        // lower-level handlers from seeing them either.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_SEARCH) {
            // These keys are left for system handling, as the comment above says.
            return false;
        }

        // getJoystick registers the device the first time it is seen, so the first key from a new
        // controller also announces that controller.
        Joystick j = getJoystick(event);
        if (j != null) {

            // Repeated key-downs are not passed along for joysticks.
            if (event.getAction() == KeyEvent.ACTION_DOWN  && event.getRepeatCount() == 0) {
                j.onKeyDown(event);
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                j.onKeyUp(event);
                return true;
            }
            // Other actions, such as repeated key-downs, are swallowed.
            return true;
        }
        else {
            // Keys from non-joystick devices go straight to SDL.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Keys from devices that are not joysticks go to SDL as plain key presses and
                // releases.
                SDLActivity.onNativeKeyDown(keyCode);
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                SDLActivity.onNativeKeyUp(keyCode);
                return true;
            }

            // Other actions on such keys are left unhandled.
            return false;
        }
    }

    // returns null if the event has no device, or if we don't recognize the type of input device at all (such as a pad of somesort)
    public Joystick getJoystick(InputEvent dev) {
        // Does not throw for an event without a device: registerJoystick returns null for a null
        // device.
        return registerJoystick(dev.getDevice());
    }

    /////////////////////////////
    /////////////////////////////
    /////////////////////////////
    /// Launch Timestamp
    /////////////////////////////
    /////////////////////////////
    /////////////////////////////

    /**
     * Builds the launch timestamp: the unix time followed by six digits
     * of a hash of that time combined with the apk's signatures.
     */
    private String buildLaunchTimestamp() {
        // get our timestamp portion
        long unixTime  = System.currentTimeMillis() / 1000L;
        String tString = Long.toString(unixTime);

        // get our hash portion
        String sig = "";
        // Holds the concatenated Base64 digests of every signing signature.
        String readable = "";
        try {
            Context ctx = getActivity();
            PackageManager pm = ctx.getPackageManager();
            String packageName = ctx.getPackageName();
            int flags = PackageManager.GET_SIGNATURES;

            PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);
            Signature[] signatures = packageInfo.signatures;
            // Each signature's SHA digest is Base64-encoded and appended. The newlines that
            // Base64.DEFAULT adds are stripped afterwards.
            for (Signature signature : signatures) {
                byte[] certificateBytes = signature.toByteArray();

                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                String currentSignature = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT);
                readable = readable+currentSignature;
            }
            sig = readable.replace("\n", "");
        }
        catch (Exception e) {ErrorReporter.logError("Err in getTimeStringH" , e);
            // On any failure a fixed string takes the place of the signatures, so a timestamp is
            // still produced.
            sig = "a9cjwefjclefijwef";
        }

        // The hash covers the seconds string and the signature text together, so it changes every
        // second.
        tString = Long.toString(DJBHash(tString+sig)); // hash of time+signature
        // Pads on the right with zeros to at least six digits, then keeps the last six. A hash of
        // 1234 becomes "123400", and one of 5863208 becomes "863208". The result is the seconds
        // string followed by these six digits.
        while (tString.length() < 6) {
            tString += "0";
        }
        tString = Long.toString(unixTime) + tString.substring(tString.length()-6, tString.length());
        return tString;
    }


}
