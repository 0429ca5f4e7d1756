package com.nornenex.bookshelf;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

/**
 * An animation that rotates the view on the Y axis between two specified
 * angles. When an image view and a drawable are given, the drawable is set on
 * the view once the animation passes its halfway point.
 */
public final class Rotate3dAnimation extends Animation {
    /**
     * Set after the first swap so the drawable is applied at most once per instance. It is never
     * cleared, so a reused instance will not swap again.
     */
    boolean drawableSet = false;
    private float fromDegrees;
    private float toDegrees;
    private final float centerX;
    private final float centerY;
    private final float depth;
    private Camera camera;
    private final boolean reverse;

    private ImageView imageView;
    private BitmapDrawable drawable;

    /**
     * Creates a new 3D rotation on the Y axis. The rotation is defined by its
     * start angle and its end angle. Both angles are in degrees. The rotation
     * is performed around the point (0, centerY).
     *
     * @param fromDegrees the start angle of the 3D rotation
     * @param toDegrees the end angle of the 3D rotation
     * @param centerY the Y center of the 3D rotation
     * @param reverse the direction of the translation on the Z axis
     */
    public Rotate3dAnimation(float fromDegrees, float toDegrees,
            float centerY, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = 0;
        this.centerY = centerY;
        this.depth = 0;
        this.reverse = reverse;
    }

    public Rotate3dAnimation(float fromDegrees, float toDegrees,
            float centerY, boolean reverse, ImageView imageView, BitmapDrawable drawable) {
        this(fromDegrees, toDegrees, centerY, reverse);
        this.imageView = imageView;
        this.drawable = drawable;
    }

    @Override
    public void initialize(int width, int height, int parentWidth,
            int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The Camera is created here, so applyTransformation relies on initialize having run
        // first.
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime,
            Transformation t) {
        final float fromDegrees = this.fromDegrees;
        // Linear between the two angles, e.g. 0 to -180 at interpolatedTime 0.5 gives -90, where
        // the view is edge-on.
        float degrees = fromDegrees
                + ((toDegrees - fromDegrees) * interpolatedTime);
        final float centerX = this.centerX;
        final float centerY = this.centerY;
        final Camera camera = this.camera;

        if (reverse) {
            // The drawable is swapped just past halfway, while the view is near edge-on, so the
            // change is hard to see.
            if (interpolatedTime > 0.5 && !drawableSet && imageView != null
                    && drawable != null) {
                imageView.setImageDrawable(drawable);
                drawableSet = true;
            }
        } else {
            if (interpolatedTime > 0.5 && !drawableSet && imageView != null
                    && drawable != null) {
                imageView.setImageDrawable(drawable);
                drawableSet = true;
            }
        }
        final Matrix matrix = t.getMatrix();

        // save/restore keep each frame's translate and rotate from adding onto the next frame's.
        camera.save();
        if (reverse) {
            camera.translate(0.0f, 0.0f, depth * interpolatedTime);
        } else {
            camera.translate(0.0f, 0.0f, depth * (1.0f - interpolatedTime));
        }
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // The pre and post translates move the pivot to (centerX, centerY) and back. centerX is
        // always 0, so the view turns about its left edge.
        matrix.preTranslate(-centerX, -centerY);

        matrix.postTranslate(centerX, centerY);
    }
}
