/*
 * Shows a web page opened with a push intent, titled from the intent's "activityName" extra. On
 * closing, it starts WelcomeActivity when the current task does not look like the app's own
 * activity stack. The base class supplies mUrl and mTitleTextView; onCreate only sets the title
 * and logs the URL. finish() runs the top-task check before super.finish(), so the welcome screen
 * is launched while this activity is still alive. toBookDetailActivity sends a URL on to
 * XXSYBookDetailActivity.
 */
package com.nornenex.push;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.nornenex.app.WelcomeActivity;
import com.nornenex.app.base.XXSYWebBaseActivity;
import com.nornenex.online.XXSYBookDetailActivity;
import com.nornenex.account.Logger;
import com.nornenex.account.ActivityTransition;

public class XXSYPushActivity extends XXSYWebBaseActivity {

    static private final Logger.LogConfig logConfig = new Logger.LogConfig(){

        @Override
        public String tag() {
            return XXSYPushActivity.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any failure here, such as getExtras() returning null for an intent without extras, is
        // caught and printed, so the page still opens without a title.
        try {
            Bundle bundle = this.getIntent().getExtras();
            String title = bundle.getString("activityName" );
            mTitleTextView.setText(title);

            Logger.debug(logConfig, "url:" + mUrl);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {

        try {
            // When isAppOnTop is false, WelcomeActivity is started so that closing this page does
            // not leave the app's screens empty; any exception from the check is swallowed and
            // super.finish() still runs.
            if (!isAppOnTop(XXSYPushActivity.this)) {

                Intent intent = new Intent(XXSYPushActivity.this, WelcomeActivity.class);
                XXSYPushActivity.this.startActivity(intent);

                ActivityTransition.applyExitAnimation(XXSYPushActivity.this);
            }
        }catch (Exception e) {

        }
        super.finish();
    }

    /**
     * 判断app是否位于顶层
     * @param context
     * @return true, if successful
     */
    private boolean isAppOnTop(Context context)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the most recent task is read; an empty list throws here, and finish() catches that.
        ActivityManager.RunningTaskInfo task = am.getRunningTasks(1).get(0);
        ComponentName cn = task.topActivity;
        String currentPackageName = cn.getPackageName();
        // True only when the task holds at least two activities and its top one belongs to this
        // package, so a task holding just this activity yields false even though it is this app.
        if(task.numActivities > 1 && !TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(getPackageName()) ) {
            return true;
        }

        return false;
    }


    @Override
    public void toBookDetailActivity(String url) {

        Logger.info(logConfig, "toBookDetailActivity-----url: " + url);
        android.content.Intent intent = new android.content.Intent(this, XXSYBookDetailActivity.class);
        intent.putExtra("web_activity_url", url);
        intent.putExtra("use_txt_close", true);
        startActivity(intent);

        ActivityTransition.applyExitAnimation(this);
    }

}
