/*
 * Shows and updates the listening notification, built from a RemoteViews layout with the book
 * title, chapter line, icon, and play, pause, next and close buttons. showNotify must run first:
 * it builds and stores the Notification. updateNotify only edits that stored notification's
 * content view, so it does nothing before showNotify or after cancel. Button taps go out as
 * package-scoped broadcasts, taps on the icon or name open ReadActivity, and getInstance lazily
 * creates one shared instance under a class lock.
 */
package com.nornenex.bookread.voice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.nornenex.account.R;
import com.nornenex.app.AppManager;
import com.nornenex.bookread.page.ReadActivity;
import com.nornenex.bookread.voice.bean.VoiceNotificationBean;
import com.nornenex.account.Logger;
import com.nornenex.account.Logger.LogConfig;

/**
 * 语音播放中的弹框及弹框中的事件处理
 */

public class VoiceNotification {
    /**
     * Shared instance, created on the first getInstance call that succeeds; a failed construction
     * leaves it null, so the next call tries again.
     */
    private static VoiceNotification instance;
    private NotificationManager notificationManager;
    private Context context;

    /**
     * Non-null exactly while a notification built by showNotify is active; cancel resets it, and
     * isShowing and updateNotify test it.
     */
    private Notification notification;

    private final static LogConfig logger = new LogConfig() {

        @Override
        public String tag() {
            return VoiceNotification.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    public VoiceNotification() {
        context = AppManager.getContext();
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns the singleton instance.
     */
    public static VoiceNotification getInstance() {
        // The whole check-and-create runs under the class lock, so concurrent first calls build
        // only one instance; if the constructor throws, null is returned.
        synchronized (VoiceNotification.class) {
            try {
                if (instance == null) {
                    instance = new VoiceNotification();
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
            return instance;
        }
    }

    /**
     * Removes the voice notification.
     */
    public void cancel() {
        if (notificationManager != null) {
            // Uses the same id as showNotify and updateNotify, so this removes that one
            // notification.
            notificationManager.cancel(R.id.read_voice_notification);
        }
        // Clearing the reference makes later updateNotify calls no-ops until showNotify runs
        // again.
        notification = null;
    }

    private void updateViewState(RemoteViews remoteViews, String viewState) {
        // Unknown states leave both buttons untouched; a null state would throw from the string
        // switch.
        switch (viewState) {
            case "playing":
                // pause button
                remoteViews.setViewVisibility(R.id.voice_pause, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.voice_play, View.INVISIBLE);
                break;
            case "pause":
                // play button
                remoteViews.setViewVisibility(R.id.voice_pause, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.voice_play, View.VISIBLE);
                break;
        }
    }

    private PendingIntent createActionIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("com.xxsy.controller.intent.action.VOICE_NOTIFATION_INTENT_KEY",
                "com.xxsy.controller.intent.action.VOICE_NOTIFATION_INTENT_VALUE");
        intent.setPackage(context.getPackageName());
        // Request code 0 and the same flags, so these broadcast PendingIntents differ only by
        // action. Extras are not part of that match. API 31 and later require the mutability flag.
        return PendingIntent.getBroadcast(context, 0, intent, immutableFlag());
    }

    private static int immutableFlag() {
        // FLAG_IMMUTABLE exists only from API 23, so older devices get no extra flag.
        return Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    public boolean isShowing() {
        return notification != null;
    }

    public void updateNotify(VoiceNotificationBean voiceNotificationBean, String voiceState) {
        //如果没有书，不显示语音工具栏
        if(voiceNotificationBean == null || notificationManager == null || notification == null) {
            return;
        }

        Logger.info(logger, "updateNotify: voiceNotificationBean.getIcon():" + voiceNotificationBean.getIcon() +
                          "voiceNotificationBean.getBookName():" + voiceNotificationBean.getTitle() +
                          "voiceNotificationBean.getChapterName():" + voiceNotificationBean.getContent());

        // Editing the stored contentView and notifying again with the same id redraws the
        // notification in place, keeping the icon and click intents set by showNotify.
        RemoteViews remoteViews = notification.contentView;
        remoteViews.setTextViewText(R.id.voice_bookname, voiceNotificationBean.getTitle());
        remoteViews.setTextViewText(R.id.voice_chaptername, voiceNotificationBean.getContent());
        updateViewState(remoteViews, voiceState);

        notificationManager.notify(R.id.read_voice_notification, notification);
    }

    public void showNotify(VoiceNotificationBean voiceNotificationBean) {
        if(voiceNotificationBean == null) {
            return;
        }
        Logger.info(logger, "showNotify: voiceNotificationBean.getIcon():" + voiceNotificationBean.getIcon() +
                "voiceNotificationBean.getBookName():" + voiceNotificationBean.getTitle() +
                "voiceNotificationBean.getChapterName():" + voiceNotificationBean.getContent());

        // Starts in the playing layout, with pause visible and play hidden, matching what
        // updateViewState does for "playing".
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.read_voice_notification);
        remoteViews.setImageViewBitmap(R.id.voice_icon, voiceNotificationBean.getIcon());
        remoteViews.setTextViewText(R.id.voice_bookname, voiceNotificationBean.getTitle());
        remoteViews.setTextViewText(R.id.voice_chaptername, voiceNotificationBean.getContent());
        remoteViews.setViewVisibility(R.id.voice_play, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.voice_pause, View.VISIBLE);

        remoteViews.setOnClickPendingIntent(R.id.voice_pause,
                createActionIntent(context, "com.xxsy.controller.intent.action.VOICE_PAUSE"));
        remoteViews.setOnClickPendingIntent(R.id.voice_play,
                createActionIntent(context, "com.xxsy.controller.intent.action.VOICE_PLAY"));
        remoteViews.setOnClickPendingIntent(R.id.voice_next,
                createActionIntent(context, "com.xxsy.controller.intent.action.VOICE_NEXT"));

        PendingIntent intent;
        Intent jumpIntent = new Intent("com.xxsy.controller.intent.action.VOICE_JUMPTO", null, context,
                ReadActivity.class);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
        // refreshes it instead of adding another; the icon and the name share it.
        intent = PendingIntent.getActivity(context, 0, jumpIntent, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
        remoteViews.setOnClickPendingIntent(R.id.voice_icon, intent);
        remoteViews.setOnClickPendingIntent(R.id.voice_name, intent);

        remoteViews.setOnClickPendingIntent(R.id.voice_close,
                createActionIntent(context, "com.xxsy.controller.intent.action.VOICE_CLOSE"));

        // From API 26 a notification shows only on a channel.
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel with an existing id does not duplicate it, so calling this on
            // every showNotify is harmless; the id must match the one passed to the builder below.
            notificationManager.createNotificationChannel(new NotificationChannel("voice", "听书",
                    NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "voice");
        builder.setContent(remoteViews).
                setWhen(System.currentTimeMillis())
                .setTicker(voiceNotificationBean.getTitle())
                .setOngoing(true)
                .setSmallIcon(R.drawable.logo);
        // Storing the built notification lets updateNotify and isShowing find it.
        notification = builder.build();
        // 不能移除
        notification.flags = Notification.FLAG_NO_CLEAR;
        notificationManager.notify(R.id.read_voice_notification, notification);
    }

}
