/*
 * Landscape FlipAnimator: the constructor builds one AnimationSet for the cover (scale, a
 * Rotate3dAnimation, translate) and one for the page (scale, translate), and start() plays both.
 * Opening grows each view from its layout box to half the area's width and its full height while
 * moving its top-left to (width/2, 0) over 800 ms; closing runs the path back over 500 ms. Both
 * sets fill after, so their end state stays drawn until the views' animations are cleared.
 */
package com.nornenex.bookshelf;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.nornenex.account.R;
import com.nornenex.app.AppManager;

/**
 *	This class at horizontal display, 
 *  to do rotate and scale animation 
 */
final class BookFlipAnimation implements FlipAnimator {

    private View coverView;
    private View pageView;
    private AnimationSet coverSet;
    private AnimationSet pageSet;
    private AnimationCallback2 callback;

    public BookFlipAnimation(float width, float height, View coverView, View pageView, boolean isOpen, BitmapDrawable drawable) {
        this.coverView = coverView;
        this.pageView = pageView;
        
        AbsoluteLayout.LayoutParams coverParams = (AbsoluteLayout.LayoutParams) coverView.getLayoutParams();
        AbsoluteLayout.LayoutParams pageParams = (AbsoluteLayout.LayoutParams) pageView.getLayoutParams();
        
        int coverParamsX = coverParams.x;
        int coverParamsY = coverParams.y;
        int pageParamsX = pageParams.x;
        int pageParamsY = pageParams.y;
        int coverParamsWidth = coverParams.width;
        int coverParamsHeight = coverParams.height;
        int pageParamsWidth = coverParams.width;
        int pageParamsHeight = coverParams.height;
        if (isOpen) {
        	// to compute move, scale and rotate animation
        	PositionAnimation translate = new PositionAnimation(0, width / 2 - pageParamsX, 0, -pageParamsY);
            translate.setInterpolator(AppManager.getContext(), android.R.anim.accelerate_decelerate_interpolator);
            // ScaleAnimation without pivots scales from the top-left corner; a 160x200 cover in a
            // 1280x800 area grows by 4 and 4 to 640x800. width and height are floats, so these
            // divisions keep fractions.
            ScaleAnimation cover_scale = new ScaleAnimation(1f, width / (2 * coverParamsWidth), 1f, height / coverParamsHeight);
            new AccelerateInterpolator().getInterpolation(0.5f); 
            cover_scale.setInterpolator(AppManager.getContext(), android.R.anim.accelerate_decelerate_interpolator);
            Rotate3dAnimation cover_rotate = new Rotate3dAnimation(0, -180, height / 2, true, (ImageView) coverView, 
            		new BitmapDrawable(AppManager.getContext().getResources(), BitmapFactory.decodeResource(AppManager.getContext().getResources(), R.drawable.open_book_bg)));
            cover_rotate.setInterpolator(AppManager.getContext(), android.R.anim.accelerate_decelerate_interpolator);
            
            coverSet = new AnimationSet(true);
            coverSet.addAnimation(cover_scale);
            coverSet.addAnimation(cover_rotate);
            coverSet.addAnimation(translate);
            // A duration set on the set reaches every child, so scale, rotation and move all take
            // 800 ms.
            coverSet.setDuration(800);
            coverSet.setFillAfter(true);
            
            // pageParamsWidth and pageParamsHeight were read from the cover's params, so the page
            // gets the cover's scale factors.
            ScaleAnimation page_scale = new ScaleAnimation(1f, width / (2 * pageParamsWidth), 1f, height / pageParamsHeight);
            pageSet = new AnimationSet(true);
            pageSet.addAnimation(page_scale);
            // One PositionAnimation serves both sets; its offsets are absolute and ignore view
            // size, so cover and page move identically.
            pageSet.addAnimation(translate);
            pageSet.setDuration(800);
            pageSet.setFillAfter(true);
        }
        else {
        	// close
        	PositionAnimation translate = new PositionAnimation((width / 2 - coverParamsX), 0, -coverParamsY, 0);
        	ScaleAnimation cover_scale = new ScaleAnimation(width / (2 * coverParamsWidth), 1, height / coverParamsHeight, 1);
        	ImageView imageView = (ImageView)coverView;
        	// The cover shows the cached open_book_bg bitmap as the reverse starts; the drawable
        	// given to the rotation is the one passed in, pageDrawable from BookCoverAnimator.
        	imageView.setImageBitmap(BitmapLoader.getInstance().getBitmap(R.drawable.open_book_bg));
        	Rotate3dAnimation cover_rotate = new Rotate3dAnimation(-180, 0, height / 2, false, imageView, drawable);
        	
        	coverSet = new AnimationSet(true);
            coverSet.addAnimation(cover_scale);
            coverSet.addAnimation(cover_rotate);
            coverSet.addAnimation(translate);
            coverSet.setDuration(500);
            coverSet.setFillAfter(true);
            
            ScaleAnimation page_scale = new ScaleAnimation(width / (2 * pageParamsWidth), 1, height / pageParamsHeight, 1);
            pageSet = new AnimationSet(true);
            pageSet.addAnimation(page_scale);
            pageSet.addAnimation(translate);
            pageSet.setDuration(500);
            pageSet.setFillAfter(true);
        }
    }
    

	@Override
	public final void start() {
		final BookFlipAnimation self = this;
		// Only the cover set is observed; the page set has the same duration, so the cover's end
		// also marks the page's end.
		coverSet.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				if (self.callback != null) {
					self.callback.onAnimationStart();
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if (self.callback != null) {
					self.callback.onAnimationEnd();
				}
			}
		});
		coverView.startAnimation(coverSet);
        pageView.startAnimation(pageSet);		
	}


	@Override
	public final void setCallback(AnimationCallback2 callback) {
		this.callback = callback;
	}
}
