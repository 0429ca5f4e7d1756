package com.nornenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.nornenex.account.R;
import com.nornenex.bookread.page.ReadActivity;
import com.nornenex.online.XXSYBookDetailActivity;
import com.nornenex.start.ServerRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The shelf menu (view mode, recommendations, open-book animation) and the banner. */
@RunWith(ServerRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class ShelfMenuTest {

    private final ShelfSteps steps = new ShelfSteps();

    @After
    public void closeApp() {
        steps.host.closeAll();
    }

    @Test
    public void gridModeRecommendationsAndTheOpenAnimationSetting() {
        steps.openShelf();
        SharedPreferences setting = steps.main.getSharedPreferences("setting", 0);

        // the banner shows one of the server's shelf recommendations and opens its page
        TextView banner = steps.page().findViewById(R.id.recommend_content);
        assertTrue(banner.getText().toString(), Arrays.asList("【新书推荐】星海归途", "【免费好书】桃花渡")
                .contains(banner.getText().toString()));
        steps.click(steps.page().findViewById(R.id.recommend_content_layout));
        Activity detail = steps.host.front();
        assertTrue(String.valueOf(detail), detail instanceof XXSYBookDetailActivity);
        assertTrue(detail.getIntent().getStringExtra("web_activity_url").contains("/Info?bookid=100"));
        detail.finish();
        steps.host.settle();

        // sorting belongs to the favourites: not offered on the history page
        steps.click(steps.main.findViewById(R.id.menu));
        assertEquals(View.GONE, steps.main.findViewById(R.id.fav_show_menu_layout).getVisibility());
        assertEquals("封面模式", ((TextView) steps.main.findViewById(R.id.view_mode_text)).getText().toString());
        steps.click(steps.main.findViewById(R.id.view_mode));
        assertTrue(setting.getBoolean("bookshelf_grid_mode", false));
        GridView grid = steps.page().findViewById(R.id.shelf_grid_view);
        assertEquals(View.GONE, steps.page().findViewById(R.id.listView_swipe_refresh).getVisibility());
        assertTrue(ShelfSteps.texts(grid, R.id.book_name).containsAll(Arrays.asList("青云剑歌", "长安月下", "星海归途")));
        steps.click(steps.main.findViewById(R.id.menu));
        assertEquals("列表模式", ((TextView) steps.main.findViewById(R.id.view_mode_text)).getText().toString());

        // hide the recommendations on every page, then bring them back from the server
        steps.click(steps.main.findViewById(R.id.recommend_layout));
        assertTrue(setting.getBoolean("bookshelf_recommend", false));
        assertEquals(View.GONE, steps.page().findViewById(R.id.recommend_content_layout).getVisibility());
        steps.goToPage(2);
        assertEquals(View.GONE, steps.page().findViewById(R.id.recommend_content_layout).getVisibility());
        steps.click(steps.main.findViewById(R.id.menu));
        steps.click(steps.main.findViewById(R.id.recommend_layout));
        assertFalse(setting.getBoolean("bookshelf_recommend", true));
        assertEquals(View.VISIBLE, steps.page().findViewById(R.id.recommend_content_layout).getVisibility());
        steps.goToPage(0);

        // without the open-book animation a tap goes straight to the reader
        steps.click(steps.main.findViewById(R.id.menu));
        assertTrue(steps.main.findViewById(R.id.open_anim_img).isSelected());
        steps.click(steps.main.findViewById(R.id.open_anim));
        assertFalse(setting.getBoolean("open_anim", true));
        grid = steps.page().findViewById(R.id.shelf_grid_view);
        steps.tap(grid, ShelfSteps.texts(grid, R.id.book_name).indexOf("长安月下"));
        Activity reader = steps.host.front();
        assertTrue(String.valueOf(reader), reader instanceof ReadActivity);
    }
}
