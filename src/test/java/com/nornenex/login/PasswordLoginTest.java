/*
 * Signs in through the password login screen against the ServerRunner server and checks what the
 * sign-in leaves behind. That covers the UserSession user and id, the session string from
 * describe(), and the ACTION_LOGIN_SUCCESS broadcast. The first test covers the validation toasts
 * and a successful login started from the shelf. The second covers the image code that follows
 * three wrong passwords. The third covers the route where the server sends the user to a web
 * verify page and the page's JavaScript bridge completes the login.
 */
package com.nornenex.login;

import static com.nornenex.login.LoginSteps.broadcasts;
import static com.nornenex.login.LoginSteps.tap;
import static com.nornenex.login.LoginSteps.toast;
import static com.nornenex.login.LoginSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.nornenex.account.R;
import com.nornenex.account.UrlConstants;
import com.nornenex.account.UserSession;
import com.nornenex.app.XXSYMainActivity;
import com.nornenex.app.webservice.Entity;
import com.nornenex.javascript.JavascriptAction;
import com.nornenex.start.AppHost;
import com.nornenex.start.ServerRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

@RunWith(ServerRunner.class)
public class PasswordLoginTest {

    private final AppHost host = new AppHost();

    @Test
    public void passwordLoginFromTheShelfSignsInAndTheFavouritesReload() {
        Activity front = LoginSteps.openLoginFromShelf(host);
        assertTrue(String.valueOf(front), front instanceof LoginAccountActivity);

        // Both fields are empty here, and the name is checked before the password.
        tap(host, front, R.id.login_btn);
        assertEquals("请输入用户名", toast());
        type(front, R.id.account_name, "reader01");
        tap(host, front, R.id.login_btn);
        assertEquals("请输入账户密码", toast());
        type(front, R.id.password_input, "read000000");
        tap(host, front, R.id.login_btn);
        assertEquals("用户名或密码错误", toast());
        // A failed login leaves the user id at "0".
        assertEquals("0", UserSession.getUserId());

        type(front, R.id.password_input, "read123456");
        front = tap(host, front, R.id.login_btn);

        assertTrue(String.valueOf(front), front instanceof XXSYMainActivity);
        assertEquals("登录成功", toast());
        Entity.User user = UserSession.getUser();
        assertEquals("10001", user.Id);
        assertEquals("reader01", user.Nickname);
        assertTrue(user.bLogin);
        assertTrue(user.bMonMedal);
        // After sign-in the session description is no longer "0".
        assertNotEquals("0", UserSession.describe(RuntimeEnvironment.getApplication()));
        List<Intent> sent = broadcasts(UrlConstants.ACTION_LOGIN_SUCCESS);
        // Exactly one success broadcast is sent, carrying to_login_page_src = -1.
        assertEquals(1, sent.size());
        assertEquals(-1, sent.get(0).getIntExtra("to_login_page_src", 0));
        // the favourites heard the login message: the login prompt is gone
        assertEquals(View.GONE, front.findViewById(R.id.not_login).getVisibility());
    }

    @Test
    public void threeWrongPasswordsBringTheImageCode() {
        Activity front = host.start(new Intent(RuntimeEnvironment.getApplication(), LoginAccountActivity.class));
        type(front, R.id.account_name, "reader02");
        type(front, R.id.password_input, "read000000");
        // Three wrong passwords each get the ordinary error. The fourth tap asks for the image
        // code and shows its input row instead of trying to sign in.
        for (int i = 0; i < 3; i++) {
            tap(host, front, R.id.login_btn);
            assertEquals("用户名或密码错误", toast());
        }
        tap(host, front, R.id.login_btn);
        assertEquals("请输入图形验证码", toast());
        assertEquals(View.VISIBLE, front.findViewById(R.id.img_code_layout).getVisibility());
        String drawn = ServerRunner.server().getImageCode();
        assertNotNull("the picture is asked of the server", drawn);

        // A password is typed but the image field is still empty, so the screen asks for the code
        // before sending anything.
        type(front, R.id.password_input, "read234567");
        tap(host, front, R.id.login_btn);
        assertEquals("请输入图片验证码", toast());
        // The code is chosen so that it never equals the drawn one.
        type(front, R.id.img_code_input, drawn.equals("0000") ? "0001" : "0000");
        tap(host, front, R.id.login_btn);
        assertEquals("输入的图形验证码错误", toast());
        assertEquals("0", UserSession.getUserId());
        // a wrong code brings a fresh picture
        String fresh = ServerRunner.server().getImageCode();
        assertNotNull(fresh);

        type(front, R.id.img_code_input, fresh);
        front = tap(host, front, R.id.login_btn);
        // With the fresh code and the right password, reader02 signs in as 10002 and the login
        // screen goes away.
        assertEquals("10002", UserSession.getUserId());
        assertFalse(front instanceof LoginAccountActivity);
    }

    @Test
    public void theWebVerifyPageCompletesTheLoginItAsksFor() {
        Activity login = host.start(new Intent(RuntimeEnvironment.getApplication(), LoginAccountActivity.class));
        type(login, R.id.account_name, "reader04");
        type(login, R.id.password_input, "read456789");
        Activity front = tap(host, login, R.id.login_btn);

        // code 11: the verify page opens on the ticket, with the app's headers
        assertTrue(String.valueOf(front), front instanceof XXSYWebBindingActivity);
        WebView web = findWebView(front.getWindow().getDecorView());
        ShadowWebView page = shadowOf(web);
        // The verify page is loaded from the server's own address at /acount/LoginVerify with a
        // ticket query.
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().startsWith(
                ServerRunner.server().getAddress() + "/acount/LoginVerify?ticket="));
        // The load carries the app's xxsysite header with the value "6". No user is signed in yet
        // at this point.
        assertEquals("6", page.getLastAdditionalHttpHeaders().get("xxsysite"));
        assertEquals("0", UserSession.getUserId());

        // the page signs the user in, as its script would
        JavascriptAction bridge = (JavascriptAction) page.getJavascriptInterface(UrlConstants.JS_INTERFACE_NAME);
        // The bridge is called directly with the user as JSON, the session string and 1, in place
        // of the page's script. The verify screen then finishes itself.
        bridge.webLoginSuccess("{\"Id\":\"10004\",\"Nickname\":\"reader04\",\"Level\":1}", "verify-session", 1);
        host.settle();
        assertTrue(front.isFinishing());
        // Hands the verify screen's result code and intent to the login screen by hand, as the
        // system would do when a screen started for a result finishes. The request intent carries
        // the page URL under web_activity_url.
        shadowOf(login).receiveResult(new Intent(login, XXSYWebBindingActivity.class)
                        .putExtra("web_activity_url", page.getLastLoadedUrl()),
                shadowOf(front).getResultCode(), shadowOf(front).getResultIntent());
        front = host.settle();

        // Once the result arrives, no screen may be left in front, or one that is not the login
        // screen.
        assertTrue(String.valueOf(front), front == null || !(front instanceof LoginAccountActivity));
        assertEquals("10004", UserSession.getUserId());
        assertEquals("verify-session", UserSession.describe(RuntimeEnvironment.getApplication()));
        // The user from the page's JSON and its session string are now current, and exactly one
        // success broadcast was sent.
        assertEquals(1, broadcasts(UrlConstants.ACTION_LOGIN_SUCCESS).size());
    }

    /** The web view a web screen shows. */
    static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
