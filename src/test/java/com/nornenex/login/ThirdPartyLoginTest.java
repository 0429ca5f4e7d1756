/*
 * Checks the WeChat and QQ sign-in paths when neither client is installed, so the app refuses to
 * send a WeChat request. The tests instead hand WXEntryActivity the answer WeChat would return. A
 * code the server does not know fails the authorization. A code registered with the server
 * beforehand signs in that account, records loginMethod 1 and sends one login broadcast. The web
 * bridge's WeChat call and the QQ button on both the account and phone screens are checked to
 * leave the user signed out.
 */
package com.nornenex.login;

import static com.nornenex.login.LoginSteps.broadcasts;
import static com.nornenex.login.LoginSteps.tap;
import static com.nornenex.login.LoginSteps.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.nornenex.account.R;
import com.nornenex.account.UrlConstants;
import com.nornenex.account.UserSession;
import com.nornenex.app.XXSYLoadPageActivity;
import com.nornenex.app.XXSYMainActivity;
import com.nornenex.app.webservice.Entity;
import com.nornenex.javascript.JavascriptAction;
import com.nornenex.start.AppHost;
import com.nornenex.start.ServerRunner;
import com.nornenex.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(ServerRunner.class)
public class ThirdPartyLoginTest {

    private final AppHost host = new AppHost();
    /**
     * Application context used to build the intents and, through its shadow, to inspect started
     * activities and permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void weChatAnswersWithACodeTheServerKnowsAndTheUserIsSignedIn() {
        Activity front = LoginSteps.openLoginFromShelf(host);
        // this phone has no WeChat: the request is not sent
        front = tap(host, front, R.id.wx_login);
        assertEquals("您没有安装微信客户端", toast());
        assertTrue(String.valueOf(front), front instanceof LoginAccountActivity);

        // WeChat answers with a code the server does not know
        answerFromWeChat("wx-unknown");
        // settle runs the pending work and returns the activity in front, so after a failed answer
        // the login screen must still be there.
        front = host.settle();
        assertEquals("授权失败", toast());
        assertTrue(String.valueOf(front), front instanceof LoginAccountActivity);
        assertEquals("0", UserSession.getUserId());

        // Ties the code to account 10003 before it arrives, so the same entry path now succeeds.
        ServerRunner.server().registerWeChatCode("wx-reader03", "10003");
        answerFromWeChat("wx-reader03");
        front = host.settle();

        assertTrue(String.valueOf(front), front instanceof XXSYMainActivity);
        assertEquals("10003", UserSession.getUserId());
        // The session records this WeChat route as loginMethod 1.
        assertEquals(1, UserSession.getUser().loginMethod);
        assertEquals(1, broadcasts(UrlConstants.ACTION_LOGIN_SUCCESS).size());
    }

    @Test
    public void aWebPagesWeChatSignInNeedsWeChat() {
        Activity page = host.start(new Intent(app, XXSYLoadPageActivity.class).putExtra("web",
                new Entity.WebViewParams(UrlConstants.SERVICE_URL, "建议/客服", 0)));
        WebView pageView = PasswordLoginTest.findWebView(page.getWindow().getDecorView());
        // The object the page's JavaScript sees, fetched by the interface name the page activity
        // registered it under.
        JavascriptAction bridge = (JavascriptAction) shadowOf(pageView).getJavascriptInterface(UrlConstants.JS_INTERFACE_NAME);

        bridge.wxLogin("task", 1);
        // Idles the main looper so any work the bridge call queued there runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("您没有安装微信客户端", toast());
        // wxLoginPending staying 0 and no started activity show that no WeChat request was sent or
        // left pending.
        assertEquals(0, WXEntryActivity.wxLoginPending);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void qqSignInFailsAsItsStandInAlwaysDoes() {
        Activity front = host.start(new Intent(app, LoginAccountActivity.class));
        // The QQ button shows the failure toast and leaves the current screen in front, first on
        // the account screen and then on the phone screen.
        front = tap(host, front, R.id.qq_login);
        assertEquals("登录失败", toast());
        assertTrue(String.valueOf(front), front instanceof LoginAccountActivity);
        front = tap(host, front, R.id.login_phone);
        front = tap(host, front, R.id.qq_login);
        assertEquals("登录失败", toast());
        assertTrue(String.valueOf(front), front instanceof LoginPhoneActivity);
        assertEquals("0", UserSession.getUserId());
        // No login broadcast after either attempt.
        assertEquals(0, broadcasts(UrlConstants.ACTION_LOGIN_SUCCESS).size());
    }

    /**
     * WeChat's answer to the sign-in, handed to the app's WXEntryActivity as the WeChat SDK hands it
     * once it has checked that WeChat sent it.
     */
    private void answerFromWeChat(String code) {
        // The response is built by hand with ERR_OK, so whether sign-in succeeds depends on the
        // code alone.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        resp.state = "xxsy-wx-login_phone";
        // The entry activity is started through the host like any other screen, then given the
        // response directly in place of the SDK's callback.
        WXEntryActivity entry = (WXEntryActivity) host.start(new Intent(app, WXEntryActivity.class));
        entry.onResp(resp);
    }
}
