/*
 * Hosts the selection overlay and its copy/share toolbar inside a full-screen dialog, and acts as
 * the overlay's PopupCallback. initViews builds everything once: a padded RelativeLayout holding
 * the overlay and a ToolBarView at full size, with a two-button bar as the toolbar's centre view.
 * showSelection seeds the overlay from a touch point and opens the dialog; the overlay then calls
 * hide and showToolBar as the user presses, drags and releases. Copy, share and the back key each
 * finish by calling the list's stopFlingTurn.
 */
package com.nornenex.bookread.view.updown;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.bookread.page.DensityUtil;
import com.nornenex.bookread.view.toolbar.FullScreenDialog;
import com.nornenex.bookread.view.toolbar.ToolBarView;

public class SelectionPopupController implements SelectionOverlayView.PopupCallback {
    private Context context;
    private UpDownExpandableListView listView;
    private float density;
    private int popupWidth;
    private int buttonHeight;
    private SelectionOverlayView overlay;
    private ToolBarView toolBar;
    private FullScreenDialog dialog;
    private RelativeLayout container;

    public SelectionPopupController(Context context, UpDownExpandableListView listView) {
        this.context = context;
        this.listView = listView;
        initViews();
    }

    private void initViews() {
        density = DensityUtil.getDensity(context);
        // Dp sizes are rounded to pixels; at density 2.0 the bar is 536 by 96 px.
        popupWidth = Math.round(density * 268.0F);
        buttonHeight = Math.round(density * 48.0F);
        dialog = new FullScreenDialog(context ,true, true);
        container = new RelativeLayout(context);
        container.setPadding((int)ReadSettings.getInstance().getRightSpacingPx(), 0, (int)ReadSettings.getInstance().getRightSpacingPx(), 0);
        dialog.setContentView(container);

        overlay = new SelectionOverlayView(context, listView);
        overlay.setILongClickView(this);
        // The overlay stays hidden until showSelection has seeded its lines and made it visible.
        overlay.setVisibility(View.GONE);
        RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(-1,-1);
        container.addView(overlay, overlayParams);

        toolBar = new ToolBarView(context);
        toolBar.setBackgroundColor(0);
        toolBar.setVisibility(View.GONE);
        toolBar.setUpArrow(R.drawable.reading_shared_arrow_top);
        toolBar.setDownArrow(R.drawable.reading_shared_arrow_bottom);
        RelativeLayout.LayoutParams toolBarParams = new RelativeLayout.LayoutParams(-1,-1);
        // The toolbar is added after the overlay so it draws on top of the highlight.
        container.addView(toolBar, toolBarParams);

        LinearLayout layout = new LinearLayout(context);
        layout.setBackgroundResource(R.drawable.reading_shared_black_background);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        toolBar.setCenterView(layout, new FrameLayout.LayoutParams(popupWidth, buttonHeight));
        addButtons(layout);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is handled only on key release, which is consumed; the key-down event
                // returns false and passes on.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (KeyEvent.ACTION_UP == event.getAction())) {

                    listView.stopFlingTurn();
                    return true;
                }
                return false;
            }
        });
    }

    private void addButtons(LinearLayout parent) {
        TextView copyButton = new TextView(context);
        copyButton.setText("复制");
        copyButton.setTextColor(-1);
        copyButton.setTextSize(16.0F);
        copyButton.setGravity(Gravity.CENTER);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlay.copySelection();
                listView.stopFlingTurn();
            }
        });
        // Both buttons get weight 1, so they split the bar's width evenly on either side of the
        // divider.
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(-2, -1, 1.0F);
        parent.addView(copyButton, copyParams);

        TextView shareButton = new TextView(context);
        shareButton.setText("分享");
        shareButton.setTextColor(-1);
        shareButton.setTextSize(16.0F);
        shareButton.setGravity(Gravity.CENTER);



        View line = new View(context);
        line.setBackgroundColor(0xff3c3c3c);
        // The divider is 2px wide and 26dp tall, centred vertically by the parent's gravity.
        LinearLayout.LayoutParams lineparams = new LinearLayout.LayoutParams(2, (int)((float)26 * this.density));
        parent.addView(line, lineparams);
        LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(-2, -1, 1.0F);
        parent.addView(shareButton, shareParams);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlay.shareSelection();
                listView.stopFlingTurn();
            }
        });

    }



    /**
     * The overlay is seeded before it becomes visible so its first draw has lines; a dialog that
     * is already showing is only reseeded.
     */
    public void showSelection(Point point) {
        if (overlay != null) {
            overlay.setTouchPoint(point);
            overlay.setVisibility(View.VISIBLE);
        }
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }


    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void hide() {
        toolBar.setVisibility(View.GONE);
    }

    @Override
    public void showToolBar(int y,boolean up) {
        // Passes the overlay's computed y and arrow direction to the toolbar before revealing it.
        toolBar.configure(y,up, 400);
        toolBar.setVisibility(View.VISIBLE);

    }

    /**
     * Recomputes the selected text and toolbar position from the overlay's current handles.
     */
    public void showOverlayMenu() {
        if (overlay != null) {
            overlay.showMenu();
        }
    }
}
