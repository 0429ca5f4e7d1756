package com.nornenex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.account.UrlConstants;
import com.nornenex.app.NewProcessApplication;
import com.nornenex.start.AppHost;
import com.nornenex.start.ServerRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The page a push opens, and where its closing leads. */
@RunWith(ServerRunner.class)
@Config(application = NewProcessApplication.class)
public class PushPageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    @Test
    public void aPushOpensItsPage() {
        String page = UrlConstants.BOOK_INFO_URL + "1003";
        Activity push = host.start(push(page, "新书推荐"));

        assertTrue(String.valueOf(push), push instanceof XXSYPushActivity);
        assertEquals("新书推荐", ((TextView) push.findViewById(R.id.web_title)).getText().toString());
        assertEquals(page, shadowOf(AppHost.findView(push.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        // the host reports no running task to look at: the look-up's failure is swallowed and
        // only the page closes
        push.onBackPressed();
        assertNull(String.valueOf(host.front()), host.settle());
    }

    @Test
    public void closingAPushPageOverTheRunningAppGoesBackToIt() {
        Activity main = host.start(host.launcherIntent());
        // a push without its title: the page opens untitled
        Activity push = host.start(push(UrlConstants.BOOK_INFO_URL + "1004", null));

        assertTrue(String.valueOf(push), push instanceof XXSYPushActivity);
        assertEquals("", ((TextView) push.findViewById(R.id.web_title)).getText().toString());
        push.onBackPressed();
        assertEquals(main, host.settle());
    }

    /** The intent a push notification carries to its page. */
    private Intent push(String url, String title) {
        return new Intent(app, XXSYPushActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("web_activity_url", url).putExtra("activityName", title);
    }
}
