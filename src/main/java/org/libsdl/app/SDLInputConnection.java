package org.libsdl.app;

import android.view.View;
import android.view.inputmethod.BaseInputConnection;

/**
 * The input method's connection to TextInputView: committed text goes to the game.
 */
public class SDLInputConnection extends BaseInputConnection {

    public SDLInputConnection(View targetView, boolean fullEditor) {
        super(targetView, fullEditor);
    }

    // The game keeps the text, not this connection's editable; keys such as DEL reach the game as
    // key events through TextInputView.
    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        nativeCommitText(text.toString(), newCursorPosition);
        return true;
    }

    public static native void nativeCommitText(String text, int newCursorPosition);
}
