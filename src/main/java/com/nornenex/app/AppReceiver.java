/*
 * Listens for the "action.xxsy.sms.send" broadcast and shows a toast according to the result code
 * set by its sender. register builds the filter and registers the single static instance on
 * AppManager's context. onReceive unregisters after handling one matching broadcast, so register
 * must be called again before each send. Errors in all three paths are printed, never thrown.
 */
package com.nornenex.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import com.nornenex.account.Logger;
import com.nornenex.account.Logger.LogConfig;
import com.nornenex.account.ToastUtil;

public class AppReceiver extends BroadcastReceiver {
    private static IntentFilter smsFilter;
    /**
     * One shared instance, so unregister removes exactly the receiver that register added.
     */
    private static AppReceiver instance = new AppReceiver();
    private static final LogConfig logger = new LogConfig() {

        @Override
        public int logLevel() {
            return 0;
        }

        @Override
        public String tag() {
            return AppReceiver.class.getSimpleName();
        }
    };

    public static void register() {
        // 注册广播：短信发送结果
        try {
            smsFilter = new IntentFilter();
            smsFilter.addAction("action.xxsy.sms.send");
            // Depends on AppManager's context being set; a failure here is caught below and only
            // printed.
            AppManager.getContext().registerReceiver(instance, smsFilter);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void unregister() {
        try {
            // 注销广播：短信发送结果
            AppManager.getContext().unregisterReceiver(instance);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(logger, "onReceive----->");
        try {
            // A missing intent or action ends handling quietly.
            if (intent == null || intent.getAction() == null) {
                return;
            }

            if ("action.xxsy.sms.send".equals(intent.getAction())) {
                Logger.d(logger, "onReceive----->action: " + "action.xxsy.sms.send");
                // Only success and generic failure produce a toast; radio-off, null-PDU and any
                // other code show nothing.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        ToastUtil.show("短信已发送");
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        ToastUtil.show("短信发送失败");
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        break;
                }
                // Runs for every result of this action, so at most one result is handled per
                // registration.
                unregister();
            }
        } catch (Throwable e) {
            // Catching Throwable keeps any failure from escaping onReceive.
            e.printStackTrace();
        }
    }

}
