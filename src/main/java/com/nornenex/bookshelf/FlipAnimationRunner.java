/*
 * Builds and runs a paired open or close flip for a front view and a back view placed in an
 * AbsoluteLayout. The constructor reads both views' layout params. Depending on isOpen, it fills
 * two AnimationSets. The front set scales, turns and moves the front view, while the back set
 * scales the back view to or from the target width and height and moves it by the same offsets.
 * start() then plays both sets together and reports the front set's start and end to the callback
 * given through setCallback.
 */
package com.nornenex.bookshelf;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AbsoluteLayout;

import com.nornenex.account.Logger;

final class FlipAnimationRunner implements FlipAnimator {
    private static final Logger.LogConfig log = new Logger.LogConfig() {
        @Override
        public String tag() {
            return FlipAnimationRunner.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };
    private View frontView, backView;

    private Context context;

    private AnimationSet frontAnimation;

    private AnimationSet backAnimation;

    private AnimationCallback2 callback;

    /**
     * Both views must carry AbsoluteLayout.LayoutParams, or the casts below throw
     * ClassCastException. width and height are the size the back view reaches when open; for
     * example, a width of 480 over a back width of 120 gives an x scale of 4.
     */
    public FlipAnimationRunner(float width, float height,
            View frontView, View backView, boolean isOpen, Context context) {
        super();

        this.context = context;
        this.frontView = frontView;
        this.backView = backView;

        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) frontView
                .getLayoutParams();
        AbsoluteLayout.LayoutParams bgparams = (AbsoluteLayout.LayoutParams) backView
                .getLayoutParams();

        int x = params.x;
        int y = params.y;
        int fw = params.width;
        int fh = params.height;
        int bgw = bgparams.width;
        int bgh = bgparams.height;

        // Opening: the front view narrows to 0.8 of its width while its height stretches by
        // height/fh. With fh 200 and height 800 that factor is 4. It also turns from 0 to -180
        // degrees about a vertical axis at pivot y = fh/4, using integer division, so fh 202 gives
        // 50.
        if (isOpen) {
            ScaleAnimation scaleAnimation = new ScaleAnimation(1f, .8f, 1f,
                    height / fh);
            Rotate3dAnimation rt = new Rotate3dAnimation(0, -180, fh / 4, true);
            PositionAnimation positionAnimation = new PositionAnimation(0,
                    -x, 0, -y);

            frontAnimation = new AnimationSet(true);
            frontAnimation.addAnimation(scaleAnimation);
            frontAnimation.addAnimation(rt);
            frontAnimation.addAnimation(positionAnimation);
            // fillAfter keeps the last frame applied after the 800 ms, so the views stay in their
            // flipped place. The back set uses the same duration, so both sets finish together.
            frontAnimation.setDuration(800);
            frontAnimation.setFillAfter(true);

            Logger.log(log, "constructor--->width,height,bgW,bgH: " + width
                    + "," + height + "," + bgw + "," + bgh);

            ScaleAnimation bgScaleAnimation = new ScaleAnimation(1f, width
                    / bgw, 1f, height / bgh);

            backAnimation = new AnimationSet(true);
            backAnimation.addAnimation(bgScaleAnimation);
            // The same PositionAnimation instance goes into both sets, so the front and back views
            // move by the same offsets.
            backAnimation.addAnimation(positionAnimation);
            backAnimation.setDuration(800);
            backAnimation.setFillAfter(true);

        } else {
            ScaleAnimation scaleAnimation = new ScaleAnimation(.8f, 1f, height
                    / fh, 1f);
            Rotate3dAnimation rt = new Rotate3dAnimation(-180, 0, height / 5,
                    false);
            PositionAnimation positionAnimation = new PositionAnimation(-x, 0,
                    -y, 0);

            frontAnimation = new AnimationSet(true);
            frontAnimation.addAnimation(scaleAnimation);
            frontAnimation.addAnimation(rt);
            frontAnimation.addAnimation(positionAnimation);
            frontAnimation.setDuration(500);
            frontAnimation.setFillAfter(true);

            ScaleAnimation bgScaleAnimation = new ScaleAnimation(width / bgw,
                    1f, height / bgh, 1f);

            backAnimation = new AnimationSet(true);
            backAnimation.addAnimation(bgScaleAnimation);
            backAnimation.addAnimation(positionAnimation);
            backAnimation.setDuration(500);
            backAnimation.setFillAfter(true);
        }
    }

    @Override
    public void start() {
        frontAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation anim) {
                if (callback != null) {
                    callback.onAnimationEnd();
                }
            }

            public void onAnimationRepeat(Animation anim) {
            }

            public void onAnimationStart(Animation anim) {
                if (callback != null) {
                    callback.onAnimationStart();
                }
            }
        });
        frontView.startAnimation(frontAnimation);
        backView.startAnimation(backAnimation);
    }

    @Override
    public void setCallback(AnimationCallback2 callback) {
        this.callback = callback;
    }
}
