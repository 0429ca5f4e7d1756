package com.nornenex.view.autolayout;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A message view queued and shown over an Activity's content for a fixed number of milliseconds.
 */
public class AppMessage {
    /**
     * Durations are in milliseconds: 3000 for short and 5000 for long.
     */
    public static final int DURATION_SHORT = 3 * 1000;
    public static final int DURATION_LONG = 5 * 1000;

    private final Activity activity;
    private View view;
    private int duration = DURATION_SHORT;
    private ViewGroup.LayoutParams layoutParams;
    private boolean customView;

    public AppMessage(final Activity context) {
        this.activity = context;
    }

    /**
     * Marks the message as a custom view, so hiding it removes the view from its parent instead of
     * only hiding it.
     */
    public static AppMessage makeText(Activity context, int duration, View view) {
        AppMessage appMsg = new AppMessage(context);
        appMsg.setView(view);
        appMsg.setDuration(duration);
        appMsg.setCustomView(true);

        return appMsg;
    }

    /**
     * Showing is queued, so messages appear one after another, not all at once.
     */
    public void show() {
        AppMessageHandler.getInstance().add(this);
    }

    public boolean isShowing() {
        boolean isShowing = false;

        if (isCustomView()) {
            // A custom view counts as showing only while it is attached to a parent.
            isShowing = (view != null && view.getParent() != null);
        } else { // Using standard view
            // A standard view stays attached and is hidden by visibility instead.
            isShowing = (view.getVisibility() == View.VISIBLE);
        }

        return isShowing;
    }

    public void hide() {
        AppMessageHandler.getInstance().remove(this);
    }

    public static void cancelAll () {
        AppMessageHandler.getInstance().removeAll();
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * @param view
     *            the view to set
     */
    public void setView(View view) {
        this.view = view;
    }

    /**
     * @return the view
     */
    public View getView() {
        return view;
    }

    /**
     * @param duration
     *            the duration in milliseconds to set
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * @return the duration in milliseconds
     */
    public int getDuration() {
        return duration;
    }

    public void setText(int resId) {
        setText(activity.getText(resId));
    }

    public void setText(CharSequence text) {
        if (view == null) {
            // The view must contain a TextView with the id android.R.id.message; without a view or
            // that TextView this throws.
            throw new RuntimeException("This AppMsg was not created with AppMsg.makeText()");
        }

        TextView tv = (TextView) view.findViewById(android.R.id.message);
        if (tv == null) {
            throw new RuntimeException("This AppMsg was not created with AppMsg.makeText()");
        }

        tv.setText(text);
    }

    public ViewGroup.LayoutParams getLayoutParams() {
        // Created on first use with full width and wrapped height; these params are used when the
        // view is added to the content view.
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return layoutParams;
    }

    /**
     * Set the view params when the {@link AppMessage} is added to the Activity's content view.
     */
    public AppMessage setLayoutParams(final ViewGroup.LayoutParams layoutParams) {
        this.layoutParams = layoutParams;
        return this;
    }

    /**
     * Helper method to set the gravity of the AppMsg
     */
    public AppMessage setGravity(final int gravity) {
        // Replaces any params set earlier, wrapping both width and height.
        layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                gravity);
        return this;
    }

    /**
     * Whether the user set his own custom view to the {@link AppMessage}.
     * @return True if the {@link AppMessage} have a custom view
     */
    public boolean isCustomView() {
        return customView;
    }

    /**
     * @param customView
     *            the custom view flag to set
     */
    public void setCustomView(boolean customView) {
        this.customView = customView;
    }
}
