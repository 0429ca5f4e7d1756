package com.nornenex.bookread.updown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nornenex.account.R;
import com.nornenex.account.UserSession;
import com.nornenex.app.webservice.Entity;
import com.nornenex.bookread.page.BookMarkController;
import com.nornenex.bookread.page.ReadSettings;
import com.nornenex.bookread.page.ReaderSettings;
import com.nornenex.bookread.view.PageTurnMode;
import com.nornenex.bookread.view.menu.SettingViewPager;
import com.nornenex.bookread.view.updown.LineBaseView;
import com.nornenex.bookread.view.updown.TextPage;
import com.nornenex.bookread.view.updown.TimeBatteryView;
import com.nornenex.bookread.view.updown.UpDownExpandableListView;
import com.nornenex.login.LoginAccountActivity;
import com.nornenex.start.AppHost;
import com.nornenex.start.ServerRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Up-down reading, on a short screen so that a chapter takes more than one. */
@RunWith(ServerRunner.class)
@Config(qualifiers = "w320dp-h300dp")
public class UpDownReadingTest {

    private final ReaderSteps steps = new ReaderSteps();

    @Before
    public void upDownMode() {
        // a phone being touched is in touch mode; the list keeps a selection only there
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    @After
    public void closeApp() {
        steps.host.closeAll();
    }

    @Test
    public void theListLoadsTheNextChapterAsItScrollsAndTheBookReopensWhereItWasLeft() {
        steps.openShelf();
        ReadSettings.getInstance().setPageMode(PageTurnMode.MODE_UPDOWN.ordinal());
        Activity reader = steps.openBook("青云剑歌");

        UpDownExpandableListView list = reader.findViewById(R.id.upAndDownExpandableListView);
        assertEquals("第一章 断剑", firstLine(list).getText());
        assertEquals("第一章 断剑", label(reader, R.id.chapter_name));
        assertEquals("0.00%", label(reader, R.id.read_progress));
        // with volume-key turning on (as set at first), volume-down scrolls a screen on, volume-up back
        steps.key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        steps.idle(1500);
        assertFalse("0.00%".equals(label(reader, R.id.read_progress)));
        steps.key(reader, KeyEvent.KEYCODE_VOLUME_UP);
        steps.idle(1500);
        assertEquals("0.00%", label(reader, R.id.read_progress));
        // the time and battery bar below the page shows the phone's battery as the system reports it
        TimeBatteryView battery = reader.findViewById(R.id.battery);
        assertTrue(battery.isShown());
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        steps.idle(100);
        assertEquals(0.45f, (Float) ReaderSteps.field(battery, "batteryLevel"), 0.001f);

        // tapping the lower third scrolls a screen on; at the chapter's end the next one is fetched
        String before = label(reader, R.id.read_progress);
        steps.tap(list, 0.5f, 0.9f, 1500);
        assertFalse(before.equals(label(reader, R.id.read_progress)));
        for (int i = 0; i < 40 && list.getUpDownModel().getReadParams().getChapterIndex() == 0; i++) {
            steps.tap(list, 0.5f, 0.9f, 1500);
        }
        steps.host.settle();
        assertEquals("第二章 下山", label(reader, R.id.chapter_name));
        assertEquals("第二章 下山", firstLine(list).getText());
        steps.tap(list, 0.5f, 0.9f, 1500);
        TextPage place = firstLine(list);
        assertEquals(1, place.getChapter().getIndex());
        assertTrue(place.getScrollOffset() > 0);

        // the brightness set in this mode (the settings' brighter button) is kept
        steps.tap(list, 0.5f, 0.5f, 300);
        reader.findViewById(R.id.read_menu_bottom_setting).performClick();
        steps.idle(1000);
        SettingViewPager settings = AppHost.findView(reader.getWindow().getDecorView(), SettingViewPager.class);
        settings.findViewById(R.id.read_menu_adjust_bright_big).performClick();
        steps.idle(500);
        float brightness = reader.getWindow().getAttributes().screenBrightness;
        boolean systemBrightness = ReaderSettings.getInstance().isUseSystemLight();
        // the second page's backlight, volume-key and left-side turning toggles each set their own
        boolean screenOn = ReadSettings.getInstance().isScreenOn();
        boolean volumeKeys = ReadSettings.getInstance().isVolumeKeyPage();
        boolean leftHand = ReadSettings.getInstance().isLeftHandMode();
        settings.setCurrentItem(1);
        steps.idle(500);
        settings.findViewById(R.id.read_menu_setting_bg_light_btn).performClick();
        settings.findViewById(R.id.read_menu_setting_volume_btn).performClick();
        settings.findViewById(R.id.read_menu_turn_page_left_handle_btn).performClick();
        steps.idle(500);
        assertEquals(!screenOn, (reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(!screenOn, ReadSettings.getInstance().isScreenOn());
        assertEquals(!volumeKeys, ReadSettings.getInstance().isVolumeKeyPage());
        assertEquals(!leftHand, ReadSettings.getInstance().isLeftHandMode());
        // the info bar turned on: its progress and time take the title's height at once; off, it goes
        View title = reader.findViewById(R.id.chapter_name);
        View progress = reader.findViewById(R.id.read_progress);
        int small = progress.getHeight();
        settings.findViewById(R.id.read_menu_setting_info_btn).performClick();
        steps.idle(500);
        assertTrue(title.getHeight() > small);
        assertEquals(title.getHeight(), progress.getHeight());
        assertEquals(title.getHeight(), battery.getHeight());
        settings.findViewById(R.id.read_menu_setting_info_btn).performClick();
        steps.idle(500);
        assertEquals(small, title.getHeight());
        assertFalse(progress.isShown());
        steps.back(reader);

        // leaving the reader keeps the place as the book's progress mark
        steps.back(reader);
        Entity.BookMarkInfo mark = BookMarkController.getBookMarkByArgs("1001", "1", UserSession.getUserId());
        assertEquals("1001002", mark.chapterId);
        assertEquals(String.valueOf(place.getScrollOffset()), mark.reaProgress);
        assertNotNull(AppHost.findByText(steps.host.front().getWindow().getDecorView(), "阅读至：第二章 下山"));

        reader = steps.openBook("青云剑歌");
        list = reader.findViewById(R.id.upAndDownExpandableListView);
        assertEquals("第二章 下山", label(reader, R.id.chapter_name));
        assertEquals(place.getScrollOffset(), firstLine(list).getScrollOffset());
        assertEquals(brightness, reader.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(systemBrightness, ReaderSettings.getInstance().isUseSystemLight());
        // the backlight stays on from the start, and the volume keys, now off, leave the list put
        assertEquals(!screenOn, (reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        steps.key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        steps.idle(1500);
        assertEquals(place.getScrollOffset(), firstLine(list).getScrollOffset());
    }

    @Test
    public void draggingAtTheTopLoadsThePreviousChapterAndAVipChapterAsksAGuestToSignIn() {
        steps.openShelf();
        ReadSettings.getInstance().setPageMode(PageTurnMode.MODE_UPDOWN.ordinal());
        Activity directory = steps.shelfMenu("青云剑歌", "目录");
        // the second chapter, opened from the directory: the first is neither shown nor stored
        Activity reader = steps.tapRow(directory, "第1卷 第二章 下山");
        UpDownExpandableListView list = reader.findViewById(R.id.upAndDownExpandableListView);
        assertEquals("第二章 下山", label(reader, R.id.chapter_name));

        // a finger drawn down at the top of the chapter fetches the previous one and shows its end
        steps.drag(list, 0.2f, 0.8f);
        steps.host.settle();
        TextPage line = firstLine(list);
        assertEquals(0, line.getChapter().getIndex());
        assertTrue(line.getScrollOffset() > 0);
        assertEquals("第一章 断剑", label(reader, R.id.chapter_name));

        // at the top of the first chapter there is nothing before it
        for (int i = 0; i < 40 && firstLine(list).getLineGap() > 0; i++) {
            steps.tap(list, 0.5f, 0.1f, 1500);
        }
        steps.drag(list, 0.2f, 0.8f);
        assertTrue(steps.host.toasts().contains("第一页"));

        // past the second chapter comes a VIP chapter: a guest gets the order row, whose button signs in
        for (int i = 0; i < 80 && list.getUpDownModel().getReadParams().getChapterIndex() < 2; i++) {
            steps.tap(list, 0.5f, 0.9f, 1500);
            if (list.getUpDownModel().isLoading()) {
                steps.host.settle();
            }
        }
        steps.host.settle();
        View order = AppHost.findByText(list, "本章为VIP章节，请订阅后阅读");
        assertNotNull(order);
        assertEquals("第三章 问剑", label(reader, R.id.chapter_name));
        AppHost.findByText(list, "订阅本章").performClick();
        Activity login = steps.host.settle();
        assertTrue(String.valueOf(login), login instanceof LoginAccountActivity);
    }

    /** The first line shown at the top of the list. */
    static TextPage firstLine(UpDownExpandableListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof LineBaseView && ((LineBaseView) child).getLine() != null && child.getBottom() > 0) {
                return ((LineBaseView) child).getLine();
            }
        }
        return null;
    }

    /** The text a label of the reader draws (the title strip and the progress label draw their own). */
    static String label(Activity reader, int id) {
        View view = reader.findViewById(id);
        return view.isShown() ? (String) ReaderSteps.field(view, "text") : null;
    }
}
