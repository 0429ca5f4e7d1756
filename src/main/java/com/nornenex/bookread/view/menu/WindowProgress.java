/*
 * Shows a non-cancelable progress window with a text line and a blank spacer sized to one third of
 * the display height. The text is read only inside setWindowId, so setProgressStr must be called
 * before it; later calls do not change the view already built.
 */
package com.nornenex.bookread.view.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.app.AppManager;
import com.nornenex.app.ui.WindowBase;
import com.nornenex.bookread.page.ReadSettings;

public class WindowProgress extends WindowBase {

    public WindowProgress(Context context) {
        super(context);
    }

    public WindowProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setWindowId(int windowId) {
        super.setWindowId(windowId);
        setNotCancelable();
        setCanceledOnTouchOutside(false);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.window_progress_layout,
                null);
        // The blank view's height is one third of getDisplayHeight(), using integer division. For
        // example, 1000 gives 333.
        android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ReadSettings.getInstance().getDisplayHeight() / 3);
        ((TextView) view.findViewById(R.id.window_progress_tv)).setText(progressText);
        // The params are LinearLayout params, so the blank view's parent in this layout has to be
        // a LinearLayout.
        view.findViewById(R.id.window_progress_blank_view).setLayoutParams(params);
        setBottomBarView(view);
    }

    private String progressText;
    public void setProgressStr(String text){ progressText = text; }
    /**
     * The resource overload resolves the text at call time through the application context,
     * storing a plain String.
     */
    public void setProgressStr(int resId) { progressText = AppManager.getContext().getResources().getText(resId).toString(); }
}
