/*
 * Exercises the account actions a web page triggers through the JavaScript bridge of
 * XXSYLoadPageActivity and the QQ authorize screen. The service test opens the service page from
 * the login screen and checks its address and account headers. It then calls the bridge to rename
 * the user, to phone support and to send a registration SMS, and finally to report a reset
 * password. The call and the SMS each go out only after the matching permission result is fed
 * back. The QQ test opens the authorize screen on two addresses and hands its OK result back to
 * the page to show that it reloads.
 */
package com.nornenex.login;

import static com.nornenex.login.LoginSteps.tap;
import static com.nornenex.login.LoginSteps.toast;
import static com.nornenex.login.PasswordLoginTest.findWebView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.SmsManager;
import android.webkit.WebView;

import com.nornenex.account.R;
import com.nornenex.account.UrlConstants;
import com.nornenex.account.UserSession;
import com.nornenex.app.XXSYLoadPageActivity;
import com.nornenex.app.webservice.Entity;
import com.nornenex.javascript.JavascriptAction;
import com.nornenex.start.AppHost;
import com.nornenex.start.ServerRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

@RunWith(ServerRunner.class)
public class WebAccountEventsTest {

    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theServicePageChangesTheNicknameCallsServiceAndRegistersBySms() {
        Activity front = LoginSteps.openLoginFromShelf(host);
        front = tap(host, front, R.id.service);
        assertTrue(String.valueOf(front), front instanceof XXSYLoadPageActivity);
        ShadowWebView page = shadowOf(findWebView(front.getWindow().getDecorView()));
        // The service link loads the server's suggestion page, so the address starts with the
        // runner's server address.
        assertEquals(ServerRunner.server().getAddress() + "/Acount/UserSuggest", page.getLastLoadedUrl());
        // The account headers travel with the load: the platform, the site number and a session
        // code whose value the test does not fix.
        Map<String, String> headers = page.getLastAdditionalHttpHeaders();
        assertEquals("Android", headers.get("xxsysys"));
        assertEquals("6", headers.get("xxsysite"));
        assertNotNull(headers.get("xxsysessioncode"));
        JavascriptAction bridge = (JavascriptAction) page.getJavascriptInterface(UrlConstants.JS_INTERFACE_NAME);

        bridge.modifyNickName("书虫小林");
        // settle lets the rename go to the server and come back before the session is read.
        host.settle();
        assertEquals("书虫小林", UserSession.getUser().Nickname);

        // call service: the phone permission is asked first, then the call goes out
        bridge.phoneService("4001234567");
        host.settle();
        // Only the permission request happens at first; no call is started until the result below
        // arrives.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(front).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The grant is both recorded on the shadow and delivered to the activity, so a later
        // permission check also passes. Request code 0 is used for the call and 1 for the SMS
        // below.
        front.onRequestPermissionsResult(0, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4001234567", call.getDataString());

        // one-key register: the SMS permission, then the page's message is sent
        bridge.oneKeyRegister("10655012114", "注册#6");
        host.settle();
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(front).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        front.onRequestPermissionsResult(1, new String[]{Manifest.permission.SEND_SMS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The SmsManager shadow records the last text message instead of sending it.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("10655012114", sms.getDestinationAddress());
        assertEquals("注册#6", sms.getText());
        assertEquals("正在发送短信", toast());

        // a password found on the page: the page says so and closes
        bridge.findPWSuccess();
        host.settle();
        assertEquals("密码重置成功，请重新登录", toast());
        // isFinishing shows the page closed itself after the toast.
        assertTrue(front.isFinishing());
    }

    @Test
    public void aPagesQqSignInOpensTheAuthorizePageWhoseAnswerReloadsIt() {
        Activity page = host.start(new Intent(app, XXSYLoadPageActivity.class).putExtra("web",
                new Entity.WebViewParams(UrlConstants.SERVICE_URL, "建议/客服", 0)));
        WebView pageView = findWebView(page.getWindow().getDecorView());
        JavascriptAction bridge = (JavascriptAction) shadowOf(pageView).getJavascriptInterface(UrlConstants.JS_INTERFACE_NAME);

        // the page's own QQ address: the authorize page opens on it; back answers nothing
        String qqPage = ServerRunner.server().getAddress() + "/acount/QQLogin";
        // qqWebLogin opens the authorize screen on the exact address it is given, with
        // pull-to-refresh left on.
        bridge.qqWebLogin(qqPage);
        Activity front = host.settle();
        assertTrue(String.valueOf(front), front instanceof XXSYQQAuthorizeActivity);
        assertEquals(qqPage, shadowOf(findWebView(front.getWindow().getDecorView())).getLastLoadedUrl());
        assertTrue(((SwipeRefreshLayout) front.findViewById(R.id.swipe_refresh_layout)).isEnabled());
        // Backing out without an answer leaves RESULT_CANCELED for the page.
        front.onBackPressed();
        host.settle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(front).getResultCode());

        // the app's QQ sign-in: the authorize address, whose page answers through the bridge
        bridge.qqLogin();
        front = host.settle();
        assertTrue(String.valueOf(front), front instanceof XXSYQQAuthorizeActivity);
        ShadowWebView authorize = shadowOf(findWebView(front.getWindow().getDecorView()));
        assertEquals(UrlConstants.AUTHORIZE_URL, authorize.getLastLoadedUrl());
        // On the app's authorize address pull-to-refresh is off, unlike the page-address case
        // above.
        assertFalse(((SwipeRefreshLayout) front.findViewById(R.id.swipe_refresh_layout)).isEnabled());
        ((JavascriptAction) authorize.getJavascriptInterface(UrlConstants.JS_INTERFACE_NAME))
                .authourize("书友", "http://images.example/head.png", "openid-1", 0);
        // The authorize page's answer through its bridge finishes the screen with RESULT_OK.
        host.settle();
        assertTrue(front.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(front).getResultCode());

        // Counts reloads before the result, so loads that happened earlier do not affect the
        // check.
        int reloads = shadowOf(pageView).getReloadInvocations();
        // Robolectric does not deliver a finished activity's result on its own, so the page is
        // handed the code and intent the authorize screen set.
        shadowOf(page).receiveResult(new Intent(page, XXSYQQAuthorizeActivity.class),
                shadowOf(front).getResultCode(), shadowOf(front).getResultIntent());
        assertEquals(reloads + 1, shadowOf(pageView).getReloadInvocations());
    }
}
