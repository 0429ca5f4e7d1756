/*
 * Builds a dialog whose window is sized and placed when it is shown: anchored to the bottom at
 * full width by default, or centered and wrapped after setCenter. Subclasses fill titleLayout,
 * contentLayout and bottomLayout in setup, which the constructor reaches through init, and the
 * public setters then edit those layouts. Every key, touch and trackball event is reported to the
 * owning Activity, and a cancel passes the stored data object to the registered Callback.
 */
package com.nornenex.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenex.account.R;

public class ContentDialog extends Dialog {
	protected Context context;
	protected Object data;
	protected int gravity, animStyle;
	protected LinearLayout contentLayout;
	protected LinearLayout titleLayout;
	protected LinearLayout bottomLayout;
	protected Callback callback;
	private int dialogWidth;
	private int dialogHeight;

	/**
	 * cancelListener is an instance field initializer, so it is already assigned by the time this
	 * constructor body registers it.
	 */
	public ContentDialog(Context context, int theme) {
		super(context, theme);
		setOnCancelListener(cancelListener);
		init(context);
	}

	/**
	 * setup runs from inside the constructor, before any subclass field initializers have run, so
	 * an overriding setup cannot rely on its own class's initialized fields.
	 */
	protected void init(Context current) {
		this.context = current;
		this.gravity=Gravity.BOTTOM;
		setup(context);
	};

	private void touchActivity() {
		if (context instanceof Activity)
			((Activity) context).onUserInteraction();
	}

	/**
	 * Does nothing here; until an override assigns the three layouts, every method that uses them
	 * throws NullPointerException.
	 */
	protected void setup(Context context) {
	}

	public void setMessage(String message) {
	};

	public void setBackgroundColor(int color) {
		((View) titleLayout.getParent()).setBackgroundColor(color);
	}

	/**
	 * Removes every child of contentLayout's parent, contentLayout itself included, then adds the
	 * view at full width and wrapped height.
	 */
	public void setView(View view) {
		ViewGroup content = (ViewGroup) contentLayout.getParent();
		content.removeAllViews();
		content.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public void addContent(View view) {
		contentLayout.removeAllViews();
		contentLayout.addView(view);
	}

	public void addContent(View view, android.widget.LinearLayout.LayoutParams params) {
		contentLayout.removeAllViews();
		contentLayout.addView(view, params);
	}

	public void setCallback(Callback v) {
		callback = v;
	}

	public void setData(Object o) {
		data = o;
	}

	public void setCenter() {
		gravity = Gravity.CENTER;
	}

	/**
	 * Expects the first child of titleLayout to be a TextView; the cast fails otherwise.
	 */
	public void setTitle(String title) {
		titleLayout.setVisibility(View.VISIBLE);
		((TextView) titleLayout.getChildAt(0)).setText(title);
	}

	@Override
	public void setTitle(int resId) {
		titleLayout.setVisibility(View.VISIBLE);
		((TextView) titleLayout.getChildAt(0)).setText(resId);
	}

	public void setAnimation() {
		animStyle = R.style.Animation_menuAnim;
	}

	/**
	 * Ignores layout ids, so the inherited way of setting content has no effect on this dialog.
	 */
	@Override
	public void setContentView(int layoutResID) {

	}

	public void hideBottom() {
		bottomLayout.setVisibility(View.GONE);
	}

	public void setNotCancelable() {
		this.setCancelable(false);
	}

	private OnCancelListener cancelListener = new OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialogInterface) {
			if (callback != null) {
				callback.onResult(data);
			}
		}
	};

	public static interface Callback {
		abstract void onResult(Object data);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		touchActivity();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		touchActivity();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		touchActivity();
		return super.dispatchTrackballEvent(ev);
	}

	@Override
	public void show() {
		// Sizing runs only when the dialog is not already showing, so gravity, size or animation
		// changed while it is visible apply only on a later show.
		if (!isShowing()) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			if(0!=dialogWidth){
				params.width = dialogWidth;
			}else{
				// A dialogWidth of zero means no explicit size: with the default BOTTOM gravity
				// the width becomes FILL_PARENT, and after setCenter it becomes WRAP_CONTENT.
				params.width = (gravity == Gravity.CENTER ? WindowManager.LayoutParams.WRAP_CONTENT : WindowManager.LayoutParams.FILL_PARENT);
			}
			if(0!=dialogHeight){
				params.height=dialogHeight;
			}else{
				params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			}
			params.gravity = gravity;
			getWindow().setAttributes(params);
			// animStyle stays 0 until setAnimation is called, which leaves the window's own
			// animation unchanged.
			if (animStyle != 0)
				getWindow().setWindowAnimations(animStyle);
		}
		super.show();
	}
}
