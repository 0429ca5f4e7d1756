package com.nornenex.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.nornenex.account.NetworkUtil;
import com.nornenex.account.R;
import com.nornenex.app.XXSYMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

@RunWith(ServerRunner.class)
public class StartTest {

    @Test
    public void launcherReachesTheBookCityWithTheServersChannels() {
        AppHost host = new AppHost();
        Activity front = host.start(host.launcherIntent());

        assertTrue(String.valueOf(front), front instanceof XXSYMainActivity);
        TabHost tabs = front.findViewById(android.R.id.tabhost);
        assertEquals("bookcity", tabs.getCurrentTabTag());
        List<String> channels = new ArrayList<>();
        collectTexts(front.findViewById(R.id.bookcity_pagerslidingtabstrip), channels);
        assertEquals("[精选, 男生, 女生, 书库]", channels.toString());
        // the strip was asked of the server, which the app keeps as its cache of the channel list
        assertTrue(NetworkUtil.readCache("bookcity_header", "nornenex").contains("男生"));
    }

    private static void collectTexts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
