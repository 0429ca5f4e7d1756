/*
 * Moves a view by pixel offsets, interpolating from (fromX, fromY) to (toX, toY). Every value is
 * ABSOLUTE, so initialize resolves each offset to itself, and applyTransformation sets a fresh
 * translation for the current interpolated time.
 */
package com.nornenex.bookshelf;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class PositionAnimation extends Animation 
{
	private float resolvedFromX;
	private float resolvedToX;
	private float resolvedFromY;
	private float resolvedToY;
	private float fromX;
	private float toX;
	private float fromY;
	private float toY;
	
	private int fromXType = ABSOLUTE;
	private int toXType = ABSOLUTE;
	private int fromYType = ABSOLUTE;
	private int toYType = ABSOLUTE;
	
	public PositionAnimation(float fromX, float toX, float fromY, float toY)
	{
		this.fromX = 0.0f;
		this.toX = 0.0f;
		this.fromY = 0.0f;
		this.toY = 0.0f;
		
		this.fromX = fromX;
		this.toX = toX;
		this.fromY = fromY;
		this.toY = toY;
		
		fromXType = ABSOLUTE;
		toXType = ABSOLUTE;	
		fromYType = ABSOLUTE;
		toYType = ABSOLUTE;
	}

	@Override
	public final void initialize(int width, int height, int parentWidth, int parentHeight)
	{
		super.initialize(width, height, parentWidth, parentHeight);
		// ABSOLUTE makes resolveSize return the value unchanged whatever the sizes, so one
		// instance gives the same moves to views of different size.
		resolvedFromX = resolveSize(fromXType, fromX, width, parentWidth);
		resolvedToX = resolveSize(toXType, toX, width, parentWidth);
		resolvedFromY = resolveSize(fromYType, fromY, height, parentHeight);
		resolvedToY = resolveSize(toYType, toY, height, parentHeight);
	}
	
	@Override
	protected final void applyTransformation(float interpolatedTime, Transformation transformation)
	{
		float dx = resolvedFromX;
		float dy = resolvedFromY;
		
		// Example: from 0 to 540 at interpolated time 0.5 gives dx 270; equal ends keep the start
		// value.
		if(resolvedFromX != resolvedToX)
			dx = resolvedFromX + ((resolvedToX - resolvedFromX) * interpolatedTime);
		
		if(resolvedFromY != resolvedToY)
			dy = resolvedFromY + ((resolvedToY - resolvedFromY) * interpolatedTime);
		
		// setTranslate replaces this matrix; an enclosing AnimationSet composes it with its other
		// children's transforms.
		transformation.getMatrix().setTranslate(dx, dy);
	}
}
