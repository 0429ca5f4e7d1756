/*
 * Shows short toasts through one reused Toast. The String show methods drop a leading "error:" or
 * " error:" tag and pass the text to ToastDisplay, which creates the Toast on first use and later
 * changes its text and gravity before showing it again.
 */
package com.nornenex.account;

import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Toast;

import com.nornenex.app.AppManager;

/**
 * 管理Toast显示
 */
public class ToastUtil {

	private static final Logger.LogConfig log = new Logger.LogConfig() {

		@Override
		public String tag() {
			return ToastUtil.class.getSimpleName();
		}

		@Override
		public int logLevel() {
			return 0;
		}

	};

	/**
	 * 显示toast
	 * 
	 * @param src toast内容
	 */
	public static void show(String src) {

		String msg = src;
		if (msg == null) {
			Logger.e(log, "showToast input string is null");
			return;
		}
		// The tag is stripped only at the start: "error:Timeout" (6 chars removed) and "
		// error:Timeout" (7 chars removed) both become "Timeout".
		if (msg.startsWith("error:")) {
			msg = msg.substring(6);
		} else if (msg.startsWith(" error:")) {
			msg = msg.substring(7);
		}

		ToastDisplay.show(msg);
	}

	/**
	 * 自定义位置显示toast
	 * 
	 * @param src toast内容
	 * @param gravity 显示位置
	 */
	public static void show(String src, int gravity) {

		String msg = src;
		if (msg == null) {
			Logger.e(log, "showToast input string is null");
			return;
		}
		if (msg.startsWith("error:")) {
			msg = msg.substring(6);
		} else if (msg.startsWith(" error:")) {
			msg = msg.substring(7);
		}

		ToastDisplay.show(msg, gravity);

	}

	/**
	 * 显示字符串资源
	 * 
	 * @param src 字符串资源id
	 */
	public static void show(int src) {
		// Resource ids skip tag stripping; the resolved string is shown at the default bottom
		// offset.
		ToastDisplay.show(src);
	}

	public static void showToast(String src) { show(src); }
	public static void showToast(int src) { show(src); }

	private static class ToastDisplay {

		/**
		 * One Toast serves every call; later messages reuse it via setText instead of creating a
		 * new Toast.
		 */
		private static Toast toast = null;
		private static String lastMessage;
		private static long lastTime;
		private static long currentTime;

		public static void show(String message) {
			// 64 dp converted to pixels for the current density, e.g. 128 px at density 2.0, used
			// as the offset above the bottom edge.
			final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					64, AppManager.getContext().getResources().getDisplayMetrics());
			if (toast == null) {
				toast = Toast.makeText(AppManager.getContext(), message,
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM, 0, height);
				toast.show();
				lastTime = System.currentTimeMillis();
			} else {
				toast.setGravity(Gravity.BOTTOM, 0, height);
				currentTime = System.currentTimeMillis();
				// A repeated text is shown again only if the clock has moved on since lastTime; a
				// new text replaces the toast's text and is remembered in lastMessage.
				if (message.equals(lastMessage)) {
					if (currentTime - lastTime > 0) {
						toast.show();
					}
				} else {
					lastMessage = message;
					toast.setText(message);
					toast.show();
				}
			}
			lastTime = currentTime;
		}

		public static void show(String message, int gravity) {
			if (toast == null) {
				toast = Toast.makeText(AppManager.getContext(), message,
						Toast.LENGTH_SHORT);
				// This overload uses no offsets, so the toast sits right at the chosen gravity
				// edge.
				toast.setGravity(gravity, 0, 0);
				toast.show();
				lastTime = System.currentTimeMillis();
			} else {
				toast.setGravity(gravity, 0, 0);
				currentTime = System.currentTimeMillis();
				if (message.equals(lastMessage)) {
					if (currentTime - lastTime > 0) {
						toast.show();
					}
				} else {
					lastMessage = message;
					toast.setText(message);
					toast.show();
				}
			}
			lastTime = currentTime;
		}

		public static void show(int resId) {
			show(AppManager.getContext().getString(resId));
		}
	}

}
