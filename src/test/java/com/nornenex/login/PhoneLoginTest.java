/*
 * Drives the phone-number sign-in screens against the server that ServerRunner starts. Taps and
 * typing go through LoginSteps, and results are read from toasts, UserSession and the recorded
 * login broadcasts. The first test works through the refusals (no number, a short number, no code,
 * a wrong code) and then signs in an existing account with the code the server recorded. The
 * new-user test follows the server's answer into password setup and checks that the launch extra
 * reaches the login broadcast. Each step acts on the activity the previous tap left in front.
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

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.account.UrlConstants;
import com.nornenex.account.UserSession;
import com.nornenex.app.XXSYMainActivity;
import com.nornenex.app.webservice.Entity;
import com.nornenex.start.AppHost;
import com.nornenex.start.ServerRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;
import java.util.Random;

@RunWith(ServerRunner.class)
public class PhoneLoginTest {

    /**
     * JUnit creates a fresh instance for each test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    @Test
    public void phoneCodeAskedForTypedAndSignedIn() {
        Activity front = LoginSteps.openLoginFromShelf(host);
        // tap returns whichever activity is in front after the click, which is why front is
        // reassigned after every tap that can navigate.
        front = tap(host, front, R.id.login_phone);
        assertTrue(String.valueOf(front), front instanceof LoginPhoneActivity);

        // The phone field is still empty here, so the missing-number refusal is expected.
        tap(host, front, R.id.msg_code_get);
        assertEquals("请输入手机号码", toast());
        // Seven digits is short of a full mobile number, so the request is refused with the
        // correct-number message rather than sent.
        type(front, R.id.phone_input_et, "1380000");
        tap(host, front, R.id.msg_code_get);
        assertEquals("请输入正确的手机号码", toast());
        // a refused request unlocks the button at once
        assertEquals("获取短信验证码", ((TextView) front.findViewById(R.id.msg_code_get)).getText().toString());

        // An eleven-digit number is accepted, and the send starts the countdown, which is why the
        // button's text then ends with the seconds suffix.
        type(front, R.id.phone_input_et, "13800000002");
        tap(host, front, R.id.msg_code_get);
        assertEquals("验证码发送成功", toast());
        assertTrue(((TextView) front.findViewById(R.id.msg_code_get)).getText().toString().endsWith("秒"));
        // The server keeps the code it sent for each mobile, so reading it back here replaces
        // reading the SMS.
        String code = ServerRunner.server().getSentCode("13800000002");
        assertNotNull(code);

        tap(host, front, R.id.login_btn);
        assertEquals("请输入短信验证码", toast());
        // Picks a six-digit value that always differs from the real code: if the sent code is
        // 000000 the wrong one is 000001, otherwise it is 000000.
        type(front, R.id.msg_code_input, code.equals("000000") ? "000001" : "000000");
        tap(host, front, R.id.login_btn);
        assertEquals("验证码错误", toast());
        type(front, R.id.msg_code_input, code);
        front = tap(host, front, R.id.login_btn);

        assertTrue(String.valueOf(front), front instanceof XXSYMainActivity);
        assertEquals("登录成功", toast());
        Entity.User user = UserSession.getUser();
        // 10002 is the account already tied to this mobile, so a known user is signed in directly
        // and never sees password setup.
        assertEquals("10002", user.Id);
        assertEquals("13800000002", user.Mobile);
        // Exactly one login broadcast; a second would mean the success path fired twice.
        assertEquals(1, broadcasts(UrlConstants.ACTION_LOGIN_SUCCESS).size());
        // the book city heard the login too: a new user gets the welfare entry
        assertEquals(View.VISIBLE, front.findViewById(R.id.welfare_img).getVisibility());
    }

    @Test
    public void aRefusedPasswordSetupShowsTheServersMessage() {
        // Opens password setup directly with a code that was never sent to this number, so the
        // server refuses the password.
        Activity front = host.start(new Intent(RuntimeEnvironment.getApplication(), LoginSetPWActivity.class)
                .putExtra("phoneNumb", "13912340000").putExtra("msgCode", "not-sent"));
        type(front, R.id.password_set_input, "pass1234");
        front = tap(host, front, R.id.password_sure);
        assertEquals("验证码错误", toast());
        assertTrue(String.valueOf(front), front instanceof LoginSetPWActivity);
        // The session reports user id 0 while no one is signed in, so the refusal left the session
        // unchanged.
        assertEquals("0", UserSession.getUserId());
    }

    @Test
    public void newPhoneUserSetsAPasswordAndTheReadersMarkGoesAlong() {
        // the reader opens the login with its mark, as ReadViewActions does
        Activity front = host.start(new Intent(RuntimeEnvironment.getApplication(), LoginAccountActivity.class)
                .putExtra("to_login_page_src", 101));
        // The extra 101 put on the account screen must survive the hop to the phone screen and to
        // password setup, as the last assertion checks.
        front = tap(host, front, R.id.login_phone);
        // Builds a random 139 mobile from eight zero-padded digits, for example 42 gives
        // 13900000042, so it is very unlikely to exist on the server and takes the new-user path;
        // Locale.US keeps the digits ASCII.
        String mobile = String.format(Locale.US, "139%08d", new Random().nextInt(100000000));
        type(front, R.id.phone_input_et, mobile);
        tap(host, front, R.id.msg_code_get);
        type(front, R.id.msg_code_input, ServerRunner.server().getSentCode(mobile));
        front = tap(host, front, R.id.login_btn);

        assertTrue(String.valueOf(front), front instanceof LoginSetPWActivity);
        assertEquals("您是新用户，请设置登录密码", toast());
        // No session yet: the account only exists once a password is set.
        assertEquals("0", UserSession.getUserId());
        // Confirming with an empty password field is refused before any request.
        tap(host, front, R.id.password_sure);
        assertEquals("设置密码不能为空", toast());
        type(front, R.id.password_set_input, "pass1234");
        front = tap(host, front, R.id.password_sure);

        assertFalse(front instanceof LoginSetPWActivity);
        Entity.User user = UserSession.getUser();
        assertNotEquals("0", user.Id);
        assertEquals(mobile, user.Mobile);
        assertTrue(user.bLogin);
        List<Intent> sent = broadcasts(UrlConstants.ACTION_LOGIN_SUCCESS);
        assertEquals(1, sent.size());
        // The -1 default makes a missing extra fail the check instead of passing as some other
        // value.
        assertEquals(101, sent.get(0).getIntExtra("to_login_page_src", -1));
    }
}
