package com.sybedor.miravik.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/**
 * Static factories only. The returned animator is not started, so the caller must call start().
 */
public abstract class FadeAnimator {
    /**
     * Duration in milliseconds, shared by both fades.
     */
    private static int fadeDuration = 300;

    public static ObjectAnimator fadeIn(View view)
    {
        ObjectAnimator fadeIn = ObjectAnimator.ofPropertyValuesHolder(view, PropertyValuesHolder.ofFloat("alpha", 0, 1));
        fadeIn.setDuration(fadeDuration);
        fadeIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Visibility changes when the fade starts, so the view is shown during the whole fade.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Set again at the end: a fade-out of the same view played alongside hides it when
                // it ends.
                view.setVisibility(View.VISIBLE);
            }
        });
        return fadeIn;
    }

    public static ObjectAnimator fadeOut(View view)
    {
        ObjectAnimator fadeOut = ObjectAnimator.ofPropertyValuesHolder(view, PropertyValuesHolder.ofFloat("alpha", 1, 0));
        fadeOut.setDuration(fadeDuration);
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE after the fade removes the view from layout and touch handling. Alpha is
                // left at 0.
                view.setVisibility(View.GONE);
            }
        });
        return fadeOut;
    }




}
