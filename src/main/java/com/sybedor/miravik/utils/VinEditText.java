package com.sybedor.miravik.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The VIN field of VinBarFragment. It tells imeListener when the soft keyboard goes away: through
 * the back key (true) or the keyboard's Done action (false).
 */
public class VinEditText extends AppCompatEditText {

    public interface ImeHideListener {
        void onImeHidden(boolean wasBackKeyPressed);
    }

    public ImeHideListener imeListener;

    public VinEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && imeListener != null) {
            imeListener.onImeHidden(true);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void onEditorAction(int actionCode) {
        super.onEditorAction(actionCode);
        if (actionCode == EditorInfo.IME_ACTION_DONE && imeListener != null) {
            imeListener.onImeHidden(false);
        }
    }
}
