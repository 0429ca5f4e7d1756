/*
 * Shows a modal progress dialog with an optional message that can change while it stays on screen.
 * show(String) stores the text before showing, because the message view exists only after
 * onCreate, which runs on the first show and applies the stored text. Later calls set the view
 * directly. Both show and cancel first check that the owning activity is not finishing, and every
 * show* alias ends in show(String).
 */
package com.nornenex.view.autolayout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.app.AppManager;
import com.nornenex.account.Logger;

/**
 * Dialog 是模态窗口，用户只有响应 Dialog才能继续操作 Activity
 * */
public class LoadingDialog extends Dialog {
	
	/**
	 * Tag and level passed to every Logger call in this class.
	 */
	private static final Logger.LogConfig log = new Logger.LogConfig() {
		@Override
		public String tag() {
			return "ProgressDialog";
		}

		@Override
		public int logLevel() {
			return 0;
		}
	};
	
	private TextView messageView = null;
	private String message;
	private Context activity;
	
	public LoadingDialog(Context context) {
		super(context, R.style.TANCStyle);
		this.activity = context;
		getWindow().setBackgroundDrawableResource(R.drawable.blank);

	}

	final protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView; Android throws if content has
		// already been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.dialog_progress_layout);
		// Touches outside do not close the dialog, but back still cancels it because it is
		// cancelable.
		this.setCanceledOnTouchOutside(false);
		this.setCancelable(true);
		try {
			messageView = (TextView) this.findViewById(R.id.dialog_progress_layout_tv_message);
			// Applies text stored before the view existed. For example, show("Loading") on a
			// hidden dialog stores "Loading", then the inner show() runs this method and displays
			// it.
			if (messageView != null&&message!=null&&message.length()>0) {
				messageView.setText(message);
			}
		} catch (Exception e) {
	     Logger.e(log,"Layout is not found");
		}
		 
		
	}


	public void show(int resID){
		// The resource is resolved through AppManager's context, not the activity given to the
		// constructor.
		this.show(AppManager.getContext().getString(resID));
	}
	/**
	 * 调用 show 后 会一直保持到cancel 除非中间 手动cancel
	 * @param text
	 */
	public void show(String text){
	   Logger.d(log, "show-----isShowing,str: " + this.isShowing() + ", " + text);
	   try{
		// Repeated calls while showing only update the text. A null or empty text keeps the
		// previous text on screen.
		if((activity != null) && !((Activity)activity).isFinishing()){
			this.message = text;
			if(messageView!= null&&text != null&&text.length()>0){
				messageView.setText(text);
			}
			Logger.d(log, "show--------ready to show");
			if(!this.isShowing()){
				this.show();					
			}
		}
	    }catch(Throwable e){
	    	e.printStackTrace();
	    }
	   
	}

	/** The names other callers use for show(int) and show(String). */
	public void showLoading(int resID){ show(resID); }
	public void showLoading(String text){ show(text); }
	public void showProgress(int resID){ show(resID); }
	public void showProgressRes(int resID){ show(resID); }
	public void showMessage(String text){ show(text); }
	public void showProgressText(String text){ show(text); }
	
	/**
	 * super.cancel is skipped when the activity is finishing or the dialog is hidden. A
	 * non-Activity context throws on the cast, which is caught, so nothing is cancelled.
	 */
	public void cancel(){
		try{
			if((activity != null) && !((Activity)activity).isFinishing()){
				if(this.isShowing()){
				    super.cancel();
				}
			}
		 }catch(Exception e){
    	    e.printStackTrace();
         }
	}

	/**
	 * 调用show后调用此方法改变显示文字
	 * @param msg
	 */
	public void setMessage(String msg){
		// Sets the view only. Unlike show(String), it does not store msg, so a call before the
		// first show has no effect and onCreate shows the earlier message.
		if(messageView!= null&&msg != null&&msg.length()>0){
			messageView.setText(msg);
		}
	}
   
}
