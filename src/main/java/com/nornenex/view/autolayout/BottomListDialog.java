/*
 * Shows a list of titles in a dialog sized to the screen width. The isBookList flag, fixed at
 * construction, picks between a book-list adapter that marks a selected index and a plain item
 * adapter. The constructor builds that adapter before calling show, because the first show runs
 * onCreate, which finds the ListView and attaches the adapter. refresh and setSelectedIndex then
 * work on the same adapter. Only one of the two adapter fields is ever non-null.
 */
package com.nornenex.view.autolayout;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nornenex.account.R;
import com.nornenex.view.autolayout.BookListAdapter;
import com.nornenex.view.autolayout.BottomItemAdapter;

/**
 * 类描述：底部列表对话框
 */
public class BottomListDialog extends BaseDialog {
	
	private String[] titles = null;
	private Context activity = null;
	private ListView listView;
	
	private boolean isBookList = false;
	/**
	 * Passed to BookListAdapter at construction. In plain-list mode it is stored but never affects
	 * what is displayed.
	 */
	private int selectedIndex;
	
	private BookListAdapter bookListAdapter = null;
	private BottomItemAdapter bottomItemAdapter = null;
	
	/** 自定义一个dialog
	 * @param context 展示的activity的上下文
	 * @param titles listView的内容
	 * @param isBookList 是否使用书单适配器
	 * @param selectedIndex 选中的下标
	 */
	public BottomListDialog(Context context, String[] titles,boolean isBookList,final int selectedIndex) {
		super(context);
		this.activity = context;
		this.titles = titles;
		this.isBookList = isBookList;
		this.selectedIndex = selectedIndex;
		
		this.setCanceledOnTouchOutside(true);
		
		if(isBookList){
			bookListAdapter  = new BookListAdapter(activity, titles, selectedIndex);
		}else{
			bottomItemAdapter = new BottomItemAdapter(activity, titles);
		}
		
        try{
			if((context != null) && !((Activity)context).isFinishing()){
			   this.show();
			}
		}catch(Throwable e){
			e.printStackTrace();
		};
	}


	/**
	 * 关闭window
	 * 
	 */
	public void cancel() {
		
		super.cancel();
	}
	
	/**
	 * Uses the adapter picked at construction. Call it after the data that adapter was built from
	 * has changed.
	 */
	public void refresh(){
		if(isBookList){
			bookListAdapter.notifyDataSetChanged();
		}else {
			bottomItemAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * In plain-list mode only the field changes; no adapter is told.
	 */
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		if(isBookList){
			bookListAdapter.setSelectedIndex(selectedIndex);
		}
		
	}
	
	/**
	 * 
	 * 用来设置ListView用的
	 * 
	 * @param listener
	 *            单点监听
	 */
		
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		// listView stays null until onCreate has run, for example when show was skipped because
		// the activity was finishing or the context was not an Activity. In that case the dialog
		// is cancelled rather than keeping a listener it cannot attach.
		if(listView != null){
			listView.setOnItemClickListener(listener);
		}else{
			cancel();
		}
	}


	/**
	 * 创建对话框布局 可重写
	 * */
	protected View createContentView() {
		View layout = View.inflate(activity, R.layout.dialog_bottom_list, null);
		return layout;
	}

	/**
	 * Final, so subclasses change the content only through createContentView. That layout must
	 * contain a ListView with id dialog_bottom_listview, because the result of the lookup below is
	 * dereferenced without a null check.
	 */
	final protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			Window dialogWindow = getWindow();
			WindowManager m = ((Activity) activity).getWindowManager();
			dialogWindow.setWindowAnimations(R.style.Animation_menuAnim);
			Display d = m.getDefaultDisplay(); // 获取屏幕宽、高用
			WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
			p.x = 0; // 新位置X坐标
			p.y = m.getDefaultDisplay().getHeight(); // 新位置Y坐标
			p.width = d.getWidth(); // 宽度
			getWindow().setAttributes(p); // 设置生效
		} catch (Exception e) {

		}

		listView = (ListView) findViewById(R.id.dialog_bottom_listview);
		if(isBookList){
			listView.setAdapter(bookListAdapter);
		}else {
			listView.setAdapter(bottomItemAdapter);
		}
		 final BottomListDialog dialog = BottomListDialog.this;
		 listView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Only ACTION_UP with KEYCODE_BACK cancels. Only KEYCODE_BACK events are consumed
				// while the list has focus.
				if(event.getAction()==1){
				 if(keyCode==4){
					dialog.cancel();
				 }
				}
				 return keyCode==4;
			}
		});

	}
	
}
