/*
 * Printing keys are committed as text through the connection made in onCreateInputConnection,
 * while other keys go to native key-down and key-up calls.
 */
package org.libsdl.app;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * A view which provides text-input for games.
 * While it has focus the input method sends its input here, and it is
 * passed on to the game.
 */

class TextInputView extends View implements View.OnKeyListener {

    InputConnection inputConnection;

    public TextInputView(Context context) {
        super(context);

        setFocusableInTouchMode(true);
        setFocusable(true);
        setOnKeyListener(this);
    }


    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public boolean onKey(
            View v,
            int keyCode,
            KeyEvent event) {
        if (event.isPrintingKey()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Needs inputConnection, which is set only once an input method has asked for a
                // connection; the key's Unicode value is cast to a single char.
                inputConnection.commitText(String.valueOf((char) event.getUnicodeChar()), 1);
            }
            // The key-up of a printing key is consumed too, so it isn't handled elsewhere.
            return true;
        } else {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                SDLActivity.onNativeKeyDown(keyCode);
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                SDLActivity.onNativeKeyUp(keyCode);
                return true;
            }
        }
        // Other actions, such as multiple-key events, are left unhandled.
        return false;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Each request makes a new connection and replaces the one kept for onKey.
        inputConnection = new SDLInputConnection(this, true);

        // Keeps the input method out of fullscreen and extract mode and shows a Done action.
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI |
                EditorInfo.IME_FLAG_NO_FULLSCREEN |
                EditorInfo.IME_ACTION_DONE;

        return inputConnection;
    }
}
