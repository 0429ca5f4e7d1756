package com.nornenex.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TabHost;

import com.nornenex.account.R;
import com.nornenex.start.AppHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** What a user does on the account screens: open them from the shelf, type, tap. */
public final class LoginSteps {

    private LoginSteps() {
    }

    /** The app from its launcher, the bookshelf tab, then the favourites' login button. */
    static Activity openLoginFromShelf(AppHost host) {
        Activity front = host.start(host.launcherIntent());
        ((TabHost) front.findViewById(android.R.id.tabhost)).setCurrentTabByTag("bookshelf");
        front = host.settle();
        return tap(host, front, R.id.not_login_btn);
    }

    /** Signs in on the login screen with the name and password; returns the activity then in front. */
    public static Activity signIn(AppHost host, String name, String password) {
        Activity login = host.start(new Intent(RuntimeEnvironment.getApplication(), LoginAccountActivity.class));
        type(login, R.id.account_name, name);
        type(login, R.id.password_input, password);
        return tap(host, login, R.id.login_btn);
    }

    /** Taps the view and lets the app settle; returns the activity then in front. */
    static Activity tap(AppHost host, Activity activity, int id) {
        activity.findViewById(id).performClick();
        return host.settle();
    }

    static void type(Activity activity, int id, CharSequence text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The broadcasts the app has sent with this action, oldest first. */
    static List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }
}
