/*
 * Shows a bottom-anchored confirmation dialog with a title, a tip, confirm and cancel buttons, and
 * a delete-source checkbox. Constructors store the text and show the dialog immediately, so
 * onCreate binds the views during construction. A checkbox listener mirrors the box's state into
 * deleteSource, which isDeleteSource and isCheckBoxChecked report. When the title equals the
 * R.string.delete text, the checkbox row replaces the tip; otherwise the tip shows and the row is
 * hidden.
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
 * 底部弹出对话框（确认框 ）
 */
public class BottomAlertDialog2 extends BaseDialog {
    private String tip;
    private Context context = null;
    private TextView confirmView = null;
    private TextView cancelView = null;
    private TextView titleView = null; //对话框 顶部进行提示的文本框
    private TextView tipView = null;//对话框 提示文本
    private CheckBox deleteSourceCheck = null;//删除源文件勾选框
    /**
     * This default title is kept when the resource constructor gets a titleId of zero or less.
     */
    private String title = "提示";

    private View.OnClickListener clickListener = null;
    protected boolean deleteSource = false;

    public BottomAlertDialog2(Context context, int tipId, int titleId) {
        super(context);
        // Must come before show() below, since BaseDialog reads the flag in onCreate; only this
        // constructor enables the bottom strip.
        this.setNavigationBarEnabled(true);
        this.context = context;
        if (tipId > 0) {
            this.tip = context.getResources().getString(tipId);
        }
        if (titleId > 0) {
            this.title = context.getResources().getString(titleId);
        }
        setCanceledOnTouchOutside(true);
        try {
            if (this.context != null && !((Activity) this.context).isFinishing()) {
                show();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The argument order is tip then title, the reverse of BottomAlertDialog's string constructor.
     * A null title here replaces the default, and onCreate then leaves the layout text unchanged.
     */
    public BottomAlertDialog2(Context context, String tip, String title) {
        super(context);
        this.context = context;
        this.title = title;
        this.tip = tip;
        setCanceledOnTouchOutside(true);
        try {
            if (this.context != null && !((Activity) this.context).isFinishing()) {
                show();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setConfirmText(String msg) {
        // There is no null check, so call this only after onCreate has run, that is, after a
        // successful show.
        confirmView.setText(msg);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        if (clickListener != null && confirmView != null && cancelView != null) {
            confirmView.setOnClickListener(this.clickListener);
            cancelView.setOnClickListener(this.clickListener);
        }
    }

    public void setTipText(String tip) {
        // Null or empty tips are ignored; tipView must already be bound.
        if (tip != null && tip.length() > 0) {
            tipView.setText(tip);
        }
    }

    public boolean isDeleteSource() {
        return deleteSource;
    }

    /** The names other callers use for setClickListener and isDeleteSource. */
    public void setOnButtonClickListener(View.OnClickListener clickListener) {
        setClickListener(clickListener);
    }

    public void setButtonClickListener(View.OnClickListener clickListener) {
        setClickListener(clickListener);
    }

    public void setListener(View.OnClickListener clickListener) {
        setClickListener(clickListener);
    }

    public boolean isCheckBoxChecked() {
        return isDeleteSource();
    }

    @Override
    protected View createContentView() {
        return View.inflate(context, R.layout.bottomalertdialog, null);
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
            // As in BottomAlertDialog, y at the display height keeps the window at the bottom, and
            // exceptions in this block are swallowed.
            param.y = wm.getDefaultDisplay().getHeight();
            param.width = d.getWidth();

            this.getWindow().setAttributes(param);
        } catch (Exception e) {
            //请忽略这个异常
        }
        titleView = (TextView) findViewById(R.id.bottom_alert_dialog_title);
        tipView = (TextView) findViewById(R.id.bottom_alert_dialog_tip);
        confirmView = (TextView) findViewById(R.id.bottom_alert_dialog_confirm);
        cancelView = (TextView) findViewById(R.id.bottom_alert_dialog_cancel);
        deleteSourceCheck = (CheckBox) findViewById(R.id.delete_source_checkbox);
        deleteSourceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps deleteSource in step with the box so callers can read it after the dialog
                // closes.
                deleteSource = isChecked;
            }
        });
        if (tip != null && tip.length() > 0) {
            tipView.setText(tip);
        }
        if (title != null && title.length() > 0) {
            titleView.setText(title);
        }
        // For example, a title built from R.string.delete shows the delete_source_file row and
        // hides tipView; any other title, including null, does the reverse.
        if (context.getResources().getString(R.string.delete).equals(title)) {
            this.findViewById(R.id.delete_source_file).setVisibility(View.VISIBLE);
            tipView.setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.delete_source_file).setVisibility(View.GONE);
            tipView.setVisibility(View.VISIBLE);
        }
    }
}
