/*
 * Fills the screen with a dialog whose window copies flags from the dialog shown before it, or
 * from the activity. show() pushes the dialog onto the front of a static stack of weak references,
 * and dismiss() takes it off, so getTopDialog gives the most recent dialog that is still alive.
 * Key, touch and trackball events are reported to the activity's onUserInteraction before normal
 * dispatch.
 */
package com.nornenex.bookread.view.toolbar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.nornenex.account.R;
import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.bookread.view.PageTurnMode;
import com.nornenex.account.ImmersiveHelper;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public class FullScreenDialog extends Dialog
{
	/**
	 * Newest first; weak references let collected dialogs drop out, and getTopDialog skips their
	 * cleared entries.
	 */
	private static LinkedList<WeakReference<Dialog>> dialogStack = new LinkedList<>();

	private final Context context;

	public FullScreenDialog(Context context,boolean isTranslucent,boolean invisiableStatusBar)
	{
		super(context,R.style.fullscreen_dialog_style);

		this.context = context;

		Window window = getWindow();
        // FLAG_NOT_TOUCHABLE stops the window from receiving touches, so passing false makes this
        // dialog let touches through.
        if(invisiableStatusBar){
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }else{
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

		int format = isTranslucent ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
		window.setFormat(format);

		// Immersive adaptation applies only below P, in full-screen mode (isFullScreen) with
		// up-down page mode.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P){
            if(ReadSettings.getInstance().isFullScreen()&&
                    PageTurnMode.MODE_UPDOWN== PageTurnMode.fromIndex(ReadSettings.getInstance().getPageMode())){
                ImmersiveHelper.getInstance().adaptWindow(this.context,window);
            }
        }
	}

	public FullScreenDialog(Context context, boolean isTranslucent, boolean invisiableStatusBar, int windowAnimations){
	    this(context,isTranslucent,invisiableStatusBar);
        Window window = getWindow();
	    window.setWindowAnimations(windowAnimations);
    }

	/**
	 * First live entry from the front is the latest one shown; returns null when the stack is
	 * empty or every entry has been collected.
	 */
	public static Dialog getTopDialog()
	{
		for (WeakReference<Dialog> r : dialogStack)
		{
			Dialog dialog = r.get();
			if (dialog != null)
			{
				return dialog;
			}
		}
		return null;
	}

	/**
	 * With no live dialog, falls back to the activity's window, or null when the context is not an
	 * activity.
	 */
	private Window getTopWindow()
	{
		Dialog top = getTopDialog();
		if (top != null)
		{
			return top.getWindow();
		}
		if (context instanceof Activity)
		{
			return ((Activity) context).getWindow();
		}
		return null;
	}

	private void notifyUserInteraction()
	{
		if (context instanceof Activity)
			((Activity) context).onUserInteraction();
	}

	@Override
	public void dismiss()
	{
		Iterator<WeakReference<Dialog>> iterator = dialogStack.iterator();
		while (iterator.hasNext())
		{
			Dialog item = iterator.next().get();
			if (item == this)
			{
				iterator.remove();
				break;
			}
		}

		super.dismiss();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		notifyUserInteraction();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		notifyUserInteraction();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev)
	{
		notifyUserInteraction();
		return super.dispatchTrackballEvent(ev);
	}
    @Override
	public void show()
	{
		// Only a dialog not yet showing is pushed, so repeated show() calls add no duplicates.
		if(!isShowing())
		{
			WindowManager.LayoutParams wmParams = getWindow().getAttributes();
			// -1 is MATCH_PARENT in both directions.
			wmParams.width = -1;
			wmParams.height = -1;

			// take the flags of the window below, but keep this dialog's own touchability
			Window topWindow = getTopWindow();
			if (topWindow != null)
			{
				// & binds tighter than |, so the result is (top & ~NOT_TOUCHABLE) | (own &
				// NOT_TOUCHABLE); e.g. top FULLSCREEN|NOT_TOUCHABLE with own 0 gives FULLSCREEN.
				wmParams.flags = topWindow.getAttributes().flags & ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| wmParams.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
			}
			getWindow().setAttributes(wmParams);

			// Pushed after reading the top window above, so that lookup saw the previous top and
			// not this dialog.
			dialogStack.addFirst(new WeakReference<Dialog>(this));
		}
		super.show();
	}
}
