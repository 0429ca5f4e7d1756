/*
 * Runs one APK download as a started service, shows its progress in a custom notification, and
 * opens the system installer when the file is complete. Each start intent carries a
 * download_action extra. The notification's click intent toggles pause and resume, its delete
 * intent stops the transfer and the service, and any other intent is handled as a new request
 * built from download_url and download_file_name. New requests are ignored while the
 * DownloadManager singleton is busy. Otherwise the service checks the name, installs a valid APK
 * already on storage, or builds the notification and starts the transfer, and downloadListener
 * turns manager events into notification updates and a queued install.
 */
package com.nornenex.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.nornenex.account.FileUtils;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.UrlConstants;
import com.nornenex.account.R;
import com.nornenex.app.WelcomeActivity;

import java.io.File;
import java.util.List;

public class DownloadService extends Service {
	/**
	 * URL and file name of the current request, kept so that resuming from the notification
	 * restarts the same download.
	 */
	private String downloadUrl = null;
	private String fileName = null;
	/**
	 * Notification and its click intent stay null until a new request builds them; the listener
	 * and the pause branch skip updates while they are null.
	 */
	private Notification notification = null;
	private PendingIntent contentIntent = null;
	private NotificationManager notificationManager = null;
	/**
	 * downloadedFile is assigned in startDownload and later checked by onFinished before the
	 * install is queued.
	 */
	private File downloadDir = null;
	private File downloadedFile = null;
	private final static int MSG_INSTALL = 0;
	private final static int MSG_ERROR = -1;
	/**
	 * One ID for every notify and cancel, so each update replaces the same notification.
	 */
	private static final int NOTIFICATION_ID = 100;

	private static final Logger.LogConfig logSettings = new Logger.LogConfig() {
		@Override
		public String tag() {
			return DownloadService.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}
	};

	/**
	 * Created along with the service, so messages are handled on that thread's looper; MSG_ERROR
	 * ends the service and MSG_INSTALL opens the installer for downloadedFile.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ERROR:
				ToastUtil.show("下载失败");
				if (notificationManager != null) {
					notificationManager.cancel(NOTIFICATION_ID);
				}

				DownloadService.this.stopSelf();

				break;
			case MSG_INSTALL:
				installApk(downloadedFile);
				break;
			default:
				break;
			}
		}
	};

	private DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {
		@Override
		public void onProgress(long progress) {
			try {
				if (notificationManager != null && notification != null) {
					// Progress arrives as a percent, so the bar's maximum is 100.
					notification.contentView.setProgressBar(R.id.download_notify_item_progressbar, 100, (int) progress, false);
					notification.contentView.setTextViewText(R.id.download_notify_item_progress_tv, progress + "%");
					notificationManager.notify(NOTIFICATION_ID, notification);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFinished() {
			Logger.log(logSettings,"downloadFinished");
			try {
				if (notificationManager != null && notification != null) {
					// The bar is hidden and the done text set, then the notification is cancelled
					// and leaves the tray.
					notification.contentView.setViewVisibility(R.id.download_notify_item_progress_layout, View.GONE);
					notification.contentIntent = contentIntent;
					notification.contentView.setTextViewText(R.id.download_notify_item_tip_tv, "下载完成");
					notificationManager.notify(NOTIFICATION_ID, notification);
					notificationManager.cancel(NOTIFICATION_ID);
				}

				// The install is posted to handler instead of run here, so it happens after this
				// callback returns, and only for a file the package manager can parse.
				if (downloadedFile.exists() && downloadedFile.isFile() && isValidApk(downloadedFile.getPath())) {
					Message msg = handler.obtainMessage();
					msg.what = MSG_INSTALL;
					handler.sendMessage(msg);
				}

				// The service stops whether or not an install was queued.
				DownloadService.this.stopSelf();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailed() {
			Logger.log(logSettings,"downloadFailed");
			try {
				// A failure removes the notification and ends the service.
				if (notificationManager != null) {
					notificationManager.cancel(NOTIFICATION_ID);
				}

				DownloadService.this.stopSelf();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Clients cannot bind; the service is used only through start intents.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Logger.log(logSettings, "onCreate");
	}

	@Override
	public void onDestroy() {
		Logger.log(logSettings, "onDestroy--------");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.log(logSettings, "onStartCommand");
		try {
			// A null intent carries no request, so the service stops.
			if (intent == null) {
				this.stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
			String action = intent.getStringExtra("download_action");

			// Notification click: isPaused is flipped; pausing hides the bar and stops the
			// manager, resuming shows the bar and calls download() again with the stored URL and
			// name.
			if ("download_start_pause".equals(action)) {
				isPaused = !isPaused;
				Logger.log(logSettings, "onStartCommand-----isStopDownload,action: " + isPaused + ", " + action);
				// Without a notification this branch does nothing, and control falls through to
				// the request checks below.
				if (notificationManager != null && notification != null) {
					if (isPaused) {
						notification.contentView.setViewVisibility(R.id.download_notify_item_progress_layout, View.GONE);
						notification.contentView.setTextViewText(R.id.download_notify_item_tip_tv, "已暂停，点击继续下载");
						DownloadManager.getInstance().stop();
					} else {
						notification.contentView.setViewVisibility(R.id.download_notify_item_progress_layout, View.VISIBLE);
						notification.contentView.setTextViewText(R.id.download_notify_item_tip_tv, fileName);
						DownloadManager.getInstance().download(downloadUrl, fileName, downloadListener);
					}

					notificationManager.notify(NOTIFICATION_ID, notification);
					return super.onStartCommand(intent, flags, startId);
				}

			} else if ("download_delete_notification".equals(action)) {
				Logger.log(logSettings, "onStartCommand------delete notification");

				// Dismissing the notification cancels the transfer and ends the service.
				DownloadManager.getInstance().stop();

				this.stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}

			// This check comes after the action branches, so pause and dismiss still work
			// mid-download while a second new request is dropped.
			if (DownloadManager.getInstance().isDownloading()) {
				Logger.log(logSettings, "onStartCommand------a download is running");
				return super.onStartCommand(intent, flags, startId);
			}

			downloadUrl = intent.getStringExtra("download_url");
			fileName = intent.getStringExtra("download_file_name");
			Logger.log(logSettings, "onStartCommand----fileName,srcUrl: " + fileName + ",  " +downloadUrl);

			if (downloadUrl == null || downloadUrl.length() <= 0) {
				Logger.log(logSettings, "onStartCommand------file download url is illegal");
				this.stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}

			if (fileName == null || fileName.length() <= 0) {
				// Same derivation as in DownloadManager: a URL ending in /files/app.apk yields
				// app.apk.
				fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1, downloadUrl.length());
			}

			// Only the last path segment is kept; an empty name, . or .. leaves nothing usable, so
			// the service stops.
			fileName = new File(fileName).getName();
			if (fileName.length() <= 0 || ".".equals(fileName) || "..".equals(fileName)) {
				Logger.log(logSettings, "onStartCommand------file name is illegal");
				this.stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}

			String sdcardPath = UrlConstants.downloadDirPath;
			// A file already at the final path that the package manager cannot parse is deleted,
			// so it will be downloaded again.
			if (FileUtils.exists(sdcardPath + fileName) && !isValidApk(sdcardPath + fileName)) {
				FileUtils.delete(sdcardPath + fileName);
			}

			String sdCardStatus = Environment.getExternalStorageState();
			// Without mounted external storage nothing can be written, so the service stops.
			if (!sdCardStatus.equals(Environment.MEDIA_MOUNTED)) {
				this.stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}

			downloadDir = new File(sdcardPath);
			if (downloadDir.exists()) {
				File file = new File(downloadDir.getPath() + "/" + fileName);
				// A valid APK already present is installed directly, with no download.
				if (file.exists() && file.isFile() && isValidApk(file.getPath())) {
					installApk(file);
					this.stopSelf();
					return super.onStartCommand(intent, flags, startId);
				}
			}

			Intent clickIntent = new Intent();
			clickIntent.putExtra("download_action", "download_start_pause");
			clickIntent.setClass(getApplication().getApplicationContext(), DownloadService.class);
			// Both pending intents target this service and differ only in extras, which
			// PendingIntent matching ignores, so distinct request codes keep FLAG_UPDATE_CURRENT
			// from overwriting one with the other.
			contentIntent = PendingIntent.getService(this, R.string.app_name, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Intent deleteIntent = new Intent();
			deleteIntent.putExtra("download_action", "download_delete_notification");
			deleteIntent.setClass(getApplication().getApplicationContext(), DownloadService.class);
			PendingIntent pendingDeleteIntent = PendingIntent.getService(this, 1, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notification = new Notification();
			notification.contentView = new RemoteViews(getApplication().getPackageName(), R.layout.download_notification_item);
			notification.icon = R.drawable.download_icon;
			notification.tickerText = "开始下载";
			notification.contentIntent = contentIntent;
			notification.deleteIntent = pendingDeleteIntent;

			notification.contentView.setProgressBar(R.id.download_notify_item_progressbar, 100, 0, false);
			notification.contentView.setTextViewText(R.id.download_notify_item_progress_tv, "0%");
			notification.contentView.setTextViewText(R.id.download_notify_item_tip_tv, fileName);

			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears any notification left under this ID, then posts the fresh one at 0%.
			notificationManager.cancel(NOTIFICATION_ID);
			notificationManager.notify(NOTIFICATION_ID, notification);

			// A new download always starts unpaused.
			isPaused = false;
			startDownload();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Makes sure the download directory exists, installs an already valid APK, or hands the
	 * transfer to the manager; each dead end stops the service.
	 */
	private void startDownload() {
		try {
			String status = Environment.getExternalStorageState();
			if (status.equals(Environment.MEDIA_MOUNTED)) {
				if (downloadDir == null) {
					downloadDir = new File(UrlConstants.downloadDirPath);
				}

				if (!downloadDir.exists()) {
					// If the directory cannot be created there is nowhere to write, so the service
					// stops.
					if (!downloadDir.mkdirs()) {
						this.stopSelf();
						return;
					}
				}

				// Final path where the manager's renamed file is expected; onFinished checks this
				// same file.
				downloadedFile = new File(downloadDir.getPath() + "/" + fileName);
				if (downloadedFile.exists() && downloadedFile.isFile() && isValidApk(downloadedFile.getPath())) {
					installApk(downloadedFile);
					this.stopSelf();
					return;
				}

				try {
					DownloadManager.getInstance().download(downloadUrl, fileName, downloadListener);
				} catch (Exception e) {
					// A synchronous throw is routed to handler as MSG_ERROR, which shows a toast,
					// clears the notification and stops the service.
					handler.sendEmptyMessage(MSG_ERROR);
					e.printStackTrace();
				}
			} else {
				this.stopSelf();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A path counts as valid only when the package manager can parse it as a package archive; null
	 * or unparsable files give false.
	 */
	public boolean isValidApk(String path) {
		if (path == null) {
			return false;
		}

		boolean isvalid = false;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
			if (packageInfo != null) {
				isvalid = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isvalid;
	}

	public void installApk(File file) {
		Logger.log(logSettings,"install");
		if (file == null) {
			return;
		}

		try {
			Uri uri = Uri.fromFile(file);
			// ACTION_VIEW with the package-archive MIME type opens the system installer; NEW_TASK
			// is required because a Service has no activity task to start from.
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			it.setDataAndType(uri, "application/vnd.android.package-archive");
			this.startActivity(it);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Relaunches the top activity of the first running task from this package, or WelcomeActivity
	 * if none is found, then passes the downloaded file's path to NetworkUtil.recordFile.
	 */
	private void bringAppToFront(Context context) {
		Logger.log(logSettings, "onClickNotification--------");
		try {
			android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the first 100 running tasks are scanned.
			List<android.app.ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(100);

			for (android.app.ActivityManager.RunningTaskInfo runningTaskInfo : tasks) {
				if (runningTaskInfo.topActivity.getPackageName().equals(context.getPackageName())) {
					try {
						Class clazz = Class.forName(runningTaskInfo.topActivity.getClassName());
						Intent intent = new Intent(context, clazz);
						// SINGLE_TOP reuses the activity if it is already on top; NEW_TASK is
						// needed when starting from a non-activity context.
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);

						NetworkUtil.recordFile(context, UrlConstants.downloadDirPath + fileName);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					return;
				}
			}

			Intent intent = new Intent(context, WelcomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);

			NetworkUtil.recordFile(context, UrlConstants.downloadDirPath + fileName);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Toggled by notification clicks and set back to false whenever a new download starts.
	 */
	private boolean isPaused = false;
}
