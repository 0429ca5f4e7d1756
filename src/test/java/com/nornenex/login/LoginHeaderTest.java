/*
 * Inflates the login_account layout in a plain Robolectric activity and checks that its
 * LoginHeader shows the title "账号登录" and the back image loaded from R.drawable.login_back.
 */
package com.nornenex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenex.account.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LoginHeaderTest {

    /**
     * A set-up Activity supplies the themed context the layout is inflated with.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private View inflate(int layout) {
        return LayoutInflater.from(activity).inflate(layout, null);
    }

    @Test
    public void loginScreenHeaderShowsItsTitleAndTheDefaultBackImage() {
        View screen = inflate(R.layout.login_account);
        LoginHeader header = (LoginHeader) screen.findViewById(R.id.loginHeader);
        assertNotNull(header);
        TextView title = (TextView) header.findViewById(R.id.login_title);
        assertEquals("账号登录", title.getText().toString());
        ImageView back = (ImageView) header.findViewById(R.id.login_back_img);
        // getCreatedFromResId reports which resource the drawable was built from, so this checks
        // the image without comparing bitmaps.
        assertEquals(R.drawable.login_back, Shadows.shadowOf(back.getDrawable()).getCreatedFromResId());
    }
}
