/*
 * Runs under ServerRunner, whose server answers the app's requests and exposes the image code it
 * drew and the SMS codes it sent. The first test registers a new phone user through WebWrapper. It
 * then walks the three find-password screens from the shelf's login button, checking each
 * validation toast, and finally signs in with the new password. The second test covers an account
 * with no phone, an unknown name, and step 2 opened with no stored user.
 */
package com.nornenex.login;

import static com.nornenex.login.LoginSteps.tap;
import static com.nornenex.login.LoginSteps.toast;
import static com.nornenex.login.LoginSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.nornenex.account.BookDbHelper;
import com.nornenex.account.R;
import com.nornenex.account.UserSession;
import com.nornenex.app.XXSYMainActivity;
import com.nornenex.app.webservice.WebWrapper;
import com.nornenex.start.AppHost;
import com.nornenex.start.ServerRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(ServerRunner.class)
public class FindPasswordTest {

    private final AppHost host = new AppHost();

    @Test
    public void passwordFoundInThreeStepsThenUsedToSignIn() throws Exception {
        // "137" plus eight zero-padded random digits gives an 11-digit number and, most likely, a
        // new user on each run. For example, 5 becomes "13700000005".
        String mobile = String.format(Locale.US, "137%08d", new Random().nextInt(100000000));
        registerByPhone(mobile, "first111");

        Activity front = LoginSteps.openLoginFromShelf(host);
        front = tap(host, front, R.id.forget_password);
        assertTrue(String.valueOf(front), front instanceof FindPwStep1Activity);
        tap(host, front, R.id.findpw_step_1);
        assertEquals("请输入用户名", toast());
        type(front, R.id.name_editText, mobile);
        front = tap(host, front, R.id.findpw_step_1);

        assertTrue(String.valueOf(front), front instanceof FindPwStep2Activity);
        // The number is masked as its first three digits, four stars and its last four:
        // "13712345678" is shown as "137****5678".
        assertEquals(mobile.substring(0, 3) + "****" + mobile.substring(7) + "（绑定的手机号码）",
                ((EditText) front.findViewById(R.id.name)).getText().toString());
        tap(host, front, R.id.msg_code_get);
        assertEquals("请输入图片验证码", toast());
        String drawn = ServerRunner.server().getImageCode();
        assertNotNull("step 2 shows a picture from the server", drawn);
        // Picks "0001" if the drawn code is "0000" and "0000" otherwise, so the typed code is
        // always wrong.
        type(front, R.id.img_code_input, drawn.equals("0000") ? "0001" : "0000");
        tap(host, front, R.id.msg_code_get);
        assertEquals("输入的图片验证码错误", toast());
        type(front, R.id.img_code_input, ServerRunner.server().getImageCode());
        tap(host, front, R.id.msg_code_get);
        assertEquals("短信验证码已发送", toast());
        // The SMS code is read from the server's record of what it sent to this number.
        String sms = ServerRunner.server().getSentCode(mobile);
        tap(host, front, R.id.next);
        assertEquals("请输入短信验证码", toast());
        // Like the image code, the typed SMS code is chosen so that it never equals the real one.
        type(front, R.id.msg_code_input, sms.equals("000000") ? "000001" : "000000");
        tap(host, front, R.id.next);
        assertEquals("验证码错误", toast());
        type(front, R.id.msg_code_input, sms);
        front = tap(host, front, R.id.next);

        assertTrue(String.valueOf(front), front instanceof FindPwStep3Activity);
        type(front, R.id.login_set_pw, "second222");
        type(front, R.id.login_set_pw_again, "second223");
        tap(host, front, R.id.login_ok);
        assertEquals("两次密码不一致", toast());
        type(front, R.id.login_set_pw_again, "second222");
        front = tap(host, front, R.id.login_ok);
        assertEquals("密码修改成功，请重新登录", toast());
        // After a successful reset the stored find-password user is replaced by one with an empty
        // Uid.
        assertEquals("the found user is dropped", "", BookDbHelper.getFindPasswordUser().Uid);

        // back on the login screen, the new password signs in
        assertTrue(String.valueOf(front), front instanceof LoginAccountActivity);
        type(front, R.id.account_name, mobile);
        type(front, R.id.password_input, "second222");
        front = tap(host, front, R.id.login_btn);
        assertTrue(String.valueOf(front), front instanceof XXSYMainActivity);
        assertEquals(mobile, UserSession.getUser().Mobile);
    }

    @Test
    public void anAccountWithoutAPhoneStopsAtStepOneAndStepTwoNeedsItsUser() {
        Activity front = host.start(new Intent(RuntimeEnvironment.getApplication(), FindPwStep1Activity.class));
        type(front, R.id.name_editText, "reader03");
        front = tap(host, front, R.id.findpw_step_1);
        assertEquals("该账户未绑定手机号,请联系在线客服", toast());
        assertTrue(String.valueOf(front), front instanceof FindPwStep1Activity);
        type(front, R.id.name_editText, "nobody99");
        tap(host, front, R.id.findpw_step_1);
        assertEquals("用户不存在", toast());

        // The stored user is cleared and step 1 finished, so step 2 opens with nothing to work on.
        BookDbHelper.clearFindPasswordUser();
        front.finish();
        front = host.start(new Intent(RuntimeEnvironment.getApplication(), FindPwStep2Activity.class));
        assertEquals("用户信息有误，请重试", toast());
        // Step 2 does not stay open: the toast appears and host.start gives back null.
        assertNull(front);
    }

    /** A user with a bound phone and a password, signed up through the app's own requests. */
    private static void registerByPhone(String mobile, String password) throws InterruptedException {
        // Each WebWrapper call answers through a callback, so a latch with a 10-second limit makes
        // each step wait for it. The login code has to be sent before the server holds a code to
        // read back.
        final CountDownLatch sent = new CountDownLatch(1);
        WebWrapper.getLoginCode(new WebWrapper.GetLoginCodeReq(mobile, 0, ""), new WebWrapper.GetLoginCodeCb() {
            @Override
            public void onGetLoginCode(int resultCode, WebWrapper.GetLoginCodeRsp data) {
                sent.countDown();
            }
        });
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        final CountDownLatch done = new CountDownLatch(1);
        // Starts at -1, so a null response keeps the check failing. Only a server Code of 0 counts
        // as registered.
        final int[] code = {-1};
        WebWrapper.loginByCode(new WebWrapper.LoginByCodeReq(mobile, ServerRunner.server().getSentCode(mobile), password),
                new WebWrapper.LoginByCodeCb() {
                    @Override
                    public void onLoginByCode(int resultCode, WebWrapper.LoginByCodeRsp data) {
                        code[0] = data == null ? -1 : data.Code;
                        done.countDown();
                    }
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(0, code[0]);
    }
}
