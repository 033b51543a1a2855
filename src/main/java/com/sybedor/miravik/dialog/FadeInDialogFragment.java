/*
 * Fades in the window of any dialog fragment that extends it. When the dialog starts, the decor
 * view's alpha animates from 0 to 1 over TimingConfig.defaultDelayMs, and the decor view is then
 * set to fit system windows.
 */
package com.sybedor.miravik.dialog;

import app.config.TimingConfig;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

import androidx.fragment.app.DialogFragment;

public class FadeInDialogFragment extends DialogFragment {

    @Override
    public void onStart()
    {
        super.onStart();

        View decorView = getDialog().getWindow().getDecorView();

        ObjectAnimator fadein = ObjectAnimator.ofPropertyValuesHolder(decorView, PropertyValuesHolder.ofFloat("alpha",0f,1f));
        fadein.setDuration(TimingConfig.defaultDelayMs);
        fadein.start();

        decorView.setFitsSystemWindows(true);
    }
}
