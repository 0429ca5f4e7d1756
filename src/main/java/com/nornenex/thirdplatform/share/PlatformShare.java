/*
 * Shows a grid dialog of social platforms built from a JSON list of share entries, and shares the
 * chosen entry through the Umeng share SDK. The constructor parses the JSON into shareInfos and a
 * parallel platforms list, builds the view, then creates the share listener. A grid tap calls
 * share with the cell position, which indexes both lists, so they must keep the same length and
 * order. The night overlay follows the reader setting and is sized to the grid after its first
 * layout. The static fields hold the last picked URL and platform name and the report switch, and
 * every instance shares them.
 */
package com.nornenex.thirdplatform.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.nornenex.account.R;
import com.nornenex.app.AppManager;
import com.nornenex.app.base.BaseDialog;
import com.nornenex.app.webservice.Entity;
import com.nornenex.bookread.page.ReaderSettings;
import com.nornenex.account.Logger;
import com.nornenex.account.ToastUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlatformShare extends BaseDialog{
	//新浪微博，微信好友，微信朋友圈，.安卓QQ，安卓Qzone
	private View nightView;
	/**
	 * Parsed share entries, cut down by parseShareInfos to those that map to a platform, and
	 * handed to the adapter whose positions share uses.
	 */
	private List<Entity.ShareInfo> shareInfos = new ArrayList<Entity.ShareInfo>();
	/**
	 * Set by share before the Sina install check, so they change even when that share is then
	 * refused; being static, the latest pick from any dialog wins.
	 */
	public static String shareUrl;
	public static String platformName;
	/**
	 * Whether a signed-in user's share is reported to the server (ShareListener); set from the
	 * constructor's mode.
	 */
	public static boolean notifyEnabled;
	/**
	 * Umeng platform for each kept entry, at the same index as that entry in shareInfos.
	 */
	private ArrayList<SnsPlatform> platforms = new ArrayList<SnsPlatform>();
	private GridView shareGrid = null;
	private ShareAdapter adapter = null;

	/**
	 * Replaces shareInfos with the parsed list and rebuilds platforms. A recognised platformName
	 * wins over resPosition: an entry with platformName QQ and resPosition 0 maps to QQ, not
	 * WEIXIN_CIRCLE.
	 */
	void parseShareInfos(String jsonStr) {
		TypeToken<List<Entity.ShareInfo>> token = new TypeToken<List<Entity.ShareInfo>>() {
		};
		shareInfos = new Gson().fromJson(jsonStr, token.getType());
		
		platforms.clear();
		//QQ，QQ空间，微信，微信朋友圈,新浪
		for (Iterator<Entity.ShareInfo> it = shareInfos.iterator(); it.hasNext();) {
			Entity.ShareInfo shareInfo = it.next();
			if("WEIXIN_CIRCLE".equals(shareInfo.platformName)) {
				platforms.add(SHARE_MEDIA.WEIXIN_CIRCLE.toSnsPlatform());
			} else if("WEIXIN".equals(shareInfo.platformName)) {
				platforms.add(SHARE_MEDIA.WEIXIN.toSnsPlatform());
			} else if("QQ".equals(shareInfo.platformName)) {
				platforms.add(SHARE_MEDIA.QQ.toSnsPlatform());
			} else if("QZONE".equals(shareInfo.platformName)) {
				platforms.add(SHARE_MEDIA.QZONE.toSnsPlatform());
			} else if("SINA".equals(shareInfo.platformName)) {
				platforms.add(SHARE_MEDIA.SINA.toSnsPlatform());
			} else if(shareInfo.resPosition >= 0 && shareInfo.resPosition < 5) {
				// As in ShareAdapter, resPosition then names the platform, in the order of the grid icons.
				platforms.add(new SHARE_MEDIA[]{SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.QQ,
						SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA}[shareInfo.resPosition].toSnsPlatform());
			} else {
				// Entries naming no platform are dropped so both lists stay index-aligned.
				it.remove();
			} 

		}
	}
	/**
	 * mode only sets the static report switch. Parsing must come before initView because the
	 * adapter is built from shareInfos, and initState creates the listener that share passes to
	 * the SDK.
	 */
	public PlatformShare(Activity activity,String json,boolean mode) {
		super(activity);
		notifyEnabled = mode;
		this.activity = activity;
		parseShareInfos(json);
		initView();
		initState();
	}
	private void initView() {
		contentView = View.inflate(activity, R.layout.sharedialog, null);
		nightView = contentView.findViewById(R.id.share_night);
		shareGrid = (GridView) contentView.findViewById(R.id.share_grid);

		//绑定数据 初始化adapter
		shareGrid.setNumColumns(3);
		adapter = new ShareAdapter(activity, shareInfos);
		shareGrid.setAdapter(adapter);
		shareGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				share(position);
			}

		});
		// Only the Back key is consumed, so the grid still moves and picks with other keys; only
		// a released Back key dismisses.
		shareGrid.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_UP){
					if (keyCode == KeyEvent.KEYCODE_BACK) {					
						dismiss();
					}
				}
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		ViewTreeObserver vto = shareGrid.getViewTreeObserver();
		if (vto.isAlive()) {
			// Waits for the first layout so the grid has a real height; the listener removes
			// itself, so the overlay is sized only once.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					// removeOnGlobalLayoutListener exists only from API 16; older releases offer
					// only removeGlobalOnLayoutListener.
					if(Build.VERSION.SDK_INT>=16){					
						shareGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}else{
						shareGrid.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					// -1 is MATCH_PARENT for the width, and the height copies the grid, so the
					// overlay covers the full width and exactly the grid's height.
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1,shareGrid.getHeight());
					nightView.setLayoutParams(params);				
				}
			});
		}
		
		// Overlay visibility follows ReaderSettings; the constructor's mode is the report switch.
		boolean mode = ReaderSettings.getInstance().isNightMode();
		setNightViewVisible(mode);		
	}
	
	/**
	 * which is a grid position and indexes both the adapter's entries and platforms.
	 */
	void share(int which){		
		final Entity.ShareInfo info = adapter.getShareInfo(which);

		shareUrl = info.jumpUrl;
		platformName = info.platformName;
		// Sina shares are refused with a toast unless the Weibo app is installed; other platforms
		// go straight to the SDK.
		if("SINA".equals(info.platformName) && !isPackageInstalled(activity, "com.sina.weibo")){
			ToastUtil.show("请安装客户端后重试");
			return;
		}
		
		if("SINA".equals(info.platformName)){
			String url = "";
			if(!TextUtils.isEmpty(info.jumpUrl)){
				url = "戳这里>>>"+info.jumpUrl;
			}
			// E.g. title T, content C and jumpUrl u give "#T#C @示例阅读-官方微博 戳这里>>>u"; with an empty
			// jumpUrl the link part is left out.
			String sinaText = "#"+info.title+"#"+info.content+" @示例阅读-官方微博 "+url;
			new ShareAction(activity).withText(sinaText).withMedia(new UMImage(activity, info.imgUrl)).setPlatform(platforms.get(which).mPlatform).setCallback(shareListener).share();
		}else{
			// Other platforms get a web card whose link, title, thumbnail and description all come
			// from the entry.
			UMWeb web = new UMWeb(info.jumpUrl);
	        web.setTitle(info.title);//标题
	        web.setThumb(new UMImage(activity, info.imgUrl));  //缩略图	        
	        web.setDescription(info.content);//描述
	        new ShareAction(activity).withText("示例阅读").withMedia(web).setPlatform(platforms.get(which).mPlatform).setCallback(shareListener).share();
		}	

	}
	/**
	 * Reports a made share to the server (see ShareListener); set by initState.
	 */
	private UMShareListener shareListener;

	private void initState() {
		shareListener = new ShareListener(this);
	}

	/** Accessors for ShareListener and ShareSuccessCallback. */
	static Activity getActivity(PlatformShare platformShare) {
		return platformShare.activity;
	}

	static View getContentView(PlatformShare platformShare) {
		return platformShare.contentView;
	}

	/**
	 * Lists every installed package and looks for an exact name match; a null list counts as not
	 * installed.
	 */
	private boolean isPackageInstalled(Context context, String pkgName) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		List<String> pkgNames = new ArrayList<String>();
		if (packages != null) {
			for (int i = 0; i < packages.size(); i++) {
				String pn = packages.get(i).packageName;
				pkgNames.add(pn);
			}
		}
		return pkgNames.contains(pkgName);
	}
	void setNightViewVisible(boolean visible) {
		try{
		if (visible) {
			nightView.setVisibility(View.VISIBLE);
		} else {
			nightView.setVisibility(View.GONE);
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Forwards an activity result to the Umeng SDK through the application context, so the hosting
	 * activity can call it without a dialog instance.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		UMShareAPI.get(AppManager.getContext()).onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Logger configuration tagged with this class's simple name.
	 */
	protected static final Logger.LogConfig LOG_CONFIG = new Logger.LogConfig() {

		@Override
		public String tag() {
			return PlatformShare.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}
	};
}
