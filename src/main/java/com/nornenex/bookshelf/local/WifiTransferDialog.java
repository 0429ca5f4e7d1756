/*
 * Shows the local Wi-Fi address a computer browser should open, and keeps the transfer server
 * running while the dialog is up. Each constructor ends with show(), so onCreate runs at once: it
 * sizes the window to the display width and offsets it by the display height, wires the settings
 * and cancel buttons, fills in the network state and then starts the ServerManager singleton. Any
 * cancel, from the cancel button or a touch outside, reaches onCancel and stops that server.
 * Integer Wi-Fi addresses become InetAddress values with the lowest byte as the first octet.
 */
package com.nornenex.bookshelf.local;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.account.NetworkUtil;
import com.nornenex.view.autolayout.BaseDialog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLConnection;
import java.net.UnknownHostException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;

public class WifiTransferDialog extends BaseDialog {

	public static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private Context context = null;

	private TextView addressView = null;
	private TextView subtitleView = null;
	private TextView iconView = null;
	private LinearLayout tipView = null;
	private TextView settingView = null;
	private TextView cancelView = null;
	private SharedPreferences preferences = null;
	private Activity activity;
	
	/**
	 * Ignores theme and leaves activity and preferences null, so the server is started with nulls.
	 */
	public WifiTransferDialog(Context context, int theme) {
		super(context);
		this.context = context;
		setCanceledOnTouchOutside(true);
		setOnCancelListener(this);
		show();
	}

	public WifiTransferDialog(Context context, String type, Activity activity, SharedPreferences preferences) {
		super(context);
		this.context = context;
		this.preferences = preferences;
		// Both must be assigned before show() below, since showing runs onCreate, which hands them
		// to ServerManager.
		this.activity = activity;
		setCanceledOnTouchOutside(true);
		setOnCancelListener(this);
		show();
	}

	@Override
	protected View createContentView() {
		return View.inflate(context, R.layout.bookshelf__wifi_book_transfer_view, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast needs an Activity context; if it or any window call fails, the exception is
		// swallowed and the dialog keeps its default placement and size.
		try {
			Window localWindow = getWindow();
			WindowManager localWindowManager = ((Activity) context).getWindowManager();
			localWindow.setWindowAnimations(R.style.Animation_menuAnim);
			Display localDisplay = localWindowManager.getDefaultDisplay();
			WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
			localLayoutParams.x = 0;
			localLayoutParams.y = localWindowManager.getDefaultDisplay().getHeight();
			localLayoutParams.width = localDisplay.getWidth();
			getWindow().setAttributes(localLayoutParams);
		} catch (Exception e) {
		}

		settingView = (TextView) findViewById(R.id.wifi_transfer_setting);
		cancelView = (TextView) findViewById(R.id.wifi_transfer_cancel);
		tipView = (LinearLayout) findViewById(R.id.note_tip);
		subtitleView = (TextView) findViewById(R.id.wifi_transfer_subtitle);
		iconView = (TextView) findViewById(R.id.wifi_transfer_icon);
		addressView = (TextView) findViewById(R.id.wifi_transfer_address);

		final WifiTransferDialog dialog = this;
		settingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the system Wi-Fi settings screen by its action name.
				dialog.context.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
			}
		});

		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel() fires onCancel through the listener set in the constructor, which stops
				// the server.
				dialog.cancel();
			}
		});

		// The server starts after the state is shown and whatever that state is, so it also runs
		// without Wi-Fi or storage.
		refreshNetworkState();

		ServerManager.getInstance().start(activity, preferences);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Stops the shared server on every cancel of this dialog; a plain dismiss() does not come
		// through here.
		ServerManager.getInstance().stop();
	}

	/**
	 * Without external storage only the no-SD-card hint shows. Otherwise an available WIFI network
	 * shows the browser address, or a message if no Wi-Fi address is found; any other network
	 * state shows the settings button and failure texts.
	 */
	private void refreshNetworkState() {
		if (!NetworkUtil.isSdCardAvailable()) {
			findViewById(R.id.hint_nosdcard).setVisibility(View.VISIBLE);
			findViewById(R.id.wifi_body).setVisibility(View.GONE);
		} else {
			findViewById(R.id.hint_nosdcard).setVisibility(View.GONE);
			findViewById(R.id.wifi_body).setVisibility(View.VISIBLE);
			ConnectivityManager conn = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = conn.getActiveNetworkInfo();
			if (mNetworkInfo != null && mNetworkInfo.isAvailable() && mNetworkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
				if (!NetworkUtil.isSdCardAvailable()) {
					findViewById(R.id.hint_nosdcard).setVisibility(View.VISIBLE);
					findViewById(R.id.wifi_body).setVisibility(View.GONE);
				} else {
					InetAddress i = getLocalAddress();
					tipView.setVisibility(View.VISIBLE);
					settingView.setVisibility(View.GONE);
					iconView.setSelected(true);
					iconView.setText("在电脑浏览器地址栏输入");
					addressView.setVisibility(View.VISIBLE);
					if (i != null) {
						addressView.setText("http://" + i.getHostAddress() + ":2121");
					} else {
						addressView.setText("获取地址失败 \n 请设置相关安全软件以获取Wifi信息");
					}
				}
			} else {
				tipView.setVisibility(View.GONE);
				settingView.setVisibility(View.VISIBLE);
				subtitleView.setText("请检查您的网络设置");
				subtitleView.setVisibility(View.VISIBLE);
				iconView.setSelected(false);
				iconView.setText("启动HTTP服务失败");
				addressView.setVisibility(View.GONE);
			}
		}
	}

	// 更新网络状态
	@SuppressWarnings("deprecation")
	private void updateWifiState() {
		// Maps the Wi-Fi radio state onto the views: disabled shows the failure layout, enabling
		// shows a waiting text, enabled shows the address when one exists; disabling and unknown
		// states change nothing in the switch.
		WifiManager localWifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		switch (localWifiManager.getWifiState()) {
		case WifiManager.WIFI_STATE_DISABLED:
			tipView.setVisibility(View.GONE);
			settingView.setVisibility(View.VISIBLE);
			subtitleView.setText("请检查您的网络设置");
			subtitleView.setVisibility(View.VISIBLE);
			iconView.setSelected(false);
			iconView.setText("启动HTTP服务失败");
			addressView.setVisibility(View.GONE);
			break;
		case WifiManager.WIFI_STATE_ENABLING:
			settingView.setVisibility(View.GONE);
			tipView.setVisibility(View.GONE);
			subtitleView.setVisibility(View.GONE);
			iconView.setSelected(false);
			iconView.setText("正在获取地址...");
			addressView.setVisibility(View.GONE);
			break;
		case WifiManager.WIFI_STATE_ENABLED:
			InetAddress i = getLocalAddress();
			// With Wi-Fi on but no address yet, the views are left as they were.
			if (i == null)
				break;
			tipView.setVisibility(View.VISIBLE);
			settingView.setVisibility(View.GONE);
			iconView.setSelected(true);
			iconView.setText("在电脑浏览器地址栏输入");
			addressView.setVisibility(View.VISIBLE);
			addressView.setText("http://" + i.getHostAddress() + ":2121");
			break;
		}
		// isShown is true only if the settings button and all its parents are visible, so any
		// state that left it showing is redrawn as the failure layout.
		if (settingView.isShown() == true) {
			tipView.setVisibility(View.GONE);
			settingView.setVisibility(View.VISIBLE);
			subtitleView.setText("请检查您的网络设置");
			subtitleView.setVisibility(View.VISIBLE);
			iconView.setSelected(false);
			iconView.setText("启动HTTP服务失败");
			addressView.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns null when there is no Wi-Fi service, no connection info or a zero address, which is
	 * what an unconnected Wi-Fi reports.
	 */
	public InetAddress getLocalAddress() {
		 WifiManager localWifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		 if (localWifiManager == null)
			 return null;
	        WifiInfo wifiinfo = localWifiManager.getConnectionInfo();
	        if(wifiinfo == null)
	            return null;
	        int i = wifiinfo.getIpAddress();
	        if(i == 0)
	            return null;
	        try
	        {
	            return InetAddress.getByAddress(new byte[] {
	                (byte)(i & 0xff), (byte)(i >> 8 & 0xff), 
	                (byte)(i >> 16 & 0xff), (byte)(i >> 24 & 0xff)
	            });
	        }
	        catch(Throwable _ex) { }
	        return null;
	  }
	
	/**
	 * Dotted address text when Wi-Fi is on with a non-zero address, otherwise an empty string.
	 */
	private String getHostAddressText() {
		WifiManager localWifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (localWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			WifiInfo localWifiInfo = localWifiManager.getConnectionInfo();
			int nIPAddress = localWifiInfo.getIpAddress();
			if (nIPAddress != 0) {
				InetAddress address = intToAddress(nIPAddress);
				return address.getHostAddress();
			}
		}
		return "";
	}

	/**
	 * Same byte order as getLocalAddress, built through extractByte; returns null if InetAddress
	 * rejects the bytes.
	 */
	public static InetAddress intToAddress(int ip) {
		byte[] arrayOfByte = new byte[4];
		for (int i = 0; i < arrayOfByte.length; ++i)
			arrayOfByte[i] = extractByte(ip, i);
		try {
			InetAddress localInetAddress = InetAddress.getByAddress(arrayOfByte);
			return localInetAddress;
		} catch (UnknownHostException localUnknownHostException) {
			return null;
		}
	}

	/**
	 * Uses subtitleView, so it works only after onCreate has found the views.
	 */
	protected void showUploadingHint() {
		this.subtitleView.setVisibility(View.VISIBLE);
		
		this.subtitleView.setText("上传过程中请勿离开此页或锁屏");
	}

	protected void registerRequestHandler() {

		final WifiTransferDialog dialog = this;

		HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
		// The "*" pattern sends every request URI to handleRequest.
		registry.register("*", new HttpRequestHandler() {

			public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
				dialog.handleRequest(request, response, context);
			}
		});

	}

	private void handleRequest(HttpRequest request, HttpResponse response,
			HttpContext context) {

		String target = request.getRequestLine().getUri();
		File dir = new File("file:///android_asset/wifi");
		target.equals("/");
		File file = new File("file:///android_asset/index.html");
		try {
			StringEntity entity = new StringEntity("Request Success!!");
			FileEntity entity1 = new FileEntity(file,
					URLConnection.guessContentTypeFromName(file.getName()));
			response.setEntity(entity1);
			response.setStatusCode(200);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Byte number paramInt2 of paramInt1, counting from the low end: the shift moves it down and
	 * the cast keeps the low 8 bits, e.g. (0x0501A8C0, 1) gives 0xA8.
	 */
	public static byte extractByte(int paramInt1, int paramInt2) {
		return (byte) (paramInt1 >> paramInt2 * 8);
	}
}
