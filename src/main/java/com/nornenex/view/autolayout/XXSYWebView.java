/*
 * Wraps the platform WebView so that pages of the book site can talk to the app and drive native
 * screens. Construction applies fixed settings and exposes a JavascriptAction bridge that reports
 * back to this view; each bridge callback is passed on to an optional listener registered through
 * a setter. Loads of the site's own URLs carry account headers, and each page start arms a
 * one-second Timer that reports a connection error after about 20 seconds.
 * shouldOverrideUrlLoading routes links to native activities, the dialer, SMS, or loads them in
 * place. Window visibility, touch and scroll events pause and resume the page and switch an
 * attached SwipeRefreshLayout on or off; several paths cast the stored Context to Activity, so the
 * view is expected to live in one.
 */
package com.nornenex.view.autolayout;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.SmsManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nornenex.account.R;
import com.nornenex.account.AccountFlags;
import com.nornenex.account.UserSession;
import com.nornenex.app.AppManager;
import com.nornenex.app.XXSYLoadPageActivity;
import com.nornenex.app.webservice.Entity;
import com.nornenex.javascript.JavascriptAction;
import com.nornenex.online.XXSYPublishCommentActivity;
import com.nornenex.online.XXSYSubscribeActivity;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.UrlConstants;
import com.nornenex.account.ActivityTransition;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * webView封装
 */
public class XXSYWebView extends WebView implements JavascriptAction.OnAlipayListener,
		JavascriptAction.OnCloseHdongListener,JavascriptAction.OnDownloadListener,JavascriptAction.OnEnableSwipeLayoutListener,
		JavascriptAction.OnExcellentListener,JavascriptAction.OnFindPWSuccessListener,JavascriptAction.OnModifyNickNameListener,
		JavascriptAction.OnModifyUserNameListener,JavascriptAction.OnOneKeyRegisterListener,JavascriptAction.OnPhoneServiceListener,
		JavascriptAction.OnPurchaseListener,JavascriptAction.OnQQLoginListener,JavascriptAction.OnRechargeListener,JavascriptAction.OnRefreshEnableListener,
		JavascriptAction.OnRegisterSuccessListener,JavascriptAction.OnStartKeyboardListener,JavascriptAction.OnThirdPartyAuthourListener,JavascriptAction.OnWXLoginListener,JavascriptAction.OnWebLoginSuccess {
	/**
	 * Logging settings for this class: the tag is the simple class name and level 0 is passed to
	 * Logger with every message.
	 */
	protected static final Logger.LogConfig LOG = new Logger.LogConfig() {
		@Override
		public String tag() {
			return XXSYWebView.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}
	};
	/**
	 * Both timing values are set in each constructor: 20000 ms for the timeout and 1000 ms for the
	 * timer period, so the load check runs about 21 times before it reports a timeout.
	 */
	private final long loadTimeoutMs;//页面加载超时时间
	private final long timerPeriodMs;//页面加载超时判断间隔时间
	/**
	 * Static, so it is shared by every instance. It is set by setWebView only when the class
	 * android.webkit.BrowserFrame can be found, and destroy uses it to null that class's static
	 * sConfigCallback.
	 */
	private static Field sConfigCallbackField;
	private Context context = null;
	private WebSettings settings = null;
	private AppWebViewClient client = null;
	private AppWebChromeClient chromeClient = null;
	private WebViewCallback callback;
	private JavascriptAction jsAction;
	/**
	 * Milliseconds counted by the load-timeout task. scheduleLoadTimeout resets it to 0 and each
	 * timer run adds timerPeriodMs to it.
	 */
	private int loadElapsedMs;
	/**
	 * Delayed task that pauses the page after the window is hidden. It is replaced on each GONE
	 * and cancelled on VISIBLE or destroy.
	 */
	private Timer visibilityTimer;
	/**
	 * Static, so once isAppOnForeground sets it, every instance in the process switches to the
	 * top-task check and none goes back to the process-list check.
	 */
	private static boolean specialDevice = false;
	/**
	 * activityManager and keyguardManager are fetched lazily on the first GONE visibility change,
	 * and isAppOnForeground depends on them being set there.
	 */
	private ActivityManager activityManager;
	private KeyguardManager keyguardManager;
	/**
	 * Gates all SwipeRefreshLayout handling in onTouchEvent and onScrollChanged; while it is
	 * false, those methods disable the layout on every event.
	 */
	private boolean refreshEnabled;
	private RefreshEnableListener refreshEnableListener;
	private PurchaseListener purchaseListener;
	private RechargeListener rechargeListener;
	private SwipeLayoutListener swipeLayoutListener;
	private ExcellentListener excellentListener;
	private AuthorListener authorListener;// 第三方登录回调
	private DownloadListener downloadListener;
	private FindPasswordListener findPasswordListener;
	private RegisterSuccessListener registerSuccessListener;
	private CloseListener closeListener;
	private WebLoginListener webLoginListener;// 静默登入成功后执行操作
	private QqLoginListener qqLoginListener;// QQ登录回调
	private WxLoginListener wxLoginListener;// 微信登录回调
	private ScrollListener scrollListener;
	private UserNameListener userNameListener;// 第一次修改昵称的回调
	private PhoneServiceListener phoneServiceListener;// 免费体验回调
	private OneKeyRegisterListener oneKeyRegisterListener;// 一键注册回调
	private NickNameListener nickNameListener;// 修改昵称回调
	private KeyboardListener keyboardListener;// 软键盘显示回调
	/**
	 * Stays null unless tweakWebCoreHandle runs. Once it is non-null, later calls to
	 * tweakWebCoreHandle return at once.
	 */
	private Handler webCoreHandler;
	private SwipeRefreshLayout swipeRefreshLayout;// 刷新控件
	/**
	 * The touch fields are written only while refresh is enabled. onScrollChanged also reads
	 * moveDeltaX/moveDeltaY, so a scroll without a touch reuses the last gesture's deltas, or 0
	 * and 0 if there was none.
	 */
	private float touchX;// 触摸点的X坐标
	private float touchY;// 触摸点的Y坐标
	private float touchDownX;// 按下的触摸点的X坐标
	private float touchDownY;// 按下的触摸点的Y坐标
	private float moveDeltaX;// 手指X方向滑动的距离
	private float moveDeltaY;// 手指Y方向滑动的距离
	private Timer loadTimer;//加载计时器
	
	/**
	 * Delegates with null attributes, so all three constructors end in setWebView.
	 */
	public XXSYWebView(Context context) {
		this(context, null);
	}

	/**
	 * 构造方法
	 * @param context 上下文
	 * @param attrs 属性
	 */
	public XXSYWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The same defaults are repeated in the three-argument constructor because the final
		// timing fields must be assigned in each one, so a change here must be made there too.
		loadTimeoutMs = 20000L;
		timerPeriodMs = 1000L;
		loadElapsedMs = 0;
		visibilityTimer = null;
		activityManager = null;
		keyguardManager = null;
		refreshEnabled = true;
		refreshEnableListener = null;
		purchaseListener = null;
		rechargeListener = null;
		excellentListener=null;
		webCoreHandler = null;
		// Runs last, after every field has its default, and it registers the bridge during
		// construction.
		setWebView(context);
	}

	/**
	 * 构造方法
	 * @param context 上下文
	 * @param attrs 属性
	 * @param defStyle 样式
	 */
	public XXSYWebView(Context context, AttributeSet attrs, int defStyle) {
		// Mirror of the two-argument constructor and its defaults.
		super(context, attrs, defStyle);
		loadTimeoutMs = 20000L;
		timerPeriodMs = 1000L;
		loadElapsedMs = 0;
		visibilityTimer = null;
		activityManager = null;
		keyguardManager = null;
		refreshEnabled = true;
		refreshEnableListener = null;
		purchaseListener = null;
		rechargeListener = null;
		excellentListener=null;
		webCoreHandler = null;
		setWebView(context);
	}

	/**
	 * webView回调监听
	 * @param callback 回调接口
	 */
	public void setIWebView(WebViewCallback callback) {
		this.callback = callback;
	}

	/**
	 * webView滚动Y轴松弛监听
	 * @param listener 回调接口
	 */
	public void setIScrollY(ScrollListener listener) {
		this.scrollListener = listener;
	}

	/**
	 * 设置刷新是否可用
	 * @param enabled 是否可用
	 */
	@Override
	public void setRefreshEnable(boolean enabled) {
		// Doubles as the bridge's refresh callback: the flag changes local touch and scroll
		// handling, then the outside listener is told.
		this.refreshEnabled = enabled;
		if (refreshEnableListener != null) {
			refreshEnableListener.setRefreshEnable(enabled);
		}
	}
	
	
	/*********************************************************回调监听*********************************************************/
	
	/**
	 * 刷新是否可用回调监听
	 * @param listener 回调接口
	 */
	public void setOnRefreshEnableListener(RefreshEnableListener listener) {
		// Each setter only stores the reference. Passing null removes the listener, because each
		// forwarding method checks for null and does nothing without one.
		this.refreshEnableListener = listener;
	}
	
	/**
	 * 消费回调监听
	 * @param listener 回调接口
	 */
	public void setOnPurchaseListener(PurchaseListener listener) {
		this.purchaseListener = listener;
	}
	
	/**
	 * 充值回调监听
	 * @param listener 回调接口
	 */
	public void setRechargeListener(RechargeListener listener) {
		this.rechargeListener = listener;
	}

	/**
	 * 布局显示回调监听
	 * @param listener 回调接口
	 */
	public void setOnEnableSwipeLayoutListener(SwipeLayoutListener listener) {
		this.swipeLayoutListener = listener;
	}
	
	/**
	 * 更多精
	 * @param listener 回调接口
	 */
	public void setOnExcellentListener(ExcellentListener listener) {
		this.excellentListener = listener;
	}

	/**
	 * 第三方登录回调监听
	 * @param listener 回调接口
	 */
	public void setOnThirdPartyAuthourListener(AuthorListener listener) {
		this.authorListener = listener;
	}
	
	/**
	 * 下载回调监听
	 * @param listener 回调接口
	 */
	public void setOnDownloadListener(DownloadListener listener) {
		this.downloadListener = listener;
	}
	
	/**
	 * 找回密码成功回调监听
	 * @param listener 回调接口
	 */
	public void setOnFindPWSuccessListener(FindPasswordListener listener) {
		this.findPasswordListener = listener;
	}
	
	/**
	 * 注册成功回调监听
	 * @param listener 回调接口
	 */
	public void setOnRegisterSuccessListener(RegisterSuccessListener listener) {
		this.registerSuccessListener = listener;
	}
	
	/**
	 * 回退回调监听
	 * @param listener 回调接口
	 */
	public void setOnCloseHdongListener(CloseListener listener) {
		this.closeListener = listener;
	}
	
	/**
	 * 第一次登录回调监听
	 * @param listener 回调接口
	 */
	public void setOnWebLoginSuccess(WebLoginListener listener) {
		this.webLoginListener = listener;
	}
	
	/**
	 * QQ登录回调
	 * @param listener QQ回调接口
	 */
	public void setOnQQLoginListener(QqLoginListener listener){
		this.qqLoginListener=listener;
	}
	
	/**
	 * 微信登录回调
	 * @param listener 微信回调接口
	 */
	public void setOnWXLoginListener(WxLoginListener listener){
		this.wxLoginListener=listener;
	}
	
	/**
	 * 修改默认自动生成的用户名回调
	 * @param listener 修改默认用户名回调
	 */
	public void setOnModifyUserNameListener(UserNameListener listener){
		this.userNameListener=listener;
	}
	
	/**
	 * 免费体验回调
	 * @param listener 回调接口
	 */
	public void setmOnPhoneServiceListener(PhoneServiceListener listener){
		this.phoneServiceListener=listener;
	}
	
	/**
	 * 一键注册回调
	 * @param listener 回调接口
	 */
	public void setOnOneKeyRegisterListener(OneKeyRegisterListener listener){
		this.oneKeyRegisterListener=listener;
	}
	
	/**
	 * 修改昵称回调
	 * @param listener 回调接口
	 */
	public void setOnModifyNickNameListener(NickNameListener listener){
		this.nickNameListener=listener;
	}
	
	/**
	 * 软键盘回调
	 * @param listener 回调接口
	 */
	public void setOnStartKeyboardListener(KeyboardListener listener){
		this.keyboardListener=listener;
	}
	
	/**
	 * Pages of the own site are sent with extra request headers through the two-argument loadUrl.
	 * Other URLs, including javascript: URLs, whose host is null, go straight to the platform
	 * method.
	 */
	@Override
	public void loadUrl(String url) {
		// Only the site's own pages get the account headers.
		if (!isOwnSite(url)) {
			super.loadUrl(url);
			return;
		}
		// Header values come from NetworkUtil, UserSession and AccountFlags at the moment of each
		// load, so a session change shows up on the next load.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("xxsyimei", NetworkUtil.getImei());
		params.put("xxsysessioncode", UserSession.getSessionCode(AppManager.getContext()));
		params.put("xxsychannel", NetworkUtil.getChannel());
		params.put("xxsysite", "6");
		params.put("xxsysys", "Android");
		params.put("xxsyversion", NetworkUtil.getVersion());
		params.put("xxsyinvite", AccountFlags.getInviteCode());
		// 会话码不写入日志
		Logger.info(LOG, "xxsyimei:" + params.get("xxsyimei") 
				+ "; xxsysessioncode:***" 
				+ "; xxsychannel:" + params.get("xxsychannel") 
				+ "; xxsyversion:" + params.get("xxsyversion")
				+ "; xxsyinvite:" + params.get("xxsyinvite"));
		// The URL is passed on unchanged.
		String urlResult = url;
		Logger.debug(LOG, "loadUrl>>> urlResult:" + urlResult);
		// The two-argument overload is not overridden here, so this call goes to WebView and does
		// not recurse.
		loadUrl(urlResult, params);
	}
	
	/**
	 * A page of the book site, or of the server the app is pointed at (nornenex.server).
	 */
	private static boolean isOwnSite(String url) {
		// Compares only the host: it must end with DOMAIN_SUFFIX or equal the host of BASE_URL.
		// tel:, sms: or javascript: URLs have no host, so they give false.
		String host = Uri.parse(url).getHost();
		return host != null && (host.endsWith(UrlConstants.DOMAIN_SUFFIX) || host.equals(Uri.parse(UrlConstants.BASE_URL).getHost()));
	}

	/**
	 * 配置信息
	 * @param context 上下文
	 */
	@SuppressLint("NewApi")
	public void setWebView(Context context) {
		// Kept in its own try so that, where BrowserFrame does not exist, the exception only skips
		// the field lookup and the web-core patch. fixWebCoreHandlerIfNeeded runs only when
		// Class.forName succeeds.
		try {
			sConfigCallbackField = Class.forName("android.webkit.BrowserFrame")
					.getDeclaredField("sConfigCallback");
			sConfigCallbackField.setAccessible(true);
			fixWebCoreHandlerIfNeeded();
		} catch (Exception e) {
		}
		// Stored for later intents, dialogs and Activity casts.
		this.context = context;
		settings = getSettings();
		client = new AppWebViewClient();
		chromeClient = new AppWebChromeClient();
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { 
				// Remote debugging of page contents is on only when the app's ApplicationInfo
				// carries FLAG_DEBUGGABLE.
				WebView.setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0); 
			}
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
			// No saved passwords or form data. JavaScript must be on for the bridge and DOM
			// storage for the pages.
			settings.setSavePassword(false);
			settings.setSaveFormData(false);
			settings.setJavaScriptEnabled(true);
			settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
			settings.setDomStorageEnabled(true);
		      // Text is held at 100 percent zoom on API 14 and later, and at TextSize.NORMAL on
		      // older versions.
		      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
		    	  settings.setTextZoom(100);
		      }else{
		          settings.setTextSize(WebSettings.TextSize.NORMAL);
		      }
		      if (Build.VERSION.SDK_INT >= 21) {
		    	  // From API 21, pages loaded over HTTPS may also load HTTP subresources.
		    	  settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		      }
			// Cache, including disk files, and form data are cleared every time a view is built.
			clearCache(true);
			clearFormData();
			// One JavascriptAction per view. Every listener slot points back to this view, whose
			// override methods forward to the listeners set from outside.
			if (jsAction == null) {
				jsAction = new JavascriptAction(this.context);
			}
			jsAction.setOnAlipayListener(this);
			jsAction.setOnDownloadListener(this);
			jsAction.setOnPurchaseListener(this);
			jsAction.setOnRechargeListener(this);
			jsAction.setOnEnableSwipeLayoutListener(this);
			jsAction.setOnExcellentListener(this);
			jsAction.setOnThirdPartyAuthourListener(this);
			jsAction.setOnFindPWSuccessListener(this);
			jsAction.setOnRegisterSuccessListener(this);
			jsAction.setOnCloseHdongListener(this);
			jsAction.setOnWebLoginSuccess(this);
			jsAction.setOnQQLoginListener(this);
			jsAction.setOnModifyUserNameListener(this);
			jsAction.setOnPhoneServiceListener(this);
			jsAction.setOnOneKeyRegisterListener(this);
			jsAction.setOnModifyNickNameListener(this);
			jsAction.setOnStartKeyboardListener(this);
			jsAction.setOnWXLoginListener(this);
			jsAction.setOnRefreshEnableListener(this);
			// Exposed to page scripts under UrlConstants.JS_INTERFACE_NAME. onPageStarted later
			// tells the bridge whether the current page is the own site.
			this.addJavascriptInterface(jsAction, UrlConstants.JS_INTERFACE_NAME);
			setHorizontalScrollBarEnabled(false);
			setVerticalScrollBarEnabled(false);
			setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			// Both clients are inner classes and read this view's fields: callback, loadTimer and
			// jsAction.
			setWebViewClient(client);
			setWebChromeClient(chromeClient);
			// The outer catch swallows any exception, so a failure at one step silently skips
			// every later step.
			disableLayerForMi();
			//调试版本启用WebView的调试工具
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {// 4.4
				try {
					Method method = WebView.class.getMethod("setWebContentsDebuggingEnabled", Boolean.TYPE);
					if (method != null) {
						method.invoke(this, (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 小米1和小米2禁止使用HardwareLayer
	 */
	@SuppressLint("NewApi")
	private void disableLayerForMi() {
		try {
			// Compared in lower case, so a model such as "MI 2S" becomes "mi 2s", matches "mi 2"
			// and gets a software layer.
			String model = NetworkUtil.getModel();
			if (null != model &&
					(model.toLowerCase().startsWith("mi 1") || model.toLowerCase().startsWith("mi 2"))) {
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 页面开始加载时创建超时判断的定时器任务
	 */
	private void scheduleLoadTimeout() {
		try {
			// The counter restarts at 0 for each page start, so the 20-second limit counts from
			// the latest start.
			loadElapsedMs = 0;
			// A cancelled java.util.Timer cannot schedule again, so the old one is cancelled and a
			// fresh Timer takes its place.
			if (null != loadTimer) {
				loadTimer.cancel();
				loadTimer.purge();
				loadTimer = null;//若内存紧张,timer不会自动回收资源,所以手动强制
				loadTimer = new Timer();
			} else {
				loadTimer = new Timer();
			}
			final TimerTask task = new TimerTask() {
				@Override
				public void run() {
					// Runs on the timer thread, first at once and then every second. The check
					// comes before the increment, so values 0, 1000 … 20000 are seen and the run
					// about 20 seconds in fires the timeout.
					if (loadElapsedMs >= loadTimeoutMs) {
						//超时不能响应则就不等待该页面加载完成
						if (null == context || ((Activity) context).isFinishing()) {
							return;
						}
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(callback!=null){
									callback.onLoadEnd();
								}
								client.onReceivedError(XXSYWebView.this, WebViewClient.ERROR_CONNECT, "The connection to the server was unsuccessful.", XXSYWebView.this.getUrl());
							}
						});
						// Cancelling from inside the task lets this run finish, including the
						// increment below, but stops any further runs.
						if (null != loadTimer) {
							loadTimer.cancel();
							loadTimer.purge();
						}
					}
					loadElapsedMs += timerPeriodMs;
				}
			};
			// First run has no delay, then one every timerPeriodMs.
			loadTimer.schedule(task, 0, timerPeriodMs);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 取消加载定时器任务
	 */
	public void cancelLoadTimer(){
	    // Only cancels; the Timer object stays in the field, and the next scheduleLoadTimeout
	    // replaces it.
	    if (null != loadTimer) {
	        loadTimer.cancel();
	        loadTimer.purge();
	    }
	}

	/**
	 * 对低版本（4.0.4）进行处理
	 */
	private void fixWebCoreHandlerIfNeeded() {
		// Only on API 15 (ICE_CREAM_SANDWICH_MR1) is the web-core handler replaced.
		if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
			tweakWebCoreHandle();
		}
	}

	/**
	 * 改变WebView的内部消息传送机制，当Handler如果抛出异常时，则能够捕获，采用代理的方式解决错误
	 */
	private void tweakWebCoreHandle() {
		// Makes the patch happen at most once per view.
		if (webCoreHandler != null) {
			return;
		}
		try {
			// Reads the static WebViewCore.sWebCoreHandler through reflection, since it is not
			// public.
			Class<?> webViewCoreClass = Class.forName("android.webkit.WebViewCore");
			Field sWebCoreHandlerFiled = webViewCoreClass
					.getDeclaredField("sWebCoreHandler");
			sWebCoreHandlerFiled.setAccessible(true);

			Object sWebCoreHandler = sWebCoreHandlerFiled
					.get(null);

			Field messengerField = null;
			Object oldMessenger = null;
			// The wrapper gets the original handler's IMessenger through Handler.getIMessenger and
			// the mMessenger field, so it answers through the same messenger object.
			Method mMethod = Handler.class
					.getDeclaredMethod("getIMessenger", (Class[]) null);
			mMethod.setAccessible(true);
			oldMessenger = mMethod.invoke(sWebCoreHandler, (Object[]) null);
			// The wrapper shares the original's Looper and passes each message to its
			// handleMessage inside a try.
			webCoreHandler = new WebCoreHandler(
					(Handler) sWebCoreHandler);
			if (null != oldMessenger) {
				messengerField = Handler.class.getDeclaredField("mMessenger");
				messengerField.setAccessible(true);
				messengerField.set(webCoreHandler, oldMessenger);
			}
			// From now on the static field points at the wrapper, so messages sent through it have
			// their exceptions logged instead of thrown.
			sWebCoreHandlerFiled.set(null, webCoreHandler);
		} catch (Throwable e) {
			Logger.error(LOG, "tweakWebCoreHandle------exception: " + e);
		}
		// If any reflective step fails, a plain Handler is stored so the guard above stops further
		// attempts.
		if (webCoreHandler == null) {
			webCoreHandler = new Handler();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onPause() {
		// Only logs. The background pause below calls WebView.onPause through reflection, which
		// reaches this override as well.
		super.onPause();
		Logger.debug(LOG, "onPause");
	}

	/* 参数visibility表示当前WebView的实际显示状态，如果值为View.GONE，说明页面显示状态被隐藏，
	 * 例如被手机Home键将页面暂时切换到后台，5秒后若应用不在前台则将WebView暂停，
	 * 值为View.VISIBLE时将WebView唤醒并恢复JS代码执行
	 * */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		Logger.debug(LOG, "onWindowVisibilityChanged  visibility: " + visibility);
		if (visibility == View.GONE) {// 应用转入后台
			Logger.debug(LOG, "onWindowVisibilityChanged  gone");
			try {
				// Both managers are fetched together the first time either one is missing.
				if (null == activityManager || null == keyguardManager) {
					activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
					keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
				}
				// A new GONE replaces any pending pause task, so only the latest hide starts the
				// 5-second wait.
				if (null != visibilityTimer) {
					visibilityTimer.cancel();
					visibilityTimer.purge();
					visibilityTimer = null;//若内存紧张,timer不会自动回收资源,所以手动强制
					visibilityTimer = new Timer();
				} else {
					visibilityTimer = new Timer();
				}
				// 5000 ms after the hide, the app's state is checked on the timer thread. If it is
				// in the foreground, nothing is paused and the timer is left as it is.
				visibilityTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						boolean isAppOnForeground = isAppOnForeground(); // 当前应用是否处于前台
						Logger.debug(LOG, "onWindowVisibilityChanged  task start,isAppOnForeground: " + isAppOnForeground);
						if (null != context && !isAppOnForeground) {
							((Activity) context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										// onPause and pauseTimers are called on the UI thread.
										// pauseTimers stops JavaScript timers for every WebView in
										// the process, not only this one.
										WebView.class.getMethod("onPause").invoke(XXSYWebView.this);
										XXSYWebView.this.pauseTimers();
									} catch (Exception e) {e.printStackTrace();}
								}
							});
							if (null != visibilityTimer) {
								visibilityTimer.cancel();
								visibilityTimer.purge();
								visibilityTimer = null;//若内存紧张,timer不会自动回收资源,所以手动强制
								// Only asks the runtime for a collection after the timer is
								// dropped.
								System.gc();
							}
						}
					}
				}, 5000);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else if (visibility == View.VISIBLE) {// 应用从后台转入前台
			try {
				if (null != visibilityTimer) {
					visibilityTimer.cancel();
					visibilityTimer.purge();
					visibilityTimer = null;
				}
				WebView.class.getMethod("onResume").invoke(XXSYWebView.this);
				XXSYWebView.this.resumeTimers();
			} catch (Exception e) {e.printStackTrace();}
		}
	}

	/* 当前程序是否处于前台
	 * */
	private boolean isAppOnForeground() {
		try {
			// Process-list path, used until some device is marked special.
			if (!specialDevice) {
				String packageName = context.getPackageName();
				List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
				// With no process list, the app counts as background and the page is paused.
				if (null == appProcesses) {
					Logger.debug(LOG, "isAppOnForeground  app processes is null");
					return false;
				}
				boolean abnormalState = true; // 没有任何处于前台的进程时，视为异常状态
				for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
					// The app's own process counts as foreground when it is foreground or visible,
					// and also while the keyguard restricts input, so locking the screen does not
					// pause the page.
					if (appProcess.processName.equals(packageName)) {
						Logger.debug(LOG, "isAppOnForeground  process name: " + appProcess.processName + ", " + appProcess.importance);
						if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
								appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) { // 前台或可见
							return true;
						} else if (keyguardManager.inKeyguardRestrictedInputMode()) {
							return true;
						}
					}
					// abnormalState stays true only if no process in the list has
					// IMPORTANCE_FOREGROUND.
					if (abnormalState && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						abnormalState = false;
					}
				}
				// A list with no foreground process at all marks the device as special and falls
				// back to the top-task check for this and every later call.
				if (abnormalState) {
					Logger.debug(LOG, "isAppOnForeground  device is special111111");
					specialDevice = true;
					return !isTopActivityOtherApp();
				}
				Logger.debug(LOG, "isAppOnForeground  device is special222222222");
				// Reached when another process is foreground and the app's own process is neither
				// foreground nor visible, or is not in the list.
				return false;
			} else {
				Logger.debug(LOG, "isAppOnForeground  device is special3333333");
				return !isTopActivityOtherApp();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 顶部界面是否属于其他应用
	 */
	private boolean isTopActivityOtherApp() {
		// An empty task list gives false, which isAppOnForeground turns into "in foreground".
		// Otherwise the top activity's package is compared with this app's package.
		List<ActivityManager.RunningTaskInfo> appTasks = activityManager.getRunningTasks(1);
		return !appTasks.isEmpty() && !appTasks.get(0).topActivity.getPackageName().equals(context.getPackageName());
	}

	/*********************************************************重写WebView回调方法*********************************************************/
	
	/**
	 * 支付宝支付失败
	 */
	@Override
	public void payFailed() {
		// Nothing happens once the Activity is finishing. loadUrl is posted to the UI thread, and
		// the javascript: URL calls gotoAlipay() in the page and skips the headers because it has
		// no host.
		if (null != context && !((Activity) context).isFinishing()) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					XXSYWebView.this.loadUrl("javascript:gotoAlipay()");
				}
			});
		}
	}

	/**
	 * 支付宝支付成功
	 */
	@Override
	public void paySuccess() {
	}


	/**
	 * 下载完成
	 * @param name 下载文件名
	 * @param path 下载后存储路径
	 */
	@Override
	public void finishDownload(String name, String path) {
		// The bridge's download progress and completion are passed on with the same arguments;
		// with no listener set they are dropped.
		if(null!=downloadListener){
			downloadListener.onDownloadFinished(name, path);
		}
	}
	
	/**
	 * 下载过程中
	 * @param loadProgress 下载进度
	 * @param totalSize 该文件总大小
	 * @param name 下载文件名
	 */
	@Override
	public void downloading(int loadProgress, int totalSize, String name) {
		if(null!=downloadListener){
			downloadListener.onDownloading(loadProgress, totalSize, name);
		}
	}
		

	/**
	 * 金币支付成功
	 */
	@Override
	public void purchaseSuccess() {
		Logger.debug(LOG, "purchaseSuccess");
		if(null!=purchaseListener){
			purchaseListener.onPurchaseSuccess();
		}
	}

	/**
	 * 金币支付失败
	 */
	@Override
	public void purchaseFailed() {
		Logger.debug(LOG, "purchaseFailed");
		if(null!=purchaseListener){
			purchaseListener.onPurchaseFailed();
		}
	}
	
	/**
	 * 充值成功
	 */
	@Override
	public void rechargeSuccess() {
		Logger.debug(LOG, "rechargeSuccess");
		if(null!=rechargeListener){
			rechargeListener.onRechargeSuccess();
		}
	}

	/**
	 * 充值失败
	 */
	@Override
	public void rechargeFailed() {
		Logger.debug(LOG, "rechargeFailed");
		if(null!=rechargeListener){
			rechargeListener.onRechargeFailed();
		}
	}

	/**
	 * 统计布局是否显示
	 * @param enable 是否显示
	 */
	@Override
	public void enableSwipeLayout(boolean enable) {
		if(null!=swipeLayoutListener){
			swipeLayoutListener.onSwipeLayoutEnabled(enable);
		}
	}

	/**
	 * 更多包月
	 */
	@Override
	public void onMoreBaoyue() {
		// onMoreBaoyue and onMoreFree share one listener, which gets a separate method for each.
		if(null!=excellentListener){
			excellentListener.onBaoyueClicked();
		}
		
	}
	
	/**
	 * 更多免费
	 */
	@Override
	public void onMoreFree() {
		if(null!=excellentListener){
			excellentListener.onFreeClicked();
		}
		
	}

	/**
	 * 第三方登录授权
	 * @param nickName 用户昵称
	 * @param headImgUrl 用户头像
	 * @param openId 用户ID
	 * @param type 登录类型
	 */
	@Override
	public void authourize(String nickName, String headImgUrl, String openId,
			int type) {
		// Arguments are passed in the same order, to parameters with different names in
		// AuthorListener: nickName to nick_name, openId to user_id, type to from.
		if(authorListener!=null){
			authorListener.onAuthorize(nickName, headImgUrl, openId, type);
		}
	}
	
	/**
	 * 找回密码成功监听
	 */
	@Override
	public void findPWSuccess() {
		if (findPasswordListener != null) {
			findPasswordListener.onFindPasswordSuccess();
		}
	}
	
	/**
	 * 注册成功监听
	 */
	@Override
	public void registerSuccess() {
		if(registerSuccessListener!=null){
			registerSuccessListener.onRegisterSuccess();
		}
	}

	/**
	 * 关闭页面监听
	 */
	@Override
	public void close() {
		// close and goback both go to the same CloseListener.
		if(closeListener!=null){
			closeListener.close();
		}
	}
	
	/**
	 * 回退操作监听
	 */
	@Override
	public void goback() {
		if(closeListener!=null){
			closeListener.goback();
		}
	}
	
	/**
	 * 自动登录成功后操作
	 * @param id
	 * @param session
	 * @param from
	 */
	@Override
	public void webLoginSuccess(String id, String session, int from) {
		// The session string from the page is passed to the listener unchanged.
		if(webLoginListener!=null){
			webLoginListener.onWebLogin(id, session, from);
		}
	}

	/**
	 * QQ登录回调
	 * @param url QQ登录URL
	 */
	@Override
	public void qqWebLogin(String url) {
		if(qqLoginListener!=null){
			qqLoginListener.onQqWebLogin(url);
		}
	}

	/**
	 * QQ登录回调
	 */
	@Override
	public void qqLogin() {
		if(qqLoginListener!=null){
			qqLoginListener.onQqLogin();
		}
	}

	/**
	 * 修改用户名成功回调
	 */
	@Override
	public void modifySuccess(String oldName, String newName) {
		if(userNameListener!=null){
			userNameListener.onUserNameModified(oldName, newName);
		}
	}

	/**
	 * 免费体验点击监听
	 */
	@Override
	public void phoneService(String phone) {
		if(phoneServiceListener!=null){
			phoneServiceListener.onPhoneService(phone);
		}
	}
	
	/**
	 * 一键注册回调
	 */
	@Override
	public void oneKeyRegister(String id, String name) {
		if(oneKeyRegisterListener!=null){
			oneKeyRegisterListener.onRegistered(id, name);
		}
	}
	
	/**
	 * 修改昵称回调
	 */
	@Override
	public void modifyNickName(String nickName) {
		if(nickNameListener!=null){
			nickNameListener.onNickNameChanged(nickName);
		}
	}
	
	/**
	 * 微信登录回调
	 */
	@Override
	public void wxLogin(String code, int from) {
		if(wxLoginListener!=null){
			// The code from the page arrives in the listener's parameter named id.
			wxLoginListener.wxLogin(code, from);
		}
	}
	
	/**
	 * 键盘显示回调
	 */
	@Override
	public void showKeyBoard(boolean showKey, String viewId) {
		if(keyboardListener!=null){
			keyboardListener.showKeyboard(showKey, viewId);
		}
		
	}
	
	/**
	 * 关闭webview
	 */
	@Override
	public void destroy() {
		Logger.debug(LOG, "destroy");
		try {
			// The view is taken out of its parent first; the parent is cast to ViewGroup.
			ViewParent parent = getParent();
			// 检查该View是不是存在父Group，如果存在，就把它从父Group中移除
			if (parent != null) {
				((ViewGroup) parent).removeView(this);
			}
			clearHistory();
			removeAllViews();
			// Both timers are stopped so no pending task touches the view after it is torn down.
			if (null != loadTimer) {
				loadTimer.cancel();
				loadTimer.purge();
			}
			if (null != visibilityTimer) {
				visibilityTimer.cancel();
				visibilityTimer.purge();
			}
			// 清除BrowserFrame中静态的sConfigCallback引用
			if (null != sConfigCallbackField) {
				// Clears a static field of BrowserFrame, which is shared by every WebView in the
				// process.
				sConfigCallbackField.set(null, null);
			}
			jsAction = null;
			loadTimer = null;
			visibilityTimer = null;
			// Runs last, inside the same catch, so an exception in any earlier step skips the
			// platform destroy.
			super.destroy();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * WebView刷新控件
	 * @param swipeRefreshLayout
	 */
	public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
		this.swipeRefreshLayout = swipeRefreshLayout;
	}
	
	/**
	 * WebView触摸事件
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While refresh is off, every touch keeps the layout disabled and the gesture is not
		// tracked.
		if (!refreshEnabled) {
			if (swipeRefreshLayout != null) {
				swipeRefreshLayout.setEnabled(false);
			}
		}else{
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDownX = event.getX();
				touchDownY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				touchX = event.getX();
				touchY = event.getY();
				// Distances are measured from the down point. For example, down at (100,200) and a
				// move to (130,260) gives dx 30 and dy 60, a vertical drag; a move to (180,230)
				// gives dx 80 and dy 30, a horizontal one.
				moveDeltaX = Math.abs(touchDownX - touchX);
				moveDeltaY = Math.abs(touchDownY - touchY);
				Logger.info(LOG, "onTouchEvent:x:" + touchDownX + "-" + touchX + ";Y:" + touchDownY + "-" + touchY
						+ ";move:" + moveDeltaX + "-" + moveDeltaY);
				// A horizontal or diagonal drag (dx ≥ dy, ties included) disables refresh. A
				// vertical drag downward, with touchY greater than touchDownY, enables it only
				// when the page is scrolled to the top.
				if (moveDeltaX >= moveDeltaY) {
					if (swipeRefreshLayout != null) {
						swipeRefreshLayout.setEnabled(false);
					}
				} else if (swipeRefreshLayout != null && getScrollY() == 0 && touchY > touchDownY) {
					swipeRefreshLayout.setEnabled(true);
				}
				break;
			case MotionEvent.ACTION_UP:
				break;
			}
		}
		// The layout is changed as a side effect; the event always goes on to WebView and its
		// result is returned.
		return super.onTouchEvent(event);
	}

	
	/**
	 * WebView滚动监听
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (!refreshEnabled) {
			if (null != swipeRefreshLayout) {
				swipeRefreshLayout.setEnabled(false);
			}
		}else{
			Logger.info(LOG, "webview onScrollChanged");

			if (swipeRefreshLayout != null) {
				// At the top, the deltas of the last touch decide: a vertical gesture enables
				// refresh. Any position below the top disables it.
				if(getScrollY() == 0){
					if (moveDeltaX >= moveDeltaY) {
						swipeRefreshLayout.setEnabled(false);
					} else{
						swipeRefreshLayout.setEnabled(true);
					}
				}else{
					swipeRefreshLayout.setEnabled(false);
				}
			}
			
			if (scrollListener != null) {
				// 滚动距离相对于屏幕高度一部分的比例
				float scrollRatio = (float) getScrollY() / (float) (NetworkUtil.getScreenHeight() * 0.2901960784313726);
				if (scrollRatio <= 2) {
					if (scrollRatio > 1) {
						scrollRatio = (float) 1;
					}
					scrollListener.onScrollRatio(scrollRatio);
				}
			}
		}
	}

	/**
	 * WebChromeClient类继承
	 */
	class AppWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Progress of 100 or more reports success; lower values report the percentage.
			if (newProgress >= 100) {
				if (callback != null) {
					callback.onLoadSuccess();
				}
			} else {
				if (callback != null) {
					callback.onLoading(newProgress);
				}
			}
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// The title is passed on after the platform handler runs.
			super.onReceivedTitle(view, title);
			if (callback != null) {
				callback.onReceivedTitle(title);
			}
		}
	}

	/**
	 * WebViewClient类继承
	 */
	class AppWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.info(LOG, "onPageStarted:" + url);
			// A page outside the site may not call the bridge.
			jsAction.setPageTrusted(isOwnSite(url));
			// Network images stay blocked from page start until onPageFinished lifts the block.
			settings.setBlockNetworkImage(true);
			// Every page start restarts the timeout, including redirects and loads in place.
			scheduleLoadTimeout();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Logger.info(LOG, "onPageFinished:" + url);
			// A finished page stops the timeout and reports the end of the load.
			if (null != loadTimer) {
				loadTimer.cancel();
				loadTimer.purge();
			}
			if (callback != null) {
				callback.onLoadEnd();
			}
			settings.setBlockNetworkImage(false);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Also reached from the timeout task with ERROR_CONNECT and the current URL, so a
			// timeout follows the same retry rule.
			if (null != loadTimer) {
				loadTimer.cancel();
				loadTimer.purge();
			}
			Logger.warn(LOG, "onReceivedError: errorCode:" + errorCode + "; description:" + description + "; failingUrl:" + failingUrl);
			//若有网络且允许重试，则重新加载失败的页面（只重试一次）
			if(NetworkUtil.isNetworkConnected() && AccountFlags.isRetryPending()){
				AccountFlags.setRetryPending(false);
				if (null != failingUrl && !failingUrl.isEmpty()) {
					loadUrl(failingUrl);
				} else {
					if (callback != null) {
						callback.onLoadFailed();
					}
				}
			}else{
				if (callback != null) {
					callback.onLoadFailed();
				}
			}
			// The platform handler runs after the callbacks.
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// 证书错误时不继续加载
			handler.cancel();
		}

		/**
		 * 跳转详情页面
		 * @param url 跳转页面的URL
		 */
		private void openPage(String url,String title) {
			Intent intent = new Intent(context, XXSYLoadPageActivity.class);
			// The title and the URL go to XXSYLoadPageActivity in a WebViewParams under the "web"
			// extra.
			intent.putExtra("web", new Entity.WebViewParams(url,title,0));
			context.startActivity(intent);
			ActivityTransition.playOpenAnimation((Activity)context);
		}

		/**
		 * 章节订阅页面
		 * @param url 订阅页的URL（bookid、chapterid 参数）
		 */
		private void openSubscribePage(String url) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(context, XXSYSubscribeActivity.class);
			// Query parameters that are missing from the URL come through as null extras.
			intent.putExtra("bookid", uri.getQueryParameter("bookid"));
			intent.putExtra("chapterid", uri.getQueryParameter("chapterid"));
			context.startActivity(intent);
			ActivityTransition.playOpenAnimation((Activity)context);
		}

		/**
		 * 写书评页面，发表成功后以请求码10返回，书籍详情页和书评页据此刷新
		 * @param url 写书评的URL（bookid 参数）
		 */
		private void openCommentEditor(String url) {
			Intent intent = new Intent(context, XXSYPublishCommentActivity.class);
			// Only bookid is taken from the URL; the result comes back to the hosting Activity.
			intent.putExtra("bookid", Uri.parse(url).getQueryParameter("bookid"));
			((Activity)context).startActivityForResult(intent, 10);
			ActivityTransition.playOpenAnimation((Activity)context);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.info(LOG, "shouldOverrideUrlLoading---" + url);
			// Case-sensitive substring tests over the whole URL, not only its scheme, so a
			// mixed-case "Tel:" counts as a web link, and "tel:" inside a query string counts as a
			// phone link.
			if (url.indexOf("tel:") < 0 && url.indexOf("TEL:") < 0 &&
					url.indexOf("sms:") < 0 && url.indexOf("SMS:") < 0) {
				// While offline, every web link is blocked and a toast is shown.
				if (NetworkUtil.isNetworkAvailable()) {
					// true means WebView does not load the URL itself. Only sign and charge links
					// with login flag "0" set false, so WebView then loads them in this view
					// without the extra headers.
					boolean ret = true;
					// Package links are passed to ACTION_VIEW. The Activity then closes, unless it
					// is the root of its task.
					if(url.endsWith(".apk")){

						Uri uri = Uri.parse(url);
						Intent intent  = new Intent(Intent.ACTION_VIEW, uri);
						context.startActivity(intent);

						// 书城、发现等标签页里的WebView属于主界面（任务根界面），不能关闭
						if (!((Activity)context).isTaskRoot()) {
							((Activity)context).finish();
						}

						return true;
					}

					String loginFlag = UserSession.getLoginFlag(context);
					// The first matching branch wins, so the order matters. A book-detail link
					// goes to the callback, unless the host is already XXSYBookDetailActivity;
					// there it falls through to the later tests. With no callback it is dropped,
					// since ret stays true.
					if(url.toLowerCase(Locale.US).contains("/Info?bookid=".toLowerCase(Locale.US)) 
							&& !"XXSYBookDetailActivity".equals(context.getClass().getSimpleName())){
						if(callback!=null){
							callback.toBookDetailActivity(url);
						}
					}else if(url.toLowerCase(Locale.US).contains(UrlConstants.SIGN_PATH.toLowerCase(Locale.US))){
						if ("0".equals(loginFlag)) {
							ret = false;
						}else{
							openPage(url, context.getString(R.string.sign));
						}
					}else if(url.toLowerCase(Locale.US).contains(UrlConstants.CHARGE_PATH.toLowerCase(Locale.US))){
						if ("0".equals(loginFlag)) {
							ret = false;
						}else{
							openPage(url, context.getString(R.string.charge));
						}
					}else if(url.toLowerCase(Locale.US).contains(UrlConstants.JINGPIN_PATH.toLowerCase(Locale.US))){
						// Each list link opens XXSYLoadPageActivity with its own title string from
						// resources.
						openPage(url, context.getString(R.string.more_jingpin));
					}else if(url.toLowerCase(Locale.US).contains(UrlConstants.HOT_PATH.toLowerCase(Locale.US))){
						openPage(url, context.getString(R.string.more_hot));
					}else if(url.toLowerCase(Locale.US).contains(UrlConstants.ANCIENT_PATH.toLowerCase(Locale.US))){
						openPage(url, context.getString(R.string.more_ancient));
					}else if(url.toLowerCase(Locale.US).contains(UrlConstants.MODERN_PATH.toLowerCase(Locale.US))){
						openPage(url, context.getString(R.string.more_modern));
					}else if(url.toLowerCase(Locale.US).contains(UrlConstants.FANTASY_PATH.toLowerCase(Locale.US))){
						openPage(url, context.getString(R.string.more_fantasy));
					}else if(url.toLowerCase(Locale.US).contains(UrlConstants.SUBSCRIBE_PATH.toLowerCase(Locale.US))
							&& purchaseListener == null
							&& !"XXSYSubscribeActivity".equals(context.getClass().getSimpleName())){
						// 订阅对话框（设了消费监听）和订阅页自己的页面留在原处
						openSubscribePage(url);
					}else if(url.toLowerCase(Locale.US).contains(UrlConstants.PUBLISH_COMMENT_PATH.toLowerCase(Locale.US))){
						openCommentEditor(url);
					}else{
						// Anything else is loaded in place through this view's loadUrl, so
						// own-site pages get the headers. true then keeps WebView from loading it
						// a second time.
						loadUrl(url);
					}
					
					return ret;
				} else {
					ToastUtil.show(R.string.network_error);
					return true;
				}
			} else {
				// tel: only opens the dialer with the number; no call is placed. A phone-like URL
				// that does not start with tel: matches neither branch and is only swallowed.
				if (url.toLowerCase(Locale.US).startsWith("tel:")) {
					try {
						context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (url.indexOf("sms:") >= 0 || url.indexOf("SMS:") >= 0) {
					String address = null;
					// The address is the text between "sms:" and the first "?". For
					// "sms:12345?body=hello" that is "12345", and the body below is "hello".
					if (url.indexOf("sms:") >= 0) {
						address = url.split("[?]")[0].split("sms:")[1];
					} else if (url.indexOf("SMS:") >= 0) {
						address = url.split("[?]")[0].split("SMS:")[1];
					} 
					String body = null;
					if (url.indexOf("body=") >= 0) {
						body = url.split("[?]")[1].split("body=")[1];
					}else if (url.indexOf("BODY=") >= 0) {
						body = url.split("[?]")[1].split("BODY=")[1];
					}

					// A fixed text is offered through confirmAndSendSms only when the URL holds
					// both "8888" and "12114" and the body is exactly "8888" or "8888;". The
					// "9999" path works the same way with its own text. Other SMS links open the
					// messaging app prefilled, and a matching URL with any other body sends
					// nothing.
					if ((url.indexOf("8888") < 0 && url.indexOf("8888;") < 0) || url.indexOf("12114") < 0) {
						if ((url.indexOf("9999") < 0 && url.indexOf("9999;") < 0) || url.indexOf("12114") < 0) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.putExtra("address", address);
								intent.putExtra("sms_body", body);
								intent.setType("vnd.android-dir/mms-sms");// 采用设置type的方式来设置系统应用
								XXSYWebView.this.context.startActivity(intent);
							} catch (Exception e) {
								ToastUtil.show("您的设备不支持短信发送功能");
							}
						}else{
							try {
								if ("9999".equals(body) || "9999;".equals(body)) {
									confirmAndSendSms(address, "墨香2");
								}
							} catch (Exception e) {
								ToastUtil.show("请根据说明手动发送短信进行注册");
							}						
						}
					}else{
						try {
							if ("8888".equals(body) || "8888;".equals(body)) {
								confirmAndSendSms(address, "墨香");
							}
						} catch (Exception e) {
							ToastUtil.show("请根据说明手动发送短信进行注册");
						}	
					}
				}
				// tel: and SMS links are never loaded by WebView.
				return true;
			}
		}

		/**
		 * 拦截url加载
		 */
		@SuppressLint("NewApi")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			try {
				// Requests whose URL contains this host string get an empty response with no MIME
				// type, encoding or data. Returning null lets every other request load normally.
				if (url.contains("adpro.cn")) {
					Logger.debug(LOG, "shouldInterceptRequest---->url: " + url);
					return new WebResourceResponse(null, null, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}
	
	/**
	 * 处理回调Handler类继承
	 *
	 */
	class WebCoreHandler extends Handler {
		final Handler wrappedHandler;

		public WebCoreHandler(Handler h) {
			// Shares the wrapped handler's Looper, so messages run on the same thread as before.
			super(h.getLooper());
			wrappedHandler = h;
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				// Only the handleMessage path is guarded: a Throwable there is logged and the
				// message is dropped.
				wrappedHandler.handleMessage(msg);
			} catch (Throwable e) {
				Logger.error(LOG, "WebCoreProxyHandler--handleMessage---exception: " + e);
			}
		}
	}
	
	/**
	 * WebView加载回调接口
	 *
	 */
	public interface WebViewCallback {
		/**
		 * Order of calls for one load: onLoading with progress below 100, onLoadSuccess at 100,
		 * then onLoadEnd on finish or timeout. onLoadFailed comes from the error path, and
		 * toBookDetailActivity from link routing.
		 */
		void onLoadSuccess();
		void onLoading(int newProgress);
		void onLoadFailed();
		void onLoadEnd();
		void onReceivedTitle(String title);
		void toBookDetailActivity(String url);
	}
	
	/**
	 * WebView滚动回调接口
	 *
	 */
	public interface ScrollListener {
		/**
		 * Called with values from 0 to 1. Positions past twice the divisor give no callback at
		 * all.
		 */
		void onScrollRatio(float scrollRatio);
	}
	
	/**
	 * 刷新是否可用回调接口
	 *
	 */
	public interface RefreshEnableListener {
		void setRefreshEnable(boolean enabled);
	}
	
	/**
	 * 消费回调接口
	 *
	 */
	public interface PurchaseListener {
		void onPurchaseSuccess();
		void onPurchaseFailed();
	}
	
	/**
	 * 充值回调接口
	 *
	 */
	public interface RechargeListener {
		void onRechargeSuccess();
		void onRechargeFailed();
	}
	
	/**
	 * 统计布局是否显示回调接口
	 *
	 */
	public interface SwipeLayoutListener {
		void onSwipeLayoutEnabled(boolean isEnable);
	}
	
	/**
	 * 更多精回调接口
	 *
	 */
	public interface ExcellentListener {
		void onFreeClicked();
		void onBaoyueClicked();
	}
	
	/**
	 * 第三方登录回调接口
	 *
	 */
	public interface AuthorListener{
		/**
		 * Gets the bridge's nickname, avatar URL, open id and login type, in that order.
		 */
		void onAuthorize(String nick_name,String head_icon,String user_id,int from);
	}
	
	/**
	 * 下载回调接口
	 *
	 */
	public interface DownloadListener{
		void onDownloading(int loadProgress, int totalSize, String name);
		void onDownloadFinished(String name, String path);
	}
	
	/**
	 * 找回密码回调接口
	 *
	 */
	public interface FindPasswordListener {
		void onFindPasswordSuccess();
	}
	
	/**
	 * 注册成功回调接口
	 *
	 */
	public interface RegisterSuccessListener {
		void onRegisterSuccess();
	}
	
	/**
	 * 关闭监听回调接口
	 *
	 */
	public interface CloseListener{
		void close();
		void goback();
	}
	
	/**
	 * 登录监听回调接口
	 *
	 */
	public interface WebLoginListener{
		void onWebLogin(String id,String session,int type);
	}
	
	/**
	 * QQ登录监听回调接口
	 *
	 */
	public interface QqLoginListener{
		void onQqWebLogin(String url);
		void onQqLogin();
	}
	
	/**
	 * 修改用户名监听回调接口
	 *
	 */
	public interface UserNameListener{
		void onUserNameModified(String oldName,String newName);
	}
	
	/**
	 * 电话服务
	 *
	 */
	public interface PhoneServiceListener{
		void onPhoneService(String title);
	}
	
	/**
	 * 一键注册
	 *
	 */
	public interface OneKeyRegisterListener{
		void onRegistered(String id,String name);
	}
	
	/**
	 * 修改昵称
	 *
	 */
	public interface NickNameListener{
		void onNickNameChanged(String name);
	}
	
	/**
	 * 微信登录回调接口
	 *
	 */
	public interface WxLoginListener{
		void wxLogin(String id,int from);
	}
	
	/**
	 * 软键盘回调接口
	 *
	 */
	public interface KeyboardListener{
		void showKeyboard(boolean showKey,String viewId);
	}

	/** Asks before sending the registration text to the page's address; sends it on OK. */
	private void confirmAndSendSms(final String target, final String text) {
		// Called from shouldOverrideUrlLoading on the UI thread. Cancel just closes the dialog;
		// nothing is sent without OK.
		new AlertDialog.Builder(context)
				.setMessage("发送短信至 " + target + "？")
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// On OK, one text goes to the address from the link with the fixed
							// text chosen by the caller; any exception, such as a missing SMS
							// permission, shows the manual-send toast instead.
							Intent SentIntent = new Intent("SEND_ACTIOIN");
							PendingIntent pi = PendingIntent.getBroadcast(context, 0,
									SentIntent, 0);
							SmsManager sms = SmsManager.getDefault();
							// The null service-centre argument uses the default centre, and no
							// delivery-report intent is given.
							sms.sendTextMessage(target, null, text, pi, null);
							ToastUtil.show("短信已发送");
						} catch (Exception e) {
							ToastUtil.show("请根据说明手动发送短信进行注册");
						}
					}
				}).show();
	}
}
