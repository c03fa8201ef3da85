package org.libsdl.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's activity. It installs the game data from the apk, then puts up the GL view and
 * hands the native engine everything queued for it meanwhile. Lifecycle calls go on to the
 * game's BSContext.
 */
public class SDLActivity extends Activity implements AssetSyncer.AssetSyncTarget {

    static {
        System.loadLibrary("main");
    }

    /**
     * True once the engine takes calls (set by BSContext.flushPendingSdlCommands); until then the
     * calls below wait in the pending lists.
     */
    static boolean mSDLCallbacksSet = false;

    static class ScreenMessage {
        final String message;
        final float red;
        final float green;
        final float blue;

        ScreenMessage(String message, float red, float green, float blue) {
            this.message = message;
            this.red = red;
            this.green = green;
            this.blue = blue;
        }
    }

    static class JoystickEvent {
        final int type;
        final int deviceId;
        final int code;
        final float value;
        final String name;

        JoystickEvent(int type, int deviceId, int code, float value, String name) {
            this.type = type;
            this.deviceId = deviceId;
            this.code = code;
            this.value = value;
            this.name = name;
        }
    }

    static class MiscCommand2 {
        final String command;
        final String value;

        MiscCommand2(String command, String value) {
            this.command = command;
            this.value = value;
        }
    }

    static class MiscCommand3 {
        final String command;
        final String value1;
        final String value2;

        MiscCommand3(String command, String value1, String value2) {
            this.command = command;
            this.value1 = value1;
            this.value2 = value2;
        }
    }

    static class MiscCommandArray {
        final String command;
        final String[] args;

        MiscCommandArray(String command, String[] args) {
            this.command = command;
            this.args = args;
        }
    }

    static class MiscCommandBuffer {
        final String command;
        final String value;
        final byte[] data;

        MiscCommandBuffer(String command, String value, byte[] data) {
            this.command = command;
            this.value = value;
            this.data = data;
        }
    }

    static final List<ScreenMessage> pendingScreenMessages = new ArrayList<>();
    static final List<String> pendingScriptCommands = new ArrayList<>();
    static final List<JoystickEvent> pendingJoystickEvents = new ArrayList<>();
    static final List<String> pendingMiscCommands = new ArrayList<>();
    static final List<MiscCommand2> pendingMiscCommands2 = new ArrayList<>();
    static final List<MiscCommand3> pendingMiscCommands3 = new ArrayList<>();
    static final List<MiscCommandArray> pendingMiscCommandArrays = new ArrayList<>();
    static final List<MiscCommandBuffer> pendingMiscCommandBuffers = new ArrayList<>();

    private static SDLActivity mSingleton;
    private static GameContext mBSContext;

    InputGLView glView;
    Thread assetSyncThread;
    private AlertDialog installDialog;
    private TextInputView textInputView;

    public static SDLActivity getContext() {
        return mSingleton;
    }

    public static GameContext getBSContext() {
        return mBSContext;
    }

    // Calls to the engine. Each goes straight through once the engine takes calls, else it is
    // queued for flushPendingSdlCommands.

    // Screen messages from here are white.
    public static void screenMessage(String message) {
        if (mSDLCallbacksSet) {
            screenMessageNative(message, 1.0f, 1.0f, 1.0f);
        } else {
            pendingScreenMessages.add(new ScreenMessage(message, 1.0f, 1.0f, 1.0f));
        }
    }

    public static void joystickEvent(int type, int deviceId, int code, float value, String name) {
        if (mSDLCallbacksSet) {
            joystickEventNative(type, deviceId, code, value, name);
        } else {
            pendingJoystickEvents.add(new JoystickEvent(type, deviceId, code, value, name));
        }
    }

    public static void miscCommand(String command) {
        if (mSDLCallbacksSet) {
            miscCommandNative(command);
        } else {
            pendingMiscCommands.add(command);
        }
    }

    public static void miscCommand2(String command, String value) {
        if (mSDLCallbacksSet) {
            miscCommand2Native(command, value);
        } else {
            pendingMiscCommands2.add(new MiscCommand2(command, value));
        }
    }

    // The engine calls this from its own thread to ask for typed text (show true) and to end
    // the asking (show false).
    public static void showTextInput(final boolean show) {
        final SDLActivity activity = mSingleton;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    activity.openTextInput();
                } else {
                    activity.closeTextInput();
                }
            }
        });
    }

    // Natives (the game engine, libmain.so).
    public static native void nativeOnDrawFrame();
    public static native void nativeOnSurfaceChanged(int width, int height);
    public static native void nativeOnSurfaceCreated();
    public static native void onNativeTouch(int touchDevId, int pointerFingerId, int action,
                                            float x, float y, float pressure);
    public static native void onNativeKeyDown(int keyCode);
    public static native void onNativeKeyUp(int keyCode);
    public static native void screenMessageNative(String message, float red, float green,
                                                  float blue);
    public static native void scriptCommandNative(String command);
    public static native void joystickEventNative(int type, int deviceId, int code, float value,
                                                  String name);
    public static native void miscCommandNative(String command);
    public static native void miscCommand2Native(String command, String value);
    public static native void miscCommand3Native(String command, String value1, String value2);
    public static native void miscCommandArrayNative(String command, String[] args);
    public static native void miscCommandBufferNative(String command, String value, byte[] data);

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        mBSContext = new GameContext(this);
        mBSContext.onCreate(savedInstanceState);
        syncAssets();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mBSContext.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (glView != null) {
            glView.onResume();
        }
        mBSContext.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (glView != null) {
            glView.onPause();
        }
        mBSContext.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mBSContext.onStop();
    }

    @Override
    protected void onDestroy() {
        mBSContext.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mBSContext.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mBSContext.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (!mBSContext.handleNewIntent(intent)) {
            super.onNewIntent(intent);
        }
    }

    @Override
    public void onBackPressed() {
        if (!mBSContext.onBackPressed()) {
            super.onBackPressed();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Input and views

    public boolean handleKey(int keyCode, KeyEvent event) {
        return mBSContext.handleKey(keyCode, event);
    }

    public boolean handleGenericMotion(MotionEvent event) {
        return mBSContext.handleGenericMotion(event);
    }

    // Makes a new GL view the content, replacing the old one (which ends its GL thread as it
    // leaves the window); the view reads the GL quality preference as it is made.
    public void createGLView() {
        glView = new InputGLView(this);
        setContentView(glView);
    }

    // A 1x1 view over the GL view takes the focus and the soft keyboard; the text typed reaches
    // the game through its SDLInputConnection.
    private void openTextInput() {
        if (textInputView == null) {
            textInputView = new TextInputView(this);
            addContentView(textInputView, new ViewGroup.LayoutParams(1, 1));
        }
        textInputView.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(textInputView, 0);
    }

    private void closeTextInput() {
        if (textInputView == null) {
            return;
        }
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textInputView.getWindowToken(), 0);
        // A GL view made since has already replaced the content, and the text view with it.
        if (textInputView.getParent() != null) {
            ((ViewGroup) textInputView.getParent()).removeView(textInputView);
        }
        textInputView = null;
        if (glView != null) {
            glView.requestFocus();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Asset sync

    // Installs the game data on a thread of its own; the results come back through the
    // AssetSyncTarget calls below on the UI thread.
    public void syncAssets() {
        assetSyncThread = new Thread(new AssetSyncer(this), "AssetSync");
        assetSyncThread.start();
    }

    @Override
    public Activity assetSyncTargetGetActivity() {
        return this;
    }

    @Override
    public void assetSyncTargetShowInstallDialog() {
        installDialog = new AlertDialog.Builder(this)
                .setMessage("Installing game data...")
                .setCancelable(false)
                .show();
    }

    @Override
    public void assetSyncTargetDismissInstallDialog() {
        if (installDialog != null) {
            installDialog.dismiss();
            installDialog = null;
        }
    }

    // Its Retry button syncs again.
    @Override
    public void assetSyncTargetOnFailure() {
        new DiskSpaceErrorDialog().show(getFragmentManager(), "diskSpaceError");
    }

    // The engine can draw now: the GL view comes up and the queued calls go to the engine.
    @Override
    public void assetSyncTargetOnSuccess() {
        createGLView();
        mBSContext.flushPendingSdlCommands();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Dialog texts

    public String getInstallDiskSpaceErrorText() {
        return "The game data could not be installed. Please free up some storage space and retry.";
    }

    public String getRetryText() {
        return "Retry";
    }

    // ${EMAIL} is replaced with the support address by FatalErrorDialog.
    public String getFatalErrorText() {
        return "Something went wrong and the game has to close. If this keeps happening, please "
                + "write to ${EMAIL}.";
    }

    public String getOkText() {
        return "OK";
    }
}
