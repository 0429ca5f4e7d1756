package com.nornenex.app;

import android.os.Environment;

import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.nornenex.account.MessageBus;
import com.nornenex.bookread.page.ReaderSettings;
import com.nornenex.bookread.voice.VoiceNotification;
import com.nornenex.start.ShownToasts;
import com.nornenex.theme.SkinLoader;
import com.nornenex.theme.SkinStorage;
import com.nornenex.wxapi.WXEntryActivity;

import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/**
 * What a phone gives every start of the app and one JVM running many Robolectric tests does not:
 * the statics left by the app of an earlier test (its main screen counted as alive, singletons
 * holding that test's context, files and database, screens still listening on the message bus)
 * are gone, and the phone's shared storage is mounted. NewProcessApplication, the tests'
 * application (robolectric.properties), calls it before the app's init.
 */
public final class NewProcess {

    private NewProcess() {
    }

    public static void begin() {
        XXSYMainActivity.isMainActivityAlive = false;
        WXEntryActivity.wxLoginPending = 0;
        ReaderSettings.resetInstance();
        DatabaseHelper database = (DatabaseHelper) get(AppManager.class, "weakHandler");
        if (database != null) {
            database.close();
        }
        clear(AppManager.class, "weakHandler");
        clear(AppManager.class, "listeners");
        clear(SkinStorage.class, "instance");
        clear(SkinLoader.class, "instance");
        clear(CrashHandler.class, "instance");
        clear(VoiceNotification.class, "instance");
        clear(SpeechSynthesizer.class, "synthesizer");
        clear(SpeechUtility.class, "utility");
        try {
            clear(Class.forName("com.nornenex.account.ToastUtil$ToastDisplay"), "toast");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ((List<?>) get(MessageBus.class, "listeners")).clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShownToasts.reset();
    }

    private static Object get(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
