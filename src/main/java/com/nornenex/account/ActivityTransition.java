/*
 * Starts view animations and sets activity transition animations. The view helpers build an
 * Android Animation, attach a listener from createAnimationListener and start it on the given
 * view, so onEnd runs on that view's message queue once the animation ends. The activity helpers
 * call overridePendingTransition, which only affects the transition just requested, so they must
 * run right after startActivity or finish. slideTransition picks slide-in or slide-out from
 * isFinishing, and the run of alias methods at the end all route to it.
 */
package com.nornenex.account;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.nornenex.account.R;

public class ActivityTransition {

	/**
	 * Fades animView from alpha src to des over duration milliseconds with ease-in-out timing;
	 * with fillAfter true the view keeps alpha des after the end. fillAfter is a boxed Boolean, so
	 * passing null throws NullPointerException when it is unboxed.
	 */
	public static Animation alpha(final View animView, float src,
			float des, long duration, Boolean fillAfter, final Runnable onEnd) {
		AlphaAnimation animation = new AlphaAnimation(src, des);
		animation.setDuration(duration);
		animation.setFillAfter(fillAfter);
		animation.setFillEnabled(true);
		animation.setAnimationListener(createAnimationListener(animView, onEnd));
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animView.startAnimation(animation);
		return animation;
	}

	/**
	 * Grows the view from 40% to full size around its center in 150 ms and keeps the final frame;
	 * e.g. a 200 px wide view starts drawn at 80 px.
	 */
	public static Animation scaleIn(final View animView, final Runnable onEnd) {
		return scale(animView, 0.4f, 1.0f, 0.4f, 1.0f, 150, true, onEnd);
	}

	/**
	 * Offsets are pixels from the view's laid-out position, e.g. toXDelta 100 ends 100 px to the
	 * right; only the drawing moves, not the view's layout bounds.
	 */
	public static void translate(final View animView, float fromXDelta,
			float toXDelta, float fromYDelta, float toYDelta,
			long durationMillis, Boolean fillAfter, final Runnable onEnd) {
		TranslateAnimation animation = new TranslateAnimation(fromXDelta,
				toXDelta, fromYDelta, toYDelta);
		animation.setDuration(durationMillis);
		animation.setFillAfter(fillAfter);
		animation.setAnimationListener(createAnimationListener(animView, onEnd));
		animView.startAnimation(animation);
	}

	/**
	 * Each coordinate carries a type such as Animation.ABSOLUTE, RELATIVE_TO_SELF or
	 * RELATIVE_TO_PARENT; with RELATIVE_TO_SELF, toXValue 1.0 moves the view by its own width.
	 */
	public static void translate(final View animView, int fromXType,
			float fromXValue, int toXType, float toXValue, int fromYType,
			float fromYValue, int toYType, float toYValue, long durationMillis,
			Boolean fillAfter, final Runnable onEnd) {
		TranslateAnimation animation = new TranslateAnimation(fromXType,
				fromXValue, toXType, toXValue, fromYType, fromYValue, toYType,
				toYValue);
		animation.setDuration(durationMillis);
		animation.setFillAfter(fillAfter);
		animation.setAnimationListener(createAnimationListener(animView, onEnd));
		animView.startAnimation(animation);
	}
	
	/**
	 * Both pivots are RELATIVE_TO_SELF 0.5, so scaling happens around the view's center; values
	 * are factors where 1.0 is the laid-out size.
	 */
	public static Animation scale(final View animView, float fromXScale,
			float toXScale, float fromYScale, float toYScale,
			long durationMillis, Boolean fillAfter, final Runnable onEnd) {
		ScaleAnimation animation = new ScaleAnimation(fromXScale, toXScale,
				fromYScale, toYScale, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(durationMillis);
		animation.setFillAfter(fillAfter);
		animation.setAnimationListener(createAnimationListener(animView, onEnd));
		animView.startAnimation(animation);
		return animation;
	}

	/**
	 * Shrinks to 40% in 150 ms and holds that size because fillAfter is true; the view stays
	 * visible at that size until something changes it.
	 */
	public static Animation scaleOut(final View animView, final Runnable onEnd) {
		return scale(animView, 1.0f, 0.4f, 1.0f, 0.4f, 150, true, onEnd);
	}

	public static Animation.AnimationListener createAnimationListener(
			final View animView, final Runnable onEnd) {
		return new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (null != onEnd) {
					// onEnd is posted to the view's queue instead of run inline, so it runs after
					// this callback returns; a null onEnd is ignored.
					animView.post(onEnd);
				}
			}
		};
	}

	public static void fadeTransition(Activity activity) {
		int currentapiVersion = Integer.valueOf(Build.VERSION.SDK_INT);
		// overridePendingTransition exists from API level 5; below that the call is skipped and
		// the default transition plays.
		if (currentapiVersion >= 5) {
			activity.overridePendingTransition(R.anim.anim_alpha_enter,
					R.anim.anim_alpha_exit);
		}
	}
	
	public static void popupTransition(Activity activity) {
		int currentapiVersion = Integer.valueOf(Build.VERSION.SDK_INT);
		if (currentapiVersion >= 5) {
			activity.overridePendingTransition(R.anim.anim_guide_popup_enter,
					R.anim.anim_guide_popup_exit);
		}
	}
	
	public static void slideInFromRight(Activity activity) {
		int currentapiVersion = Integer.valueOf(Build.VERSION.SDK_INT);
		if (currentapiVersion >= 5) {
			// The new activity slides in from the right while the one beneath uses no_anim and
			// stays in place.
			activity.overridePendingTransition(R.anim.from_right_enter,
					R.anim.no_anim);
		}
	}
	
	public static void slideOutToRight(Activity activity) {
		int currentapiVersion = Integer.valueOf(Build.VERSION.SDK_INT);
		if (currentapiVersion >= 5) {
			// An enter resource of 0 means no animation for the activity being revealed; only the
			// finishing one slides out.
			activity.overridePendingTransition(0,
					R.anim.from_right_exit);
		}
	}

	/**
	 * Slides out to the right when the activity is finishing, otherwise slides the new one in from
	 * the right. The names below are the ones callers use after startActivity or finish.
	 */
	public static void slideTransition(Activity activity) {
		// isFinishing is true only once finish has been requested, which is what selects the exit
		// animation over the enter one.
		if (activity.isFinishing()) {
			slideOutToRight(activity);
		} else {
			slideInFromRight(activity);
		}
	}

	/**
	 * Every method from here to the end of the class only calls slideTransition, so its name does
	 * not choose the direction: e.g. back(activity) called before finish() still slides in, and
	 * enterPage called after finish() slides out.
	 */
	public static void applyTransition(Activity activity) { slideTransition(activity); }
	public static void exitTransition(Activity activity) { slideTransition(activity); }
	public static void slideIn(Activity activity) { slideTransition(activity); }
	public static void slideInTransition(Activity activity) { slideTransition(activity); }
	public static void slideOut(Activity activity) { slideTransition(activity); }
	public static void applyEnterTransition(Activity activity) { slideTransition(activity); }
	public static void applyExitAnimation(Activity activity) { slideTransition(activity); }
	public static void enterPage(Activity activity) { slideTransition(activity); }
	public static void enterTransition(Activity activity) { slideTransition(activity); }
	public static void exit(Activity activity) { slideTransition(activity); }
	public static void exitWithTransition(Activity activity) { slideTransition(activity); }
	public static void startTransition(Activity activity) { slideTransition(activity); }
	public static void animateIn(Activity activity) { slideTransition(activity); }
	public static void applyOpenAnimation(Activity activity) { slideTransition(activity); }
	public static void applyOpenTransition(Activity activity) { slideTransition(activity); }
	public static void enterAnim(Activity activity) { slideTransition(activity); }
	public static void exitPage(Activity activity) { slideTransition(activity); }
	public static void finish(Activity activity) { slideTransition(activity); }
	public static void finishWithTransition(Activity activity) { slideTransition(activity); }
	public static void forward(Activity activity) { slideTransition(activity); }
	public static void applyAnimation(Activity activity) { slideTransition(activity); }
	public static void applyEnterAnim(Activity activity) { slideTransition(activity); }
	public static void applyForwardAnim(Activity activity) { slideTransition(activity); }
	public static void back(Activity activity) { slideTransition(activity); }
	public static void closeActivity(Activity activity) { slideTransition(activity); }
	public static void enterAnimation(Activity activity) { slideTransition(activity); }
	public static void finishWithAnimation(Activity activity) { slideTransition(activity); }
	public static void playOpenAnimation(Activity activity) { slideTransition(activity); }
	public static void slideInActivity(Activity activity) { slideTransition(activity); }
}
