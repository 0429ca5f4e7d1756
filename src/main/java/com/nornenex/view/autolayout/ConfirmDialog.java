/*
 * Shows a text dialog with a title, scrollable content and two buttons. The constructor shows the
 * dialog at once, so the final onCreate binds all four views during construction. Every setter
 * checks its view for null and does nothing if the dialog was never shown. The alias methods
 * delegate to these setters.
 */
package com.nornenex.view.autolayout;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nornenex.account.R;

/**
 * 显示文本的对话框
 */
public class ConfirmDialog extends BaseDialog {
    private TextView titleView;
    private TextView contentView;
    private Button confirmButton;
    private Button cancelButton;
    private Context context;

    public ConfirmDialog(Context context) {
        // Passing a theme id selects BaseDialog's themed constructor, which applies TANCStyle.
        super(context, 0);
        this.context = context;
        // Touching outside the dialog does not dismiss it.
        setCanceledOnTouchOutside(false);
        try {
            if (context != null && !((Activity) context).isFinishing()) {
                show();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void setTitleText(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public final TextView getContentView() {
        return contentView;
    }

    public final void setTitleResource(int titleId) {
        if (titleView != null) {
            titleView.setText(titleId);
        }
    }

    public final void setContentResource(int contentId) {
        if (contentView != null) {
            contentView.setText(contentId);
        }
    }

    public final void setContentText(String content) {
        if (contentView != null) {
            contentView.setText(content);
        }
    }

    /**
     * textId is a string resource; the listener replaces any earlier one on the same button.
     */
    public final void setCancelButton(int textId, View.OnClickListener listener) {
        if (cancelButton != null) {
            cancelButton.setText(textId);
            cancelButton.setOnClickListener(listener);
        }
    }

    public final void setConfirmButton(int textId, View.OnClickListener listener) {
        if (confirmButton != null) {
            confirmButton.setText(textId);
            confirmButton.setOnClickListener(listener);
        }
    }

    /**
     * The names most callers use for the setters above. setTitle writes the dialog's own title
     * view, since the window has no title bar.
     */
    @Override
    public final void setTitle(int titleId) {
        setTitleResource(titleId);
    }

    @Override
    public final void setTitle(CharSequence title) {
        // Same as setTitleText, but accepts any CharSequence, such as styled text.
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public final void setTitleText(int titleId) {
        setTitleResource(titleId);
    }

    public final void setMessage(int contentId) {
        setContentResource(contentId);
    }

    public final void setMessage(String content) {
        setContentText(content);
    }

    public final void setPositiveButton(int textId, View.OnClickListener listener) {
        setConfirmButton(textId, listener);
    }

    public final void setNegativeButton(int textId, View.OnClickListener listener) {
        setCancelButton(textId, listener);
    }


    @Override
    protected View createContentView() {
        return View.inflate(context, R.layout.dialog_textview_layout, null);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView = (TextView) findViewById(R.id.dialog_textview_layout_tv_title);
        contentView = (TextView) findViewById(R.id.dialog_textview_layout_tv_content);
        // Lets long content scroll inside the text view instead of growing the dialog.
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        confirmButton = (Button) findViewById(R.id.dialog_textview_layout_btn_confirm);
        cancelButton = (Button) findViewById(R.id.dialog_textview_layout_btn_cancel);
    }


}
