/*
 * Receives BookCoverAnimator's notices: start and end of opening, end of closing.
 */
package com.nornenex.bookshelf;

public interface AnimationCallback
{
	void onAnimationStart();

	void onAnimationEnd();
}
