/*
 * Plays the open and close of a book cover on an AbsoluteLayout overlay. The caller assigns
 * layout, coverView, pageView, pageDrawable, position and optionally callback before calling open.
 * Both directions pick BookFlipAnimation when the layout is wider than tall and
 * FlipAnimationRunner otherwise; open shows the overlay and relays start and end to callback.
 * close acts only after open, moves both views back to position, plays the reverse, and on its end
 * hides the overlay, clears opened and reports only the end.
 */
package com.nornenex.bookshelf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.nornenex.account.Logger;

public final class BookCoverAnimator 
{
	public Handler handler;	
	public AbsoluteLayout layout;
	public ImageView coverView;
	public ImageView pageView;
	public BitmapDrawable pageDrawable;
	
	private Context context;
	/**
	 * True from open() until the closing animation ends; close() does nothing while it is false.
	 */
	public boolean opened = false;
	public Point position;

	private static final Logger.LogConfig log = new Logger.LogConfig()
	{
		@Override
		public String tag()
		{
			return BookCoverAnimator.class.getSimpleName();
		}

		@Override
		public int logLevel()
		{
			return 0;
		}
	};
	
	public AnimationCallback callback;

	public BookCoverAnimator(Handler handler, Context context)
	{
		this.handler = handler;
		this.context = context;
		position = new Point();
	}

	public final void open()
	{
		opened = true;
		layout.setVisibility(AbsoluteLayout.VISIBLE);
		final int width = layout.getWidth();
		final int height = layout.getHeight();
		Logger.log(log, "startAnimation--->absolute layout width,height: " + width + "," + height);

		FlipAnimator animator;
		// Only a strictly wider layout takes the landscape flip: 1280x800 uses BookFlipAnimation,
		// while 800x1280 or a square layout uses FlipAnimationRunner.
		if (width > height) {
			animator = new BookFlipAnimation(width, height, coverView, pageView, true, pageDrawable);
		}
		else {
			animator = new FlipAnimationRunner(width, height, coverView, pageView, true, context);
		}
		animator.start();
		final BookCoverAnimator self = this;
		// The relay is attached after start(); BookFlipAnimation reads its callback field only
		// when the cover animation reports an event.
		animator.setCallback(new AnimationCallback2() {			
			@Override
			public void onAnimationStart() {
				if (self.callback != null) {
					self.callback.onAnimationStart();
				}
			}
			
			@Override
			public void onAnimationEnd() {
				if (self.callback != null) {
					self.callback.onAnimationEnd();
				}
			}
		});
	}

	public final void close()
	{
		if (!opened) {
			return;
		} 

		// Clearing first drops the fill-after transforms left by opening, so the reset layout
		// params and the reverse animation start from untransformed views.
		coverView.clearAnimation();
		pageView.clearAnimation();
		
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) coverView.getLayoutParams();
		params.x = position.x;
		params.y = position.y;
		coverView.setLayoutParams(params);
		
		params = (AbsoluteLayout.LayoutParams) pageView.getLayoutParams();
		params.x = position.x;
		params.y = position.y;
		pageView.setLayoutParams(params);

		FlipAnimator animator;
		if (layout.getWidth() > layout.getHeight()) {
			animator = new BookFlipAnimation(layout.getWidth(), layout.getHeight(), coverView, pageView, false, pageDrawable);
		} 
		else {
			animator = new FlipAnimationRunner(layout.getWidth(), layout.getHeight(), coverView, pageView, false, context);
		}
		
		animator.start();
		final BookCoverAnimator self = this;
		animator.setCallback(new AnimationCallback2() {
			
			@Override
			public void onAnimationStart() {
				
			}
			
			@Override
			public void onAnimationEnd() {
				self.opened = false;
				self.layout.setVisibility(AbsoluteLayout.INVISIBLE);
				self.coverView.clearAnimation();
				self.pageView.clearAnimation();
				
				if (self.callback != null) {
					self.callback.onAnimationEnd();
				}
			}
		});
		layout.setOnClickListener(null);
	}
}
