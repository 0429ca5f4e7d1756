/*
 * Set on a FlipAnimator through setCallback to hear its animation start and end.
 */
package com.nornenex.bookshelf;

public interface AnimationCallback2
{
	void onAnimationStart();

	void onAnimationEnd();
}
