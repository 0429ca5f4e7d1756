/*
 * Backs a list of downloadable fonts. Each row shows a preview image or the font name, its size,
 * and either a check box once the font file is on disk or a download progress label. Rows carry a
 * FontViewHolder as their tag, and a tap routed through onDownloadClick starts or stops a
 * FinalHttp download. Running handlers and saved progress are registered in NetworkUtil under the
 * font's short name, so both survive row recycling and are read back in getView. Download
 * callbacks set the item's isExist flag and post message 0 to handler, which redraws the list.
 */
package com.nornenex.bookread.view.menu;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenex.account.FileUtils;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;
import com.nornenex.view.autolayout.NetworkDialogs;
import com.nornenex.account.R;
import com.nornenex.app.webservice.Entity.FontItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

public class FontListAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private List<FontItem> fontItems = new ArrayList<FontItem>();
	/**
	 * Only pause sets this, and nothing in this class clears it. Once it is true, each running
	 * download stops at its next progress callback.
	 */
	private boolean paused = false;
	private final int position = 0;
	private Activity activity = null;
	
	/**
	 * Static accessors used by the holder's anonymous download callback to reach this adapter's
	 * state.
	 */
	static Activity getActivity(FontListAdapter adapter){
		return adapter.activity;
	}
	
	static boolean isPaused(FontListAdapter adapter){
		
		return adapter.paused;
	}
	
	@Override
	public Object getItem(int position){
		
		return getFontItem(position);
	}
	
	public FontListAdapter(Activity activity){
		
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
	}
	
	public String getFontName(int position){
		
		return fontItems.get(position).name;
	}
	
	public String getFontShortName(int position){
		
		return fontItems.get(position).abbreviativeName;
	}
	
	/**
	 * A null list is ignored, so fontItems is never null and getCount stays usable. The list
	 * reference is stored rather than copied, so later changes the caller makes show in the
	 * adapter.
	 */
	public void setFontItems(List<FontItem> fontItems){
		
		if(fontItems != null){
			
			this.fontItems = fontItems;
		}
	}
	
	public List<FontItem> getFontItems(){
		
		return fontItems;
	}
	
	@Override
	public int getCount(){
		
		return fontItems.size();
	}
	
	public FontItem getFontItem(int position){
		
		return fontItems.get(position);
	}
	
	@Override
	public long getItemId(int position){
		
		return position;
	}
	
	/**
	 * Marks only the item at position as chosen, and only if its file exists; every other non-null
	 * item is cleared. For example, position 2 with isExist false leaves no item chosen.
	 */
	public void selectFont(int position){
		
		for(int i=0; i<fontItems.size(); i++){
			
			if(fontItems.get(i)!=null){
				
				if(i==position && fontItems.get(i).isExist){
					
					fontItems.get(i).isChoosed = true;
				}
				else{
					
					fontItems.get(i).isChoosed = false;
				}
			}
		}
	}
	
	/**
	 * Same rule, keyed on abbreviativeName. shortName must not be null because equals is called on
	 * it. If several existing items share the name, all of them are marked.
	 */
	public void selectByShortName(String shortName){
		
		for(int i=0; i<fontItems.size(); i++){
			
			if(fontItems.get(i)!=null){
				
				if(shortName.equals(getFontShortName(i)) && fontItems.get(i).isExist){
					
					fontItems.get(i).isChoosed = true;
				}
				else{
					
					fontItems.get(i).isChoosed = false;
				}
			}
		}
	}
	
	/**
	 * The view must be a row built by getView, whose tag is its FontViewHolder.
	 */
	public void onDownloadClick(View view, int position){
		
		((FontViewHolder)view.getTag()).onClick(position);
	}
	
	/**
	 * Download callbacks send message 0 here so that notifyDataSetChanged runs on the thread whose
	 * looper this Handler bound to when it was created. Other message codes are ignored.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			
			switch (msg.what) {
			
				case 0:
					
					notifyDataSetChanged();
					break;
	
				default:
					break;
			}
		}
	};
	
	/**
	 * One holder is created per inflated row and reused as rows recycle. A download it starts
	 * keeps the position captured at start, while the holder's own position field may later point
	 * to another row.
	 */
	class FontViewHolder
	{
		final FontListAdapter adapter = FontListAdapter.this;
		private ImageView fontImage = null;
		private ImageView choosedImage = null;
		private TextView fontNameView = null;
		private TextView fontSizeView = null;
		private TextView progressText = null;
		private RelativeLayout buttonLayout = null;
		/**
		 * The row this holder currently shows. getView rewrites it, and onLoading compares it with
		 * the download's position before writing progress text.
		 */
		private int position = -1;
		private FinalHttp http = new FinalHttp();
		private HttpHandler<File> downloadHandler = null;
		/**
		 * Last percentage reported by onLoading, shown in the label when the download is stopped.
		 */
		private long progress = 0;
		/**
		 * Per-holder pause state, separate from the adapter's flag. stopDownload sets it and
		 * startDownload clears it.
		 */
		private boolean paused = false;

		public FontViewHolder(View view, int position) {

			fontImage = (ImageView) view.findViewById(R.id.font_img);
			choosedImage = (ImageView) view.findViewById(R.id.choosed_img);
			fontNameView = (TextView) view.findViewById(R.id.font_name);
			fontSizeView = (TextView) view.findViewById(R.id.font_size);
			progressText = (TextView) view.findViewById(R.id.progress_txt);
			buttonLayout = (RelativeLayout) view.findViewById(R.id.layout_button);
			this.position = position;
		}
		
		/**
		 * The position is passed in by the caller rather than read from the field.
		 */
		public void onClick(int position){
			
			// Nothing happens when showNoNetworkDialog returns true.
			if(!NetworkDialogs.getInstance().showNoNetworkDialog(activity, false)){
				
				// toggles between starting and pausing the download
				HttpHandler<File> registered = NetworkUtil.getDownloadHandler(adapter.getFontItem(position).abbreviativeName);
				// A registered, unstopped handler under the short name means a download is
				// running, so the tap stops it. If there is no handler or a stopped one, a new
				// download starts.
				if(registered==null || registered.isStop()){
					
					startDownload(position);
				}
				else{
					
					stopDownload(position);
				}
			}
		}
		
		private void stopDownload(int position){
			
			HttpHandler<File> registered = NetworkUtil.getDownloadHandler(adapter.getFontItem(position).abbreviativeName);
			(registered != null ? registered : downloadHandler).stop();
			progressText.setText("已暂停：" + progress + "%");
			paused = true;
			NetworkUtil.removeDownloadHandler(adapter.getFontItem(position).abbreviativeName);
		}
		
		public void startDownload(int position){
			
			// If the .ttf is already present no download happens. The item is marked existing and
			// the check box replaces the progress label.
			if(FileUtils.exists("/mnt/sdcard/xxsyread/" + adapter.getFontItem(position).name + ".ttf")){
				
				adapter.getFontItem(position).isExist = true;
				progressText.setVisibility(View.GONE);
				choosedImage.setVisibility(View.VISIBLE);
				choosedImage.setImageResource(adapter.getFontItem(position).isChoosed ? R.drawable.checkbox_on : R.drawable.checkbox_off);
			}
			else{
				
				// Clearing the saved progress keeps getView from showing an old paused percentage
				// during a new run.
				NetworkUtil.clearProgress(adapter.getFontItem(position).abbreviativeName);
				paused = false;
				final FontViewHolder holder = this;
				// downloads to a .tmp file that is renamed to .ttf once complete
				downloadHandler = http.download(adapter.getFontItem(position).site, 
						"/mnt/sdcard/xxsyread/" + adapter.getFontItem(position).name + ".tmp", true, new AjaxCallBack<File>(){
					
					@Override
					public void onSuccess(File t){
						
						onDownloadComplete(t);
					}
					
					@Override
					public void onLoading(long count, long current){
						
						// the adapter was paused: stop this download as well
						if(FontListAdapter.isPaused(holder.adapter)){
							
							holder.stopDownload(position);
						}
						// The label is written only while this holder is not paused and still
						// shows the same position, but the stored progress is updated either way.
						// For example, current 500 of count 2000 gives 500*100/2000 = 25.
						if(!holder.paused && holder.position == position){
							
							progressText.setText("下载中：" + current*100/count + "%");
						}
						holder.progress = current*100/count;
					}
					
					public void onDownloadComplete(File file){
						
						ToastUtil.show("下载完成");
						if(file != null){
							
							// Moves the finished download to the .ttf name that startDownload and
							// getView check for.
							file.renameTo(new File("/mnt/sdcard/xxsyread/" + adapter.getFontItem(position).name + ".ttf"));
						}
						NetworkUtil.removeDownloadHandler(adapter.getFontItem(position).abbreviativeName);
						adapter.getFontItem(position).isExist = true;
						handler.sendEmptyMessage(0);
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg){

						// A failure with code 0 and this exact message is the library's report of
						// a stop requested through stopDownload, so it is ignored. Any other
						// failure unregisters the handler, redraws the list, and shows a toast
						// that depends on whether an SD card is present.
						if(errorNo != 0 || !"user stop download thread".equals(strMsg)){
							
							NetworkUtil.removeDownloadHandler(adapter.getFontItem(position).abbreviativeName);
							handler.sendEmptyMessage(0);
							if(!FileUtils.hasSdCard()){
								
								ToastUtil.show("下载失败，请先插入SD卡");
							}
							else{
								
								ToastUtil.show("下载失败");
							}
						}
					}
				});
				// Tagging the handler with the short name lets onClick, stopDownload and getView
				// find it by font through NetworkUtil.
				downloadHandler.setFontShortName(adapter.getFontItem(position).abbreviativeName);
				NetworkUtil.addDownloadHandler(downloadHandler);
			}
		}
	}
	
	public void pause(){
		
		paused = true;
	}
	
	private List<View> viewCache = new ArrayList<View>();
	
	/**
	 * Replaces any entry at position, otherwise inserts one. add throws when position exceeds the
	 * size, so positions must first be cached in order from 0. For example, with size 3, position
	 * 1 is replaced in place and position 3 is appended.
	 */
	private void cacheView(View view, int position){
		
		if(viewCache!=null && viewCache.size()>=(position + 1)){
			
			viewCache.remove(position);
		}
		viewCache.add(position, view);
	}
	
	private View getCachedView(int position){
		
		return viewCache.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		
		FontViewHolder holder = null;
		if(convertView == null){
			
			convertView = inflater.inflate(R.layout.read_font_item, null);
			holder = new FontViewHolder(convertView, position);
			convertView.setTag(holder);
		}
		else{
			
			holder = (FontViewHolder)convertView.getTag();
		}
		// Rebound on every call because recycled holders arrive with another row's position.
		holder.position = position;
		FontItem item = fontItems.get(position);
		if(item != null){
			
			holder.fontSizeView.setText(item.size);
			// Progress saved in NetworkUtil keeps a percentage across recycling and restarts of
			// the list.
			final long progress = NetworkUtil.getSavedProgress(item.abbreviativeName);
			// Row 0 shows the font name as text, and every other row shows a preview image
			// instead.
			holder.fontImage.setVisibility((position==0) ? View.GONE : View.VISIBLE);
			holder.fontNameView.setVisibility((position==0) ? View.VISIBLE : View.GONE);
			holder.fontNameView.setText(item.name);
			holder.choosedImage.setVisibility(getFontItem(position).isExist ? View.VISIBLE : View.GONE);
			holder.choosedImage.setImageResource(getFontItem(position).isChoosed ? R.drawable.checkbox_on : R.drawable.checkbox_off);
			holder.progressText.setVisibility(View.GONE);
			if(position == 0){
				
				// Row 0 never gets a file path tag. Existing fonts on other rows are tagged with
				// their .ttf path under bookread_font_id.
				convertView.setTag(R.id.bookread_font_id, "");
			}
			else{
				
				if(position < fontItems.size()){
					
					holder.fontImage.setImageResource(item.imgId);
				}
				if(item.isExist){
					
					convertView.setTag(R.id.bookread_font_id, "/mnt/sdcard/xxsyread/" + item.name + ".ttf");
				}
				else{
					
					holder.progressText.setVisibility(View.VISIBLE);
					// If a handler is registered, the label shows its live percentage. Otherwise
					// nonzero saved progress shows the paused label and zero shows the
					// tap-to-download text. For example, saved 40 with no handler shows paused at
					// 40%.
					if(progress!=0){
						
						holder.progressText.setText("已暂停：" + progress + "%");
						HttpHandler<File> downloadHandler = NetworkUtil.getDownloadHandler(item.abbreviativeName);
						if(downloadHandler!=null){
							
							holder.progressText.setText("下载中：" + downloadHandler.getDownloadProgress() + "%");
						}
						else{
							
							holder.progressText.setText("已暂停：" + progress + "%");
						}
					}
					else{
						
						HttpHandler<File> downloadHandler = NetworkUtil.getDownloadHandler(item.abbreviativeName);
						if(downloadHandler!=null){
							
							holder.progressText.setText("下载中：" + downloadHandler.getDownloadProgress() + "%");
						}
						else{
							
							holder.progressText.setText("点击下载");
						}
					}
				}
			}
		}
		
		return convertView;
	}
}
