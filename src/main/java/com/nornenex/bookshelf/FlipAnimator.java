/*
 * Common type for the two flip animations BookCoverAnimator picks by layout shape.
 */
package com.nornenex.bookshelf;

public interface FlipAnimator
{
	void start();
	
	void setCallback(AnimationCallback2 callback);
}
