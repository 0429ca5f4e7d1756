/*
 * Toggles a full-width bottom menu over the reading activity's window. show() keeps the given
 * content view and builds a new PopupWindow only when none is open, then posts a delayed message;
 * the handler either dismisses an open window or shows the closed one at the bottom of the decor
 * view. So calling show() while the menu is visible closes it after the delay instead of reopening
 * it.
 */
package com.nornenex.bookread.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.nornenex.account.R;
import com.nornenex.bookread.page.ReadActivity;

/**
 * Shows a bottom menu in a PopupWindow. A show() while the menu is closed builds a new window and
 * displays it after a short delay through the handler.
 */
public class ReadMenuPopup {
    private ReadActivity activity = null;
    private View inflatedView = null;//inflated view
    private PopupWindow popupWindow = null;
    private View contentView;//装载内容
    private static final int MSG_SHOW = 0;
    private boolean verticalAnim = false;
    private PopupWindow.OnDismissListener dismissListener = null;

    public void setVerticalAnim(boolean verticalAnim) {
        this.verticalAnim = verticalAnim;
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        dismissListener = onDismissListener;
    }

    public final void dismiss() {
        if(popupWindow!=null)
            popupWindow.dismiss();
    }

    public final boolean isShowing(){
        return popupWindow!=null && popupWindow.isShowing();
    }

    /**
     * Created with the looper of the constructing thread, so handleMessage runs on that thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==MSG_SHOW && popupWindow!=null){
                if(popupWindow.isShowing())
                    popupWindow.dismiss();//隐藏
                else{
                    inflatedView = LayoutInflater.from(activity).inflate(R.layout.read_layout,null);
                    try {
                        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM,0,0);
                    }catch (Exception e){
                    }
                }
            }
        }
    };

    public ReadMenuPopup(Context context) {
        // The context must be a ReadActivity; any other context fails this cast.
        this.activity = (ReadActivity) context;
    }

    /**
     * The -1 width and -2 height are MATCH_PARENT and WRAP_CONTENT. Only the non-vertical window
     * gets the dismiss listener, and it must be set before show() builds the window to take
     * effect.
     */
    private void createPopup(boolean verticalAni){
        if(verticalAni){
            //竖直动画
            popupWindow = new PopupWindow(contentView,-1,-2);
            popupWindow.setAnimationStyle(R.style.Anim_Vertical);
        }else{
            //普通动画
            popupWindow = new PopupWindow(contentView,-1, -2);
            popupWindow.setAnimationStyle(R.style.Animation_menuAnim);
            if(dismissListener!=null)
                popupWindow.setOnDismissListener(dismissListener);
        }
        popupWindow.setWidth(-1);
        popupWindow.setHeight(-2);//设置宽和高
        popupWindow.setFocusable(true);//获得焦点
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    public void show(View contentView){
        if(popupWindow==null || !popupWindow.isShowing()){
            this.contentView = contentView;
            createPopup(verticalAnim);
        }
        // Vertical animation waits 300 ms, otherwise 200 ms, before the handler acts.
        if(!verticalAnim)
            handler.sendEmptyMessageDelayed(MSG_SHOW,200);
        else handler.sendEmptyMessageDelayed(MSG_SHOW,300);//展示
    }
}
