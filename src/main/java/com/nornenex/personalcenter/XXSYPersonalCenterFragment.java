/*
 * Builds the personal-center screen: onCreateView inflates the layout, and bindViews wires the
 * night-mode switcher and four clickable rows to this fragment, reads the "setting" preferences
 * and the version pair, and may launch a one-time guide. onClick sends each row to an update
 * check, the about page, the suggestion web page or a cache-clear confirmation. Clearing goes
 * through a bottom dialog and then an AsyncTask that deletes the cache directory and clears the
 * database off the UI thread. It then reports the result and empties the image loader's caches.
 * Toggling the switcher stores "isnightmode" and broadcasts NIGHT_MODE_MSG, and onResume reads the
 * same key back so the switcher matches the stored value.
 */
package com.nornenex.personalcenter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nornenex.account.R;
import com.nornenex.account.AccountUtil;
import com.nornenex.app.base.XXSYFragmentBase;
import com.nornenex.app.DatabaseHelper;
import com.nornenex.app.XXSYGuideActivity;
import com.nornenex.bookread.page.ReaderSettings;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.javascript.WebEmptyContainerActivity;
import com.nornenex.account.FileUtils;
import com.nornenex.account.Logger;
import com.nornenex.account.NetworkUtil;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.UrlConstants;
import com.nornenex.account.ActivityTransition;
import com.nornenex.account.LocalBookScanner;
import com.nornenex.util2.AppUpdater;
import com.nornenex.view.autolayout.XXSYSwitcher;
import com.nornenex.view.autolayout.BottomAlertDialog2;
import com.nornenex.view.autolayout.LoadingDialog;

public class XXSYPersonalCenterFragment extends XXSYFragmentBase implements
        XXSYSwitcher.OnChangedListener {

    /**
     * Every Logger.log call in this class passes this config, tagged with the simple class name.
     */
    private static final Logger.LogConfig LOG_CONFIG = new Logger.LogConfig() {
        public String tag() {
            return XXSYPersonalCenterFragment.class.getSimpleName();
        }

        public int logLevel() {
            return 0;
        }
    };
    private XXSYSwitcher nightSwitcher;
    private LinearLayout clearCacheLayout;
    private LinearLayout updateLayout;
    private LinearLayout suggestLayout;
    private LinearLayout aboutLayout;

    private SharedPreferences preferences;
    /**
     * Created on first use by either showProgress overload and reused after that, so at most one
     * LoadingDialog exists per fragment.
     */
    LoadingDialog progressDialog = null;
    /**
     * Set in bindViews; checkUpdate compares version against oldVersion, and both fill the update
     * hint text.
     */
    private WebWrapper.UpdateVersionInfo versionInfo;

    private static final int MESSAGE_BASE = 0x02020000;

    /**
     * Sent by onChanged through broadcastMessage together with the new switch state.
     */
    public static final int NIGHT_MODE_MSG = MESSAGE_BASE + 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.log(LOG_CONFIG, "XXSYPersonalCenterFragment: oncreatview");
        View v = inflater.inflate(R.layout.personalcenter, container, false);
        bindViews(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log(LOG_CONFIG, "XXSYPersonalCenterFragment: onResume");
        // Both fields are only set in bindViews, which runs from onCreateView, so the guard skips
        // the sync when no view has been bound yet.
        if (nightSwitcher != null && preferences != null) {
            boolean ismode = preferences.getBoolean("isnightmode", false);
            nightSwitcher.setChecked(ismode);
            nightSwitcher.invalidate();
        }
    }

    private void bindViews(View v) {
        nightSwitcher = (XXSYSwitcher) v.findViewById(R.id.night_switcher);
        clearCacheLayout = (LinearLayout) v.findViewById(R.id.clear_cache);
        updateLayout = (LinearLayout) v.findViewById(R.id.upd_version);
        aboutLayout = (LinearLayout) v.findViewById(R.id.about_layout);
        suggestLayout = (LinearLayout) v.findViewById(R.id.suggest_layout);
        // Mode 0 is Context.MODE_PRIVATE; saveNightMode falls back to the same file name and mode.
        preferences = activity.getSharedPreferences("setting", 0);
        versionInfo = AccountUtil.getVersionInfo();
        TextView upd = (TextView) v.findViewById(R.id.upd_hint);
        // The format string takes oldVersion first and version second.
        upd.setText(String.format(getString(R.string.version_info),
                versionInfo.oldVersion, versionInfo.version));
        // All four rows share this fragment as their click listener, and onClick tells them apart
        // by view id.
        nightSwitcher.setOnChangedListener(this);
        clearCacheLayout.setOnClickListener(this);
        updateLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        suggestLayout.setOnClickListener(this);

        // 第一次进入个人中心时显示夜间模式引导（guide 3）
        if (ReaderSettings.getInstance().isHintNightLight()) {
            // Clearing the flag before startActivity keeps later binds from launching the guide
            // again.
            ReaderSettings.getInstance().setHintNightLight(false);
            Intent guide = new Intent(activity, XXSYGuideActivity.class);
            guide.putExtra("guide", 3);
            startActivity(guide);
        }
    }

    @Override
    public void onClick(View v) {
        // The base class sees every click first; the switch below only acts on the four row ids
        // bound in bindViews.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.upd_version:
                checkUpdate();
                break;
            case R.id.about_layout:
                Intent intent = new Intent(activity, AboutActivity.class);
                startActivity(intent);
                ActivityTransition.animateIn(activity);
                break;
            case R.id.clear_cache:
                Logger.log(LOG_CONFIG, "清除缓存");
                confirmClearCache();
                break;
            case R.id.suggest_layout:
                // Reuses the intent variable declared in the about case, because all cases of a
                // Java switch share one scope.
                intent = new Intent();
                intent.setClass(activity, WebEmptyContainerActivity.class);
                intent.putExtra("web_activity_url", UrlConstants.SUGGEST_URL);
                intent.putExtra("use_txt_close", true);
                intent.putExtra("web_is_set_title", true);
                intent.putExtra("refreshEnable", true);
                startActivity(intent);
                ActivityTransition.animateIn(activity);
                break;
            default:
                break;
        }
    }

    void confirmClearCache() {

        // When isSdCardMounted returns false, only a toast is shown; no dialog opens and nothing
        // is deleted.
        if (!NetworkUtil.isSdCardMounted()) {
            ToastUtil.show(R.string.nosdcard);
            return;
        }
        final BottomAlertDialog2 dialog = new BottomAlertDialog2(activity,
                R.string.clear_local_cache, -1);
        // Both buttons close the dialog first, and only the confirm button goes on to clearing.
        dialog.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bottom_alert_dialog_cancel:
                        dialog.cancel();
                        break;
                    case R.id.bottom_alert_dialog_confirm:
                        dialog.cancel();
                        final String cache_file = UrlConstants.cacheDir;
                        final String cacheImage = UrlConstants.cacheImageDir;
                        // If neither cache path exists, a success toast is shown and no task
                        // starts; otherwise control falls through to the background task.
                        if (FileUtils.fileExists(cache_file)
                                || FileUtils.fileExists(cacheImage)) {

                            Logger.log(LOG_CONFIG, "文件存在的······");
                        } else {
                            ToastUtil.show("已清除!");
                            return;
                        }
                        // The task takes no arguments. onPreExecute and onPostExecute run on the
                        // UI thread and doInBackground on a worker thread, so the dialog and
                        // toasts stay on the UI thread.
                        new AsyncTask<Boolean, Void, Boolean>() {

                            @Override
                            protected void onPreExecute() {
                                Logger.log(LOG_CONFIG, "执行Dialig······");
                                showClearingDialog();
                            }

                            @Override
                            protected Boolean doInBackground(Boolean... params) {
                                Logger.log(LOG_CONFIG, "执行删除操作········");
                                // The returned flag reflects only the directory deletion: it stays
                                // false if cache_file is absent or deleteFile fails. The database
                                // is cleared whatever the file result, and an exception in either
                                // step is printed and returns whatever value the flag holds at
                                // that point.
                                boolean cacheFile = false;
                                try {
                                    if (FileUtils.fileExists(cache_file)) {
                                        cacheFile = FileUtils
                                                .deleteFile(cache_file);
                                    }

                                    DatabaseHelper databaseHelpler = new DatabaseHelper(
                                            activity);
                                    databaseHelpler.clearAll();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return cacheFile;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                Logger.log(LOG_CONFIG, "删除完成·······");

                                try {
                                    // A false result still counts as success when cache_file no
                                    // longer exists. For example, if only cacheImage existed, the
                                    // task runs, cacheFile stays false, fileExists(cache_file) is
                                    // false, and "success" is shown.
                                    if (result) {

                                        cancelProgressDialog();
                                        ToastUtil.show("清除成功！");
                                    } else {
                                        cancelProgressDialog();
                                        if (FileUtils.fileExists(cache_file)) {
                                            ToastUtil.show("清除失败！！");
                                        } else {
                                            ToastUtil.show("清除成功！");
                                        }
                                    }
                                    // Runs after either toast, so the image loader's memory and
                                    // disk caches are emptied even when the directory deletion
                                    // failed.
                                    ImageLoader.getInstance().clearMemoryCache();
                                    ImageLoader.getInstance().clearDiskCache();
                                } catch (Exception e) {
                                    e.printStackTrace();                                }
                            }

                        }.execute();

                        break;
                }
            }
        });

    }

    void checkUpdate() {
        Logger.log(LOG_CONFIG, "update version.");
        // Devices below API 14 are only told whether a newer version exists and never reach
        // startUpdate.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Both strings are compared part by part as dotted integers; for example "2.10" is
            // higher than "2.9".
            if (AppUpdater.compareVersions(versionInfo.version, versionInfo.oldVersion) > 0) {
                // The network is checked only after an update is known to exist, so the
                // latest-version toast still appears while offline.
                if (!NetworkUtil.isNetworkAvailable()) {
                    ToastUtil.show(R.string.net_error);
                    return;
                }
                // Creates a new scanner for each check and starts the update from it.
                LocalBookScanner scanner = new LocalBookScanner(activity);
                scanner.startUpdate();
            } else {
                ToastUtil.show(R.string.latest_version);
            }
        } else {
            if (AppUpdater.compareVersions(versionInfo.version, versionInfo.oldVersion) > 0) {
                ToastUtil.show(R.string.android_vesion_lower);
            } else {
                ToastUtil.show(R.string.latest_version);
            }

        }

    }

    @Override
    public boolean handleMessage2(Message msg) {
        // No message id is handled here, so every message goes to the base class.
        switch (msg.what) {
            default:
                break;
        }
        return super.handleMessage2(msg);
    }

    @Override
    public void onChanged(XXSYSwitcher switcher, boolean checkState) {
        Logger.log(LOG_CONFIG, "night switcher onChanged.");
        // The value is saved before the broadcast, so a receiver that reads "isnightmode" sees the
        // new state.
        saveNightMode(checkState);
        broadcastMessage(NIGHT_MODE_MSG, checkState);
    }

    private void saveNightMode(boolean isnigh) {

        // Reopens the same "setting" file in case this runs before bindViews has set preferences.
        if (preferences == null) {
            preferences = activity.getSharedPreferences("setting", 0);
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isnightmode", isnigh);
        // commit writes synchronously, which is why the value is on disk before onChanged
        // broadcasts.
        editor.commit();
    }

    private void showClearingDialog() {
        // Uses the String overload with a fixed message.
        showProgress("正在清除书籍...");
    }

    /**
     * Takes a string resource id and shares the lazily created dialog with the String overload.
     */
    private void showProgress(int messageId) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(activity);
        }
        progressDialog.show(messageId);

    }

    private void showProgress(String messageId) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(activity);
        }
        progressDialog.show(messageId);

    }

    private void cancelProgressDialog() {
        Logger.log(LOG_CONFIG, "cancel progress dialog------");
        // The null check covers a call made before either showProgress overload has created the
        // dialog.
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

}
