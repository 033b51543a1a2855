/*
 * Plays a timed splash sequence and then closes the screen with a successful result. onCreate
 * shows the layout full screen and posts a delayed runnable. From there, each animation's end
 * listener starts the next step through the static on...Finished helpers: a scale pulse of the
 * icon, then a horizontal slide of the logo, then a fade of the cover view, after which the
 * activity finishes. The steps can only run in that order, because each one is started from the
 * previous one's end callback.
 */
package com.sybedor.miravik.fragments;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.R;
import com.sybedor.miravik.utils.LvmLogger;

import java.lang.ref.WeakReference;

public class AnimatedSplashActivity extends Activity {
	/**
	 * Built with the no-argument Handler constructor while the activity is being constructed, so
	 * it posts to that thread's looper, normally the main thread, where the animations must start.
	 */
	private final SplashHandler handler = new SplashHandler();
	
	private SplashRunnable startRunnable = new SplashRunnable(this);
	
	private static class SplashHandler extends Handler {
	}
	
	/**
	 * Static and holding only a weak reference, so the pending post does not keep the activity
	 * reachable; if the activity has been collected when the delay ends, run does nothing.
	 */
	public static class SplashRunnable implements Runnable {
		private final WeakReference activityRef;
		
		public SplashRunnable(Activity activity) {
			activityRef = new WeakReference(activity);
		}
		
		@Override
		public void run() {
			AnimatedSplashActivity activity = (AnimatedSplashActivity)activityRef.get();
			if(activity != null) {
				onDelayElapsed(activity);
			}
		}
    };

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		LvmLogger.debugTrace("onCreate AnimationScreen");
		
		this.setContentView(R.layout.activity_animation_splash);
		
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,            
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
		BDApplication.getInstance().setImmersiveMode(this); 

		// Starts the chain after 650 ms; with the durations below, finish is reached after about
		// 650 + 150 + 150 + 250 + 100 = 1300 ms.
		handler.postDelayed(startRunnable, 650);
	}
	
	static void onDelayElapsed(AnimatedSplashActivity activity) {
		activity.startPulse();
	}
	
	static void onPulseFinished(AnimatedSplashActivity activity) {
		activity.slideLogo();
	}
	
	static void onSlideFinished(AnimatedSplashActivity activity) {
		activity.fadeOutAndFinish();
	}
	
	/**
	 * One pulse has two 150 ms phases: growSet scales both axes from 1.0 to 1.1 together, and its
	 * end listener starts shrinkSet, which scales back to 1.0; only the end of shrinkSet moves on
	 * to the logo slide.
	 */
	private void pulseIcon() {
		final View icon = this.findViewById(R.id.activity_animation_splash_icon);
		
    	ObjectAnimator expand_X = ObjectAnimator.ofFloat(icon, "scaleX", 1.0f, 1.1f).setDuration(150);
    	ObjectAnimator expand_Y = ObjectAnimator.ofFloat(icon, "scaleY", 1.0f, 1.1f).setDuration(150);

    	ObjectAnimator shrink_X = ObjectAnimator.ofFloat(icon, "scaleX", 1.1f, 1.0f).setDuration(150);
    	ObjectAnimator shrink_Y = ObjectAnimator.ofFloat(icon, "scaleY", 1.1f, 1.0f).setDuration(150);
	    
	    final AnimatorSet shrinkSet = new AnimatorSet();
	    
	    shrinkSet.addListener(new AnimatorListenerAdapter() {
	        @Override
	        public void onAnimationEnd(Animator animation) {
	            super.onAnimationEnd(animation);
	            
	            AnimatedSplashActivity.onPulseFinished(AnimatedSplashActivity.this);
	        }
	    });
	    
	    shrinkSet.playTogether(shrink_X, shrink_Y);
	    
	    final AnimatorSet growSet = new AnimatorSet();
	    
	    growSet.addListener(new AnimatorListenerAdapter() {
	        @Override
	        public void onAnimationEnd(Animator animation) {
	            super.onAnimationEnd(animation);
	            
	            shrinkSet.start();
	        }
	    });
	    	    
	    growSet.playTogether(expand_X, expand_Y);
	    growSet.start();
	}
	
	/**
	 * The cover view's alpha goes to 1.0 over 100 ms, and only when that ends is an empty
	 * RESULT_OK intent set and the activity finished; overridePendingTransition right after finish
	 * makes the exit use the slide-out-down animation.
	 */
	private void fadeOutAndFinish() {
		final View splashCoverView = this.findViewById(R.id.activity_animation_splash_cover_view);
		
		splashCoverView.animate().setDuration(100).alpha(1.0f).setListener(new AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				Intent data = new Intent();
				AnimatedSplashActivity.this.setResult(RESULT_OK, data);
				
				finish();
				overridePendingTransition(0, R.anim.slide_out_down_fast);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}
		})
		.start();
	}
	
	private void slideLogo() {
		final View borderView = this.findViewById(R.id.activity_animation_splash_logo_border);
		final View icon = this.findViewById(R.id.activity_animation_splash_logo);
		
    	// Moves the logo one border width to the right of its current x, for example from x = 40
    	// to 240 with a 200 px border, over 250 ms; both values are read when the slide begins.
    	ObjectAnimator slide_X = ObjectAnimator.ofFloat(icon, "x", icon.getX(), icon.getX() + borderView.getWidth()).setDuration(250);
	    
	    AnimatorSet slideSet = new AnimatorSet();
	    
	    slideSet.addListener(new AnimatorListenerAdapter() {
	        @Override
	        public void onAnimationEnd(Animator animation) {
	            super.onAnimationEnd(animation);
	            
	            AnimatedSplashActivity.onSlideFinished(AnimatedSplashActivity.this);
	        }
	    });
	    
	    slideSet.playTogether(slide_X);
	    slideSet.start();
	}
	
	private void startPulse() {
		pulseIcon();
	}
}
