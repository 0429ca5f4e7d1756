/*
 * Shows a web page inside a full-screen Dialog with a title bar, back and close controls,
 * swipe-to-refresh and an error panel. The constructor inflates the views, builds the dialog,
 * shows it and loads the start URL, in that order. XXSYWebView reports load progress back through
 * the WebViewCallback methods, which drive the refresh spinner, the title text and the swap
 * between the web view and the error panel, tracked by errorShown. Back presses first stop a
 * running load, then walk browser history, and only then close the dialog. Subclasses react
 * through the onExit, onWebDismiss and onCancelled hooks.
 */
package com.nornenex.app.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.UrlConstants;
import com.nornenex.view.autolayout.XXSYWebView;

import java.util.Locale;

public class WebDialog implements XXSYWebView.WebViewCallback {

	/**
	 * Log tag is the class's simple name.
	 */
	protected static final Logger.LogConfig LOG = new Logger.LogConfig() {

		@Override
		public String tag() {
			return WebDialog.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}
	};

	protected Activity activity;
	protected Dialog dialog;
	protected XXSYWebView webView;

	private String url = "";
	private String title = "";
	private View contentView;
	private TextView titleView;
	private TextView closeView;
	private ImageButton backButton = null;
	/**
	 * When true, closing through dismissAndFinish also finishes the host activity.
	 */
	private boolean finishOnClose = false;
	private SwipeRefreshLayout refreshLayout;

	protected LinearLayout errorView = null;
	/**
	 * True while the error panel replaces the web view; it keeps showErrorView and showWebView
	 * from repeating a swap.
	 */
	private boolean errorShown = false;

	/**
	 * The order matters: initViews creates webView and contentView, which initDialog and loadUrl6
	 * need. showDialog is called only here, so each instance is shown once.
	 */
	public WebDialog(Activity activity, String url, String title) {
		this.activity = activity;
		this.url = url;
		this.title = title;

		initViews();
		initDialog();
		showDialog();
		loadUrl6(url);
	}

	/**
	 * Clears cache, form data and history before loading, so history starts at this URL and back
	 * navigation cannot leave it. Any failure is ignored.
	 */
	private void loadUrl6(String url) {
		try {
			if (webView == null) {
				return;
			}

			webView.clearCache(true);
			webView.clearFormData();
			webView.clearHistory();
			webView.loadUrl(url);
		} catch (Throwable e) {
		}
	}

	protected void reload() {
		try {
			if (webView == null) {
				return;
			}

			// A null current URL means nothing has loaded yet, so the start URL is loaded instead
			// of reloading.
			if (webView.getUrl() != null) {
				webView.reload();
			} else {
				loadUrl6(url);
			}
		} catch (Throwable e) {
		}
	}

	private void initViews() {
		contentView = View.inflate(activity, R.layout.web_dialog_layout, null);
		titleView = (TextView) contentView
				.findViewById(R.id.web_dialog_title);
		titleView.setText(title);
		closeView = (TextView) contentView
				.findViewById(R.id.web_dialog_close);
		closeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissAndFinish();
				onWebDismiss();
			}
		});

		backButton = (ImageButton) contentView.findViewById(R.id.web_dialog_back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleBack();
			}
		});

		refreshLayout = (SwipeRefreshLayout) contentView
				.findViewById(R.id.web_dialog_swipe_refresh_layout);
		refreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						try {
							if (NetworkUtil.isNetworkAvailable()) {
								if (webView == null) {
									return;
								}

								// Pages on these hosts are reloaded in place; any other page restarts from the initial URL
								String url = webView.getUrl();
								// For example, a null URL or one containing any of the listed host
								// strings goes to reload(). A page on any other host is replaced
								// by the start URL stored in the field, which the local url
								// shadows here.
								if (url != null
										&& !url.contains(UrlConstants.SAFE_HOST)
										&& !url.toLowerCase(Locale.US).contains(
												"53kf.com")
										&& !url.toLowerCase(Locale.US).contains(
												"alipay")
										&& !url.toLowerCase(Locale.US).contains(
												"qq.com")) {
									loadUrl6(WebDialog.this.url);
								} else {
									reload();
								}

							} else {
								// The layout turns its spinner on by itself when swiped, so it is
								// switched off here when offline.
								showNetworkErrorToast();
								setRefreshing(false);
							}
						} catch (Throwable e) {
						}
					}
				});

		refreshLayout.setColorSchemeResources(R.color.holo_blue_bright,
				R.color.holo_green_light, R.color.holo_orange_light,
				R.color.holo_red_light);
		// The dialog is registered as the web view's callback target, so the load events below
		// arrive on this instance.
		webView = new XXSYWebView(activity);
		webView.setIWebView(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(params);
		refreshLayout.removeView(webView);
		refreshLayout.addView(webView);
		initErrorView();

	}

	public final void setFinishOnClose(boolean finishOnClose) {
		this.finishOnClose = finishOnClose;
	}

	/**
	 * Unlike dismissAndFinish, this only requires a non-null activity and never finishes it.
	 */
	public final void dismiss() {
		try {
			if (activity == null) {
				return;
			}

			if (webView != null) {
				webView.cancelLoadTimer();
			}

			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
			}
		} catch (Throwable e) {
		}
	}

	protected final void dismissAndFinish() {
		try {
			if (!isActivityAlive()) {
				return;
			}

			if (webView != null) {
				webView.cancelLoadTimer();
			}

			// The activity is finished only when the dialog was actually showing and finishOnClose
			// is set.
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
				if (finishOnClose) {
					activity.finish();
				}
			}
		} catch (Throwable e) {
		}
	}

	private void initDialog() {
		dialog = new Dialog(activity, R.style.dialog_full_title);
		dialog.getWindow().setWindowAnimations(R.style.Anim_Horizontal);
		dialog.setContentView(contentView);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK: {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						handleBack();
					}
					return true;
				}
				case KeyEvent.KEYCODE_MENU: {
					return true;
				}
				}
				return false;
			}
		});
		// The web view is destroyed on every cancel, even when the activity is finishing. The hook
		// and the state resets run only when the activity is still alive.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				try {
					if (webView != null) {
						webView.destroy();
					}
					if (!isActivityAlive()) {
						return;
					}
					Logger.info(LOG, "dialog cancel");
					onCancelled();
					errorShown = false;
					setRefreshing(false);
					Logger.info(LOG, "GC---------------");
					System.gc();

				} catch (Throwable e) {
					// Whatever failed, errorShown is still reset so the flag does not stay set
					// after a cancel.
					Logger.warn(LOG, "Receiver not registered");
					errorShown = false;
					System.gc();
				}
			}
		});
	}

	private void showDialog() {
		try {
			if (!isActivityAlive()) {
				return;
			}

			if (dialog != null && !dialog.isShowing()) {
				dialog.show();
			}
		} catch (Throwable e) {
		}
	}

	private void handleBack() {
		try {
			if (webView == null) {
				return;
			}

			// Priority order: a running load is stopped first, then history is walked back, and
			// only with no history left is the dialog closed and onExit called.
			if (isRefreshing()) {
				setRefreshing(false);
				webView.stopLoading();
				webView.cancelLoadTimer();
			} else if (webView.canGoBack()) {
				webView.goBack();
				// Going back from an error page brings the web view back in place of the error
				// panel.
				showWebView();
			} else {
				dismissAndFinish();
				onExit();
			}
		} catch (Throwable e) {
		}
	}

	private boolean isRefreshing() {
		try {
			if (refreshLayout == null) {
				return false;
			}

			return refreshLayout.isRefreshing();
		} catch (Throwable e) {
			return false;
		}
	}

	private void setRefreshing(boolean refresh) {
		try {
			if (!isActivityAlive()) {
				return;
			}

			if (refreshLayout == null) {
				return;
			}

			// The spinner is changed only when its state differs from the requested one.
			if (refresh && !refreshLayout.isRefreshing()) {
				refreshLayout.setRefreshing(true);
			} else if (!refresh && refreshLayout.isRefreshing()) {
				refreshLayout.setRefreshing(false);
			}
		} catch (Throwable e) {
		}
	}

	@Override
	public void onLoading(int progress) {
		Logger.info(LOG, "onLoading");
		setRefreshing(true);
	}

	@Override
	public void onLoadEnd() {
		Logger.info(LOG, "onLoadEnd");
		try {
			if (!isActivityAlive()) {
				return;
			}

			if (webView != null && titleView != null) {
				String title = webView.getTitle();
				// A null or empty page title leaves the title passed to the constructor in place.
				if (title != null && title.length() > 0)
					titleView.setText(title);
			}
		} catch (Throwable e) {
		}
		setRefreshing(false);
	}

	@Override
	public void onLoadSuccess() {
		Logger.info(LOG, "onLoadSuccess");
		setRefreshing(false);
	}

	/**
	 * Each failure shows the toast again, but the error panel is swapped in only once until
	 * showWebView resets errorShown.
	 */
	@Override
	public void onLoadFailed() {
		Logger.info(LOG, "onLoadFailed");
		showNetworkErrorToast();
		showErrorView();
		stopWebLoading();
	}

	private void stopWebLoading() {
		try {
			if (webView != null) {
				webView.stopLoading();
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Left empty; the title is read from the web view in onLoadEnd instead.
	 */
	@Override
	public void onReceivedTitle(String title) {
	}

	private void initErrorView() {
		errorView = (LinearLayout) contentView
				.findViewById(R.id.web_dialog_error);
		errorView.setOnClickListener(null);
		View retryView = contentView
				.findViewById(R.id.web_dialog_error_retry);
		// retryListener is a field initializer, so it is already set when the constructor reaches
		// this point.
		retryView.setOnClickListener(retryListener);
	}

	private View.OnClickListener retryListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.web_dialog_error_retry) {
				// Offline, only the toast appears and the error panel stays visible.
				if (NetworkUtil.isNetworkAvailable()) {
					showWebView();
					reload();
				} else {
					showNetworkErrorToast();
				}
			}
		}
	};

	private boolean isActivityAlive() {
		return !(activity == null || activity.isFinishing());
	}

	private void showNetworkErrorToast() {
		try {
			if (!isActivityAlive()) {
				return;
			}

			ToastUtil.show(
					"亲，您的网络不给力哦");
		} catch (Throwable e) {
		}
	}

	private void showErrorView() {
		try {
			if (!isActivityAlive()) {
				return;
			}

			// The swap happens once per error state, so repeated failures do not toggle visibility
			// again.
			if (!errorShown) {
				webView.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
				errorShown = true;
			}
		} catch (Throwable e) {
		}
	}

	private void showWebView() {
		try {
			if (!isActivityAlive()) {
				return;
			}

			// Does nothing unless the error panel is currently shown.
			if (errorShown) {
				webView.setVisibility(View.VISIBLE);
				errorView.setVisibility(View.GONE);
				errorShown = false;
			}
		} catch (Throwable e) {
		}
	}

	protected void onExit() {
	}

	protected void onWebDismiss() {
	}

	protected void onCancelled() {
	}

	@Override
	public void toBookDetailActivity(String bookId) {

	}
}
