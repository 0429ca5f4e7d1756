package com.nornenex.start;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The app's start, as a phone's host does it (run it with `mvn -Pstart verify`, see README):
 * the stand-in server first, then the launcher activity, then whatever the app starts. Prints
 * the activity in front, its view tree and the toasts, and draws the window to target/screen.png.
 * System properties open what a user opens from outside the app:
 * start.file (a file shown with a VIEW intent, as another app would), start.url (the deep link
 * ?url=), start.tab (a tab of the main screen, tapped once it shows); start.log=true prints the
 * app's log.
 */
@RunWith(ServerRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("start.log")) {
            ShadowLog.stream = System.out;
        }
        AppHost host = new AppHost();
        Intent intent = host.launcherIntent();
        String file = System.getProperty("start.file");
        String url = System.getProperty("start.url");
        if (file != null && !file.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(file).getAbsoluteFile()), "*/*");
        } else if (url != null && !url.isEmpty()) {
            intent = host.linkIntent("nornenex://open?url=" + Uri.encode(url));
        }
        Activity front = host.start(intent);
        String tab = System.getProperty("start.tab");
        if (front != null && tab != null && !tab.isEmpty()) {
            TabHost tabs = front.findViewById(android.R.id.tabhost);
            if (tabs != null) {
                tabs.setCurrentTabByTag(tab);
                front = host.settle();
            }
        }
        System.out.println("[host] server: " + ServerRunner.server().getAddress());
        if (front == null) {
            System.out.println("[host] no activity is left");
            return;
        }
        System.out.println("[host] in front: " + front.getClass().getName());
        System.out.println(AppHost.viewTree(front.getWindow().getDecorView()));
        for (String toast : host.toasts()) {
            System.out.println("[host] toast: " + toast);
        }
        File picture = new File("target/screen.png");
        AppHost.savePicture(front, picture);
        System.out.println("[host] picture: " + picture.getAbsolutePath());
    }
}
