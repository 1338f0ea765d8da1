/*
 * An edit text that can intercept keys before the input method sees them. Once a KeyPreImeListener
 * is set and no hardware keyboard is present, it hides the soft keyboard and clears focus when
 * Back is released. It then forwards the key to the listener and consumes it. Without a listener,
 * or with a hardware keyboard, it returns false so default handling runs.
 */
package com.prirovo.pressdemo.Utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

public class MyEditText extends androidx.appcompat.widget.AppCompatEditText {

    public interface KeyPreImeListener {
        void onPreImeKey(int keyCode, KeyEvent event);
    }

    private KeyPreImeListener keyImeListener;

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyImeListener != null) {
            // With a hardware keyboard present, keep the default behaviour.
            if (hasHardwareKeyboard()) return false;
            // Only the release of Back clears focus. The press still hides the keyboard and is
            // passed to the listener.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                this.clearFocus();
            }

            InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
            keyImeListener.onPreImeKey(keyCode, event);
            // Returning true consumes every key while a listener is set, so the system takes no
            // default action for it.
            return true;
        }
        return false;
    }

    private boolean hasHardwareKeyboard() {
        // Any keyboard type other than KEYBOARD_NOKEYS counts as a hardware keyboard.
        return getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
    }

    public void setKeyImeChangeListener( KeyPreImeListener keyImeListener) {
        this.keyImeListener = keyImeListener;
    }
}
