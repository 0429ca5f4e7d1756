/*
 * Holds the layout data for one view: the view, four edge values, width, height, a weight, and an
 * int. That int is read both as gravity and, through yourLayoutType, as a parent layout type.
 * Constructors without width and height leave both at 0, and weight stays -1 unless a constructor
 * or setWeight sets it. The long getters and the short accessors return the same fields.
 */
package com.nornenex.view.autolayout;

import android.view.View;
import android.view.ViewGroup;

/**
 * 控件的布局元数据
 */
public class ViewElement {

  public static int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
  public static int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;
  /**
   * WRAP_CONTENT is -2, so this is -3, a value distinct from both standard size constants.
   */
  public static int SIZE_AUTO = ViewGroup.LayoutParams.WRAP_CONTENT - 1;
  /** Parent layout types ScreenAdapter reads from the int stored as gravity; -3 is a FrameLayout. */
  public static final int RELATIVELAYOUT = -1;
  /**
   * These share values with MATCH_PARENT (-1) and WRAP_CONTENT (-2); they are told apart only
   * because they are stored in the gravity slot, not in a size.
   */
  public static final int LINEARLAYOUT = -2;
  private View view;

  private float left;
  private float top;
  private float right;
  private float bottom;
  private float width;
  private float height;
  /**
   * -1 marks a weight that was never given.
   */
  private float weight = -1;
  private int gravity;

  public ViewElement(View view, float left, float top, float right, float bottom, float width, float height, int gravity) {
    this.view = view;
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
    this.width = width;
    this.height = height;
    this.gravity = gravity;
  }

  /**
   * The int weight is widened to float when stored.
   */
  public ViewElement(View view, float left, float top, float right, float bottom, float width, float height, int weight,
                     int gravity) {
    this.view = view;
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
    this.width = width;
    this.height = height;
    this.gravity = gravity;
    this.weight = weight;
  }

  public ViewElement(View view, float left, float top, float right, float bottom, int gravity) {
    this.view = view;
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
    this.gravity = gravity;
  }

  public ViewElement(View view, float left, float top, float right, float bottom, int weight, int gravity) {
    this.view = view;
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
    this.gravity = gravity;
    this.weight = weight;
  }

  public View getView() {
    return view;
  }

  public void setView(View view) {
    this.view = view;
  }

  public float getLeft() {
    return left;
  }

  public void setLeft(float left) {
    this.left = left;
  }

  public float getTop() {
    return top;
  }

  public void setTop(float top) {
    this.top = top;
  }

  public float getRight() {
    return right;
  }

  public void setRight(float right) {
    this.right = right;
  }

  public float getBottom() {
    return bottom;
  }

  public void setBottom(float bottom) {
    this.bottom = bottom;
  }

  public float getWidth() {
    return width;
  }

  public void setWidth(float width) {
    this.width = width;
  }

  public float getHeight() {
    return height;
  }

  public void setHeight(float height) {
    this.height = height;
  }

  public int getGravity() {
    return gravity;
  }

  public void setGravity(int gravity) {
    this.gravity = gravity;
  }

  public float getWeight() {
    return weight;
  }

  /**
   * Returns this so calls can be chained after construction.
   */
  public ViewElement setWeight(float weight) {
    this.weight = weight;
    return this;
  }


  /** The short names ScreenAdapter reads. */
  public View view() { return view; }
  public float width() { return width; }
  public float height() { return height; }
  public float left() { return left; }
  public float top() { return top; }
  public float right() { return right; }
  public float bottom() { return bottom; }
  public float weight() { return weight; }
  /**
   * Returns the same field as getGravity, so setting gravity also changes the layout type.
   */
  public int yourLayoutType() { return gravity; }
}
