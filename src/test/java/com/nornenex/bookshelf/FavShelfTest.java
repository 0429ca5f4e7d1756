package com.nornenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.nornenex.account.R;
import com.nornenex.app.AppManager;
import com.nornenex.app.XXSYMainActivity;
import com.nornenex.app.webservice.Entity;
import com.nornenex.login.LoginAccountActivity;
import com.nornenex.login.LoginSteps;
import com.nornenex.start.ServerRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The favourites page, the signed-in user's bookcase on the server. */
@RunWith(ServerRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class FavShelfTest {

    private final ShelfSteps steps = new ShelfSteps();

    @After
    public void closeApp() {
        steps.host.closeAll();
    }

    @Test
    public void signingInFromTheShelfBringsTheUsersBookcase() {
        // reader02 keeps two books in the bookcase on the site
        ShelfSteps.addToBookcase("10002", "1005");
        ShelfSteps.addToBookcase("10002", "1002");
        steps.openShelf();
        steps.goToPage(1);
        assertEquals(View.VISIBLE, steps.page().findViewById(R.id.not_login).getVisibility());

        // batch mode needs a signed-in user here
        steps.click(steps.main.findViewById(R.id.menu));
        steps.click(steps.main.findViewById(R.id.batch_manage));
        assertTrue(steps.host.toasts().contains("请先登录"));

        steps.click(steps.page().findViewById(R.id.not_login_btn));
        Activity login = steps.host.front();
        assertTrue(String.valueOf(login), login instanceof LoginAccountActivity);
        ((EditText) login.findViewById(R.id.account_name)).setText("reader02");
        ((EditText) login.findViewById(R.id.password_input)).setText("read234567");
        steps.click(login.findViewById(R.id.login_btn));

        assertTrue(String.valueOf(steps.host.front()), steps.host.front() instanceof XXSYMainActivity);
        assertEquals(View.GONE, steps.page().findViewById(R.id.not_login).getVisibility());
        assertTrue(steps.names().toString(), steps.names().containsAll(Arrays.asList("长安月下", "雾山探案录")));
        assertTrue(AppManager.getInstance().isFavorite("10002", "1005"));
    }

    @Test
    public void foldersMoveDeleteShareAndSort() {
        LoginSteps.signIn(steps.host, "reader01", "read123456");
        for (String id : new String[]{"1004", "1005", "1006"}) {
            ShelfSteps.addToBookcase("10001", id);
        }
        steps.openShelf();
        steps.goToPage(1);
        assertTrue(steps.names().toString(), steps.names().containsAll(Arrays.asList("南城旧事", "雾山探案录", "桃花渡")));
        int books = steps.names().size();

        // move 南城旧事 into a new folder
        Dialog chooser = moveDialog(steps.list(), steps.row("南城旧事"));
        steps.click(chooser.findViewById(R.id.new_folder_button));
        assertTrue(steps.host.toasts().contains("文件夹名不能为空"));
        ((EditText) chooser.findViewById(R.id.new_folder_edit)).setText("旧时光");
        steps.click(chooser.findViewById(R.id.new_folder_button));
        ListView folders = chooser.findViewById(R.id.dialog_favorites_category_layout_lv_bookfav);
        assertEquals(Arrays.asList("未分类", "旧时光"), texts(folders));
        steps.tap(folders, 1);

        assertEquals("旧时光", steps.names().get(0));
        assertFalse(steps.names().contains("南城旧事"));
        assertEquals(Arrays.asList("作品数：1本"), ShelfSteps.texts(steps.list().getChildAt(0), R.id.book_record));
        List<Entity.BookFolder> stored = AppManager.getInstance().getFolders("10001");
        assertEquals(1, stored.size());
        assertEquals("旧时光", stored.get(0).folderName);

        // the folder opens with its book, and its title renames it
        steps.click(steps.list().getChildAt(0).findViewById(R.id.folder_list_click));
        ListView inFolder = steps.page().findViewById(R.id.fav_category_list_view);
        assertEquals(Arrays.asList("南城旧事"), ShelfSteps.texts(inFolder, R.id.book_name));
        steps.click(steps.page().findViewById(R.id.fav_category_title));
        ((EditText) steps.page().findViewById(R.id.fav_category_title_edit)).setText("旧书");
        steps.click(steps.page().findViewById(R.id.fav_edit_sure));
        assertEquals("旧书", AppManager.getInstance().getFolders("10001").get(0).folderName);

        // and out of it again: the empty folder goes
        chooser = moveDialog(inFolder, 0);
        steps.tap((ListView) chooser.findViewById(R.id.dialog_favorites_category_layout_lv_bookfav), 0);
        assertEquals(View.GONE, steps.page().findViewById(R.id.fav_category_layout).getVisibility());
        assertTrue(steps.names().contains("南城旧事"));
        assertFalse(steps.names().contains("旧书"));
        assertTrue(AppManager.getInstance().getFolders("10001").isEmpty());

        // delete: from the shelf and from the bookcase on the server
        steps.longPress(steps.list(), steps.row("雾山探案录"));
        steps.tap((ListView) ShelfSteps.dialog().findViewById(R.id.click_book_list), 4);
        steps.click(ShelfSteps.dialog().findViewById(R.id.delete_ok));
        assertFalse(steps.names().contains("雾山探案录"));
        assertEquals(books - 1, steps.names().size());
        List<String> onServer = ShelfSteps.bookcase("10001");
        assertFalse(onServer.contains("1005"));
        assertTrue(onServer.containsAll(Arrays.asList("1004", "1006")));

        // share offers the platforms
        steps.longPress(steps.list(), steps.row("桃花渡"));
        steps.tap((ListView) ShelfSteps.dialog().findViewById(R.id.click_book_list), 5);
        Dialog share = ShelfSteps.dialog();
        assertTrue(ShelfSteps.texts(share.getWindow().getDecorView(), R.id.share_pltform_name).contains("微信好友"));
        share.dismiss();

        // sort by name, then by update time
        steps.click(steps.main.findViewById(R.id.menu));
        assertEquals(View.VISIBLE, steps.main.findViewById(R.id.fav_show_menu_layout).getVisibility());
        steps.click(steps.main.findViewById(R.id.sort_name));
        List<String> byName = new ArrayList<>(steps.names());
        Collections.sort(byName, Collator.getInstance(Locale.CHINA));
        assertEquals(byName, steps.names());
        assertEquals(2, steps.main.getSharedPreferences("setting", 0).getInt("favsorttype", -1));
        steps.click(steps.main.findViewById(R.id.menu));
        steps.click(steps.main.findViewById(R.id.sort_updatetime));
        assertEquals(1, steps.main.getSharedPreferences("setting", 0).getInt("favsorttype", -1));
        List<String> byUpdate = steps.names();
        assertTrue(byUpdate.toString(), byUpdate.indexOf("桃花渡") < byUpdate.indexOf("南城旧事"));
    }

    /** Long-presses the row and takes "move to" from its menu; returns the folder chooser. */
    private Dialog moveDialog(ListView list, int row) {
        steps.longPress(list, row);
        steps.tap((ListView) ShelfSteps.dialog().findViewById(R.id.click_book_list), 3);
        return ShelfSteps.dialog();
    }

    private static List<String> texts(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((android.widget.TextView) list.getChildAt(i)).getText().toString());
        }
        return out;
    }
}
