/*
 * Shows a dialog sized to the screen width that offers two choices, a local text view and a Wi-Fi
 * text view, whose click handling comes from outside. The constructor shows the dialog at once
 * when the context is an Activity that is not finishing. That first show runs onCreate, which sets
 * up the window and looks up both text views. setClickListener attaches one shared listener to
 * both views.
 */
package com.nornenex.view.autolayout;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.nornenex.account.R;

public class AddBookDialog extends BaseDialog {
	/**
	 * Held as a Context but cast to Activity. With a non-Activity context the constructor's cast
	 * throws, the error is printed, and the dialog is never shown.
	 */
	private Context activity = null;
	private TextView fromLocalText = null;
	private TextView fromWifiText = null;
	private View.OnClickListener clickListener = null;
	
	public AddBookDialog(Context context){
		super(context);
		this.activity = context;
		this.setCanceledOnTouchOutside(true);
        
		if(context!=null){
		   try{ 
			 if(!((Activity)context).isFinishing()){
			    this.show();
			 }
		   }catch(Throwable e){
			    e.printStackTrace();
		   }
		}
	}
	
	/**
	 * The theme is not used; BaseDialog applies its own.
	 */
	public AddBookDialog(Context context,int theme){
		super(context);
		this.activity = context;
		this.setCanceledOnTouchOutside(true);
        
		if(context!=null){
		   try{ 
			 if(!((Activity)context).isFinishing()){
			    this.show();
			 }
		   }catch(Throwable e){
			    e.printStackTrace();
		   }
		}
	}
	
	/**
	 * The listener is bound only if onCreate has already found both views. onCreate does not bind
	 * a stored listener, so call this after the dialog has been shown. One listener serves both
	 * views, so it tells them apart by the clicked view.
	 */
	public void setClickListener(View.OnClickListener listener) {
		clickListener = listener;
		if (clickListener != null && fromLocalText != null
				&& fromWifiText != null) {
			fromLocalText.setOnClickListener(clickListener);
			fromWifiText.setOnClickListener(clickListener);
		}
	}

	/** The name LocalShelfView uses for setClickListener. */
	public void setListener(View.OnClickListener listener) {
		setClickListener(listener);
	}
	
	@Override
	protected View createContentView() {
		View view = View.inflate(activity, R.layout.dialog_add_book,null );
		return view;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Failures in window setup are swallowed so the view lookups below still run. On a
		// 1080x1920 display, width becomes 1080 and y becomes 1920.
		try{
			Window dialogWindow = getWindow();
			WindowManager m = ((Activity)activity).getWindowManager();
			dialogWindow.setWindowAnimations(R.style.Animation_menuAnim);
			Display d = m.getDefaultDisplay();  //获取屏幕宽、高用
			WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
			p.x = 0;         //新位置X坐标
			p.y = m.getDefaultDisplay().getHeight();        //新位置Y坐标
			p.width = d.getWidth();    //宽度
			getWindow().setAttributes(p);
		}catch(Exception e){
		}
	
	    fromLocalText = (TextView) findViewById(R.id.add_book_from_local_txt);
		fromWifiText = (TextView) findViewById(R.id.add_book_from_wifi_txt);
	}

	
}
