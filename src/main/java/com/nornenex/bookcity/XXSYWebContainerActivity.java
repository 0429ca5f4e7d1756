/*
 * Web page activity that takes its title from the web_title intent extra. When asked to open a
 * book, it starts XXSYBookDetailActivity with the given JSON string in web_activity_url and
 * use_txt_close set to true, then plays the shared transition.
 */
package com.nornenex.bookcity;

import android.content.Intent;
import android.os.Bundle;

import com.nornenex.account.Logger;
import com.nornenex.account.Logger.LogConfig;
import com.nornenex.app.base.XXSYWebBaseActivity;
import com.nornenex.online.XXSYBookDetailActivity;
import com.nornenex.account.ActivityTransition;

public class XXSYWebContainerActivity extends XXSYWebBaseActivity {

    /**
     * Logging settings at level 0, tagged with this class's simple name.
     */
    private static final LogConfig logger2 = new LogConfig() {
        @Override
        public int logLevel() {
            return 0;
        }

        @Override
        public String tag() {
            return XXSYWebContainerActivity.class.getSimpleName();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.log(logger2, "onCreate");
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String title = intent.getStringExtra("web_title");
        // If the extra is missing, getStringExtra returns null and the title is set to null.
        setTitle(title);
    }

    @Override
    protected void onDestroy() {
        Logger.log(logger2, "onDestroy-----");
        super.onDestroy();
    }

    @Override
    public void toBookDetailActivity(String json) {
        Logger.log(logger2, "toBookDetailActivity-----url: " + json);
        Intent intent = new Intent(this, XXSYBookDetailActivity.class);
        intent.putExtra("web_activity_url", json);
        intent.putExtra("use_txt_close", true);
        startActivity(intent);
        ActivityTransition.startTransition(this);
    }
}
