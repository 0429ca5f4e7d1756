package com.nornenex.bookread.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.iflytek.cloud.SpeechSynthesizer;
import com.nornenex.account.R;
import com.nornenex.bookread.page.BookReadModel;
import com.nornenex.bookread.page.ReadActivity;
import com.nornenex.bookread.page.ReadParams;
import com.nornenex.bookread.page.ReaderSettings;
import com.nornenex.bookread.updown.ReaderSteps;
import com.nornenex.bookread.view.ReadView;
import com.nornenex.bookread.view.menu.WindowVoiceReadMenu;
import com.nornenex.start.AppHost;
import com.nornenex.start.ServerRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

@RunWith(ServerRunner.class)
public class VoiceReadingTest {

    private final ReaderSteps steps = new ReaderSteps();
    private final Application app = RuntimeEnvironment.getApplication();
    private ReadActivity reader;

    @Before
    public void phoneStateAllowed() {
        // the user allowed the app to know of calls, which the voice service listens for
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void closeApp() {
        steps.host.closeAll();
    }

    @Test
    public void voiceReadsThePageLineByLineTurnsThePageAndObeysItsMenu() throws Exception {
        startVoice("青云剑歌");
        ReadView page = AppHost.findView(reader.getWindow().getDecorView(), ReadView.class);
        assertTrue(page.isVoiceOpen());
        assertNotNull(ReaderSteps.field(page, "selectedLineAreas"));
        assertEquals("第一章 断剑", spoken());
        assertEquals("[青云剑歌, 第一章 断剑]", notificationTexts().toString());
        assertTrue(notificationButton(R.id.voice_pause));

        // the lines are read in turn; after the page's last line the next page (here the next
        // chapter, fetched from the site) is shown and read
        steps.idle(3000);
        assertTrue(spoken().startsWith("青云山下"));
        readUntil("第二章 下山");
        assertTrue(page.isVoiceOpen());
        assertEquals("[青云剑歌, 第二章 下山]", notificationTexts().toString());

        // a tap on the page opens the voice menu, with the engine's speakers, the saved one checked
        steps.tap(page, 0.5f, 0.5f, 300);
        WindowVoiceReadMenu menu = AppHost.findView(reader.getWindow().getDecorView(), WindowVoiceReadMenu.class);
        assertNotNull(menu);
        CheckBox xiaoyan = (CheckBox) AppHost.findByText(menu, "小燕");
        CheckBox xiaofeng = (CheckBox) AppHost.findByText(menu, "小峰");
        assertTrue(xiaoyan.isChecked());
        assertFalse(xiaofeng.isChecked());

        // pause holds the line, play goes on from it
        menu.findViewById(R.id.read_menu_voice_play_pause).performClick();
        steps.idle(300);
        assertFalse(reader.isOrientationLocked());
        assertTrue(notificationButton(R.id.voice_play));
        String held = spoken();
        int heldAt = (Integer) ReaderSteps.field(engine(), "position");
        steps.idle(2000);
        assertEquals(heldAt, ReaderSteps.field(engine(), "position"));
        menu.findViewById(R.id.read_menu_voice_play_pause).performClick();
        steps.idle(1000);
        assertTrue(reader.isOrientationLocked());
        assertTrue(notificationButton(R.id.voice_pause));
        assertEquals(held, spoken());

        // another speaker and another speed are kept and the engine speaks with them
        xiaofeng.performClick();
        steps.idle(300);
        assertEquals("xiaofeng", ReaderSettings.getInstance().getVoiceSpeech());
        assertEquals("xiaofeng", parameters().get("voice_name"));
        SeekBar speed = menu.findViewById(R.id.read_menu_voice_seekbar);
        speed.setProgress(5);
        // the finger lifts off the bar
        ((SeekBar.OnSeekBarChangeListener) ReaderSteps.field(speed, "mOnSeekBarChangeListener")).onStopTrackingTouch(speed);
        steps.idle(300);
        assertEquals(80, ReaderSettings.getInstance().getVoiceSpeed());
        assertEquals("80", parameters().get("speed"));

        // the previous-chapter button skips back a chapter and reads it
        menu.findViewById(R.id.read_menu_voice_previous).performClick();
        steps.idle(300);
        steps.awaitLoaded(model());
        steps.idle(300);
        assertEquals("第一章 断剑", model().getReadParams().getChapterName());
        assertTrue(page.isVoiceOpen());
        assertTrue(reader.isOrientationLocked());

        // stop: the voice mode ends and its notification goes
        menu.findViewById(R.id.read_menu_close_voice_service).performClick();
        steps.idle(500);
        assertFalse(page.isVoiceOpen());
        assertEquals(1, Collections.frequency(steps.host.toasts(), "已退出听书模式"));
        assertNull(notification());
    }

    @Test
    public void theNotificationButtonsDriveTheVoiceAndACallPausesItUntilItEnds() throws Exception {
        startVoice("长安月下");
        steps.idle(2000);

        // a call rings: the reading stops (muted) until the call is over, then goes on
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
        steps.idle(300);
        assertFalse(reader.isOrientationLocked());
        String line = spoken();
        int heldAt = (Integer) ReaderSteps.field(engine(), "position");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "10086");
        steps.idle(2000);
        assertFalse(reader.isOrientationLocked());
        assertEquals(heldAt, ReaderSteps.field(engine(), "position"));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        steps.idle(1000);
        assertTrue(reader.isOrientationLocked());
        // the line the call broke off is read again
        assertEquals(line, spoken());
        assertEquals(String.valueOf(ReaderSettings.getInstance().getVoiceVolume()), parameters().get("volume"));

        // the notification's icon brings back the one reader, which reads on
        notificationView().findViewById(R.id.voice_icon).performClick();
        assertSame(reader, steps.host.settle());
        assertTrue(AppHost.findView(reader.getWindow().getDecorView(), ReadView.class).isVoiceOpen());
        assertTrue(reader.isOrientationLocked());

        // the notification's buttons: pause, play, next chapter, close
        pressNotification(R.id.voice_pause);
        assertFalse(reader.isOrientationLocked());
        assertTrue(notificationButton(R.id.voice_play));
        pressNotification(R.id.voice_play);
        assertTrue(reader.isOrientationLocked());
        assertTrue(notificationButton(R.id.voice_pause));
        pressNotification(R.id.voice_next);
        steps.awaitLoaded(model());
        steps.idle(300);
        assertEquals("第二章 旧宅", model().getReadParams().getChapterName());
        assertTrue(reader.isOrientationLocked());
        pressNotification(R.id.voice_close);
        assertFalse(AppHost.findView(reader.getWindow().getDecorView(), ReadView.class).isVoiceOpen());
        assertNull(notification());
    }

    @Test
    public void voiceFromTheUpDownReaderReadsInPagesStopsAtALockedChapterAndHandsTheListBack() throws Exception {
        steps.openShelf();
        com.nornenex.bookread.page.ReadSettings.getInstance().setPageMode(
                com.nornenex.bookread.view.PageTurnMode.MODE_UPDOWN.ordinal());
        reader = (ReadActivity) steps.openBook("长安月下");
        assertNotNull(reader.findViewById(R.id.upAndDownExpandableListView));
        voiceFromTheMenu();
        steps.host.settle();

        // the scrolling list gives way to pages while the voice reads
        ReadView page = AppHost.findView(reader.getWindow().getDecorView(), ReadView.class);
        assertNotNull(page);
        assertNull(reader.findViewById(R.id.upAndDownExpandableListView));
        assertTrue(page.isVoiceOpen());
        assertTrue(reader.isOrientationLocked());

        // the third chapter is VIP: a guest hears why it can't be read, and the voice stops
        for (int i = 0; i < 120 && !"章节需要登录订阅后才能阅读".equals(spoken()); i++) {
            steps.idle(1000);
            steps.awaitLoaded(model());
        }
        assertEquals("第三章 月下", model().getReadParams().getChapterName());
        for (int i = 0; i < 60 && notification() != null; i++) {
            steps.idle(1000);
        }
        steps.host.settle();
        assertNull(notification());
        assertEquals(1, Collections.frequency(steps.host.toasts(), "已退出听书模式"));
        // the reader is back in up-down mode
        assertNotNull(reader.findViewById(R.id.upAndDownExpandableListView));
        assertEquals(com.nornenex.bookread.view.PageTurnMode.MODE_UPDOWN.ordinal(),
                com.nornenex.bookread.page.ReadSettings.getInstance().getPageMode());

        // at the next start, another book's voice, from up-down mode, and a file shown by another app
        // meanwhile: it opens in the one reader, the voice closed
        steps.host.closeAll();
        steps.openShelf();
        reader = (ReadActivity) steps.openBook("青云剑歌");
        voiceFromTheMenu();
        steps.idle(1000);
        assertNotNull(notification());
        File txt = new File(Environment.getExternalStorageDirectory(), "Download/夜航.txt");
        txt.getParentFile().mkdirs();
        Files.write(txt.toPath(), "第一章 出发\n夜色很深。\n".getBytes(StandardCharsets.UTF_8));
        int toasts = steps.host.toasts().size();
        steps.host.start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(txt), "*/*"));
        assertTrue(reader.isDestroyed());
        assertTrue(String.valueOf(steps.host.front()), steps.host.front() instanceof ReadActivity);
        ReadParams opened = (ReadParams) steps.host.front().getIntent().getSerializableExtra("params");
        assertEquals(txt.getPath(), opened.getPath());
        assertNull(notification());
        // the up-down choice is given back before the new reader starts
        assertNotNull(steps.host.front().findViewById(R.id.upAndDownExpandableListView));
        assertEquals(com.nornenex.bookread.view.PageTurnMode.MODE_UPDOWN.ordinal(),
                com.nornenex.bookread.page.ReadSettings.getInstance().getPageMode());
        assertEquals(1, Collections.frequency(steps.host.toasts().subList(toasts, steps.host.toasts().size()), "已退出听书模式"));
    }

    private void pressNotification(int id) {
        notificationView().findViewById(id).performClick();
        steps.idle(500);
    }

    /** Opens the book from the shelf and starts voice reading from the reader's menu. */
    private void startVoice(String book) {
        steps.openShelf();
        reader = (ReadActivity) steps.openBook(book);
        voiceFromTheMenu();
        steps.idle(1000);
    }

    /** A tap in the middle of the page opens the menu; its voice button starts listening. */
    private void voiceFromTheMenu() {
        View help = reader.findViewById(R.id.read_view_help);
        if (help != null && help.getVisibility() == View.VISIBLE) {
            // the tap-zone help shows over the first page once: a tap takes it away
            steps.tap(reader.getWindow().getDecorView(), 0.5f, 0.5f, 1500);
        }
        steps.tap(reader.getWindow().getDecorView(), 0.5f, 0.5f, 1500);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.read_view_menu).getVisibility());
        steps.host.bindable(VoiceService.class);
        reader.findViewById(R.id.read_menu_bottom_voice).performClick();
    }

    private void readUntil(String chapter) {
        for (int i = 0; i < 120 && !chapter.equals(model().getReadParams().getChapterName()); i++) {
            steps.idle(1000);
            steps.awaitLoaded(model());
        }
        assertEquals(chapter, model().getReadParams().getChapterName());
    }

    private BookReadModel model() {
        return ReaderSteps.model(reader);
    }

    /** The engine of the iflytek stand-in, and the text it speaks now. */
    static SpeechSynthesizer engine() {
        return (SpeechSynthesizer) staticField(SpeechSynthesizer.class, "synthesizer");
    }

    static String spoken() {
        return (String) ReaderSteps.field(engine(), "text");
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> parameters() {
        return (Map<String, String>) ReaderSteps.field(engine(), "parameters");
    }

    static Object staticField(Class<?> cls, String name) {
        try {
            java.lang.reflect.Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.read_voice_notification);
    }

    /** The notification as the status bar shows it. */
    private View notificationView() {
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    private java.util.List<String> notificationTexts() {
        View view = notificationView();
        java.util.List<String> texts = new java.util.ArrayList<>();
        texts.add(((TextView) view.findViewById(R.id.voice_bookname)).getText().toString());
        texts.add(((TextView) view.findViewById(R.id.voice_chaptername)).getText().toString());
        return texts;
    }

    private boolean notificationButton(int id) {
        return notificationView().findViewById(id).getVisibility() == View.VISIBLE;
    }
}
