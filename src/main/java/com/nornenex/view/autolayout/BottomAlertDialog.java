/*
 * Shows a bottom-anchored dialog with a title, a tip, two checkboxes, and confirm and cancel
 * buttons that share one click listener. Each constructor stores its text and shows the dialog at
 * once, so onCreate runs during construction and binds the views. onCreate then sizes the window
 * to the display width and moves it to the bottom. The listener setters attach only to views that
 * onCreate found, so they work after the constructor returns and do nothing if the dialog was
 * never shown.
 */
package com.nornenex.view.autolayout;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.nornenex.account.R;

/**
 * 底部弹出对话框
 */
public class BottomAlertDialog extends BaseDialog {
    private String title;
    private String tip;
    private Context context = null;
    private TextView confirmView = null;
    private TextView cancelView = null;
    private View.OnClickListener clickListener = null;
    protected boolean checked = false;
    private CheckBox coverCheck = null;
    private CheckBox contentCheck = null;

    public BottomAlertDialog(Context context, int titleId) {
        super(context);
        this.context = context;
        // A zero or negative id leaves title null, so the layout's own title text stays.
        if (titleId > 0) {
            this.title = context.getResources().getString(titleId);
        }
        setCanceledOnTouchOutside(true);
        try {
            // show() is skipped when the activity is finishing. A non-Activity context throws
            // ClassCastException, which is caught, leaving the dialog unshown.
            if (context != null && !((Activity) context).isFinishing()) {
                show();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public BottomAlertDialog(Context context, String title, String tip) {
        super(context);
        this.context = context;
        this.title = title;
        this.tip = tip;
        setCanceledOnTouchOutside(true);
        try {
            if (context != null && !((Activity) context).isFinishing()) {
                show();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected View createContentView() {
        // Uses this class's context field, which the constructor sets before show() triggers this
        // call.
        return View.inflate(context, R.layout.history_clear_cache, null);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        // The listener is stored, but nothing reapplies it later, so if the views are not yet
        // bound it is never attached.
        if (clickListener != null && confirmView != null && cancelView != null) {
            confirmView.setOnClickListener(this.clickListener);
            cancelView.setOnClickListener(this.clickListener);
        }
    }

    public final void setCoverCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        if (coverCheck != null) {
            coverCheck.setOnCheckedChangeListener(listener);
        }
    }

    public final void setContentCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        if (contentCheck != null) {
            contentCheck.setOnCheckedChangeListener(listener);
        }
    }

    /**
     * The names HistoryShelfView uses: the layout labels the cover box "clear reading record" and
     * the content box "clear chapter cache".
     */
    public final void setClearRecordListener(CompoundButton.OnCheckedChangeListener listener) {
        setCoverCheckedChangeListener(listener);
    }

    public final void setClearCacheListener(CompoundButton.OnCheckedChangeListener listener) {
        setContentCheckedChangeListener(listener);
    }

    public void setOnButtonClickListener(View.OnClickListener clickListener) {
        setClickListener(clickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Window window = getWindow();
            WindowManager wm = ((Activity) context).getWindowManager();
            window.setWindowAnimations(R.style.Animation_menuAnim);
            Display d = wm.getDefaultDisplay();//获取屏幕当前分辨率

            WindowManager.LayoutParams param = this.getWindow().getAttributes();
            param.x = 0;
            // Setting y to the full display height pushes the window as far down as the window
            // manager allows, keeping it at the bottom edge.
            param.y = wm.getDefaultDisplay().getHeight();
            param.width = d.getWidth();

            // Any failure in this block, such as a non-Activity context, is swallowed, and the
            // views below are still bound.
            this.getWindow().setAttributes(param);
        } catch (Exception e) {
            //请忽略这个异常
        }
        confirmView = (TextView) findViewById(R.id.bottom_alert_dialog_confirm);
        cancelView = (TextView) findViewById(R.id.bottom_alert_dialog_cancel);
        coverCheck = (CheckBox) findViewById(R.id.dialog_check_cover);
        contentCheck = (CheckBox) findViewById(R.id.dialog_check_content);
        TextView title = (TextView) findViewById(R.id.bottom_alert_dialog_title);
        TextView tip = (TextView) findViewById(R.id.tip);
        // Only non-empty strings replace the layout's default texts.
        if (this.title != null && this.title.length() > 0) {
            title.setText(this.title);
        }
        if (this.tip != null && this.tip.length() > 0) {
            tip.setText(this.tip);
        }
    }
}
