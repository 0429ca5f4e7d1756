package com.nornenex.login;

import static com.nornenex.login.LoginSteps.broadcasts;
import static com.nornenex.login.LoginSteps.tap;
import static com.nornenex.login.LoginSteps.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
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
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(ServerRunner.class)
public class ThirdPartyLoginTest {

    /** WeChat's public signing certificate, which the WeChat SDK checks the client against. */
    private static final String WECHAT_CERTIFICATE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302"
            + "383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355"
            + "040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564"
            + "313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f"
            + "706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a17"
            + "0d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f"
            + "6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f"
            + "6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e742047"
            + "75616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e06035504"
            + "03130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb13"
            + "23670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859"
            + "e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c37355"
            + "0ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c"
            + "8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad"
            + "341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93e"
            + "ce5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        LoginSteps.newProcess();
    }

    @Test
    public void weChatAnswersWithACodeTheServerKnowsAndTheUserIsSignedIn() {
        Activity front = LoginSteps.openLoginFromShelf(host);
        tap(host, front, R.id.wx_login);
        assertEquals("您没有安装微信客户端", toast());

        installWeChat();
        shadowOf(app).clearNextStartedActivities();
        front.findViewById(R.id.wx_login).performClick();
        // the SDK hands the request to WeChat
        Intent toWeChat = shadowOf(app).getNextStartedActivity();
        assertNotNull(toWeChat);
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        assertEquals(0, WXEntryActivity.wxLoginPending);
        SendAuth.Req req = new SendAuth.Req(toWeChat.getExtras());
        assertEquals("snsapi_userinfo", req.scope);

        // WeChat answers with a code the server does not know
        answerFromWeChat(req, "wx-unknown");
        front = host.settle();
        assertEquals("授权失败", toast());
        assertTrue(String.valueOf(front), front instanceof LoginAccountActivity);
        assertEquals("0", UserSession.getUserId());

        ServerRunner.server().registerWeChatCode("wx-reader03", "10003");
        front.findViewById(R.id.wx_login).performClick();
        answerFromWeChat(new SendAuth.Req(shadowOf(app).getNextStartedActivity().getExtras()), "wx-reader03");
        front = host.settle();

        assertTrue(String.valueOf(front), front instanceof XXSYMainActivity);
        assertEquals("10003", UserSession.getUserId());
        assertEquals(1, UserSession.getUser().loginMethod);
        assertEquals(1, broadcasts(UrlConstants.ACTION_LOGIN_SUCCESS).size());
    }

    @Test
    public void aWebPagesWeChatSignInIsAuthorizedAndReloadsThePage() {
        installWeChat();
        Activity page = host.start(new Intent(app, XXSYLoadPageActivity.class).putExtra("web",
                new Entity.WebViewParams(UrlConstants.SERVICE_URL, "建议/客服", 0)));
        WebView pageView = PasswordLoginTest.findWebView(page.getWindow().getDecorView());
        JavascriptAction bridge = (JavascriptAction) shadowOf(pageView).getJavascriptInterface(UrlConstants.JS_INTERFACE_NAME);
        shadowOf(app).clearNextStartedActivities();

        bridge.wxLogin("task", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, WXEntryActivity.wxLoginPending);
        SendAuth.Req req = new SendAuth.Req(shadowOf(app).getNextStartedActivity().getExtras());
        ServerRunner.server().registerWeChatCode("wx-page", "10001");
        int reloads = shadowOf(pageView).getReloadInvocations();
        answerFromWeChat(req, "wx-page");
        host.settle();

        // the code went to the page (wx_authorize_code), not to a login screen
        assertEquals(0, WXEntryActivity.wxLoginPending);
        assertEquals(1, broadcasts(UrlConstants.ACTION_WX_AUTHORIZE_CODE).size());
        assertEquals(0, broadcasts(UrlConstants.ACTION_WX_LOGIN_CODE).size());
        assertEquals(reloads + 1, shadowOf(pageView).getReloadInvocations());
    }

    @Test
    public void qqSignInFailsAsItsStandInAlwaysDoes() {
        Activity front = host.start(new Intent(app, LoginAccountActivity.class));
        front = tap(host, front, R.id.qq_login);
        assertEquals("登录失败", toast());
        assertTrue(String.valueOf(front), front instanceof LoginAccountActivity);
        front = tap(host, front, R.id.login_phone);
        front = tap(host, front, R.id.qq_login);
        assertEquals("登录失败", toast());
        assertTrue(String.valueOf(front), front instanceof LoginPhoneActivity);
        assertEquals("0", UserSession.getUserId());
        assertEquals(0, broadcasts(UrlConstants.ACTION_LOGIN_SUCCESS).size());
    }

    /** A phone with WeChat: its package, signed with WeChat's certificate. */
    private void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature(WECHAT_CERTIFICATE)};
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    /** WeChat's answer to the sign-in request, sent to the app's WXEntryActivity as WeChat sends it. */
    private void answerFromWeChat(SendAuth.Req req, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        resp.state = req.state;
        resp.transaction = req.transaction;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
    }
}
