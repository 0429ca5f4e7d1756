package com.nornenex.bookread.page;

import com.nornenex.account.R;

import java.text.DecimalFormat;

public class DrawMode {
    public static final int OFFSET_MINUS_11 = -11;
    public static final int OFFSET_MINUS_1 = -1;
    public static final int OFFSET_MINUS_7 = -7;
    public static final int OFFSET_MINUS_4 = -4;
    public static final int PARAM_1 = 1;
    public static final boolean FLAG_TRUE = true;

    public static final String THIRD_PART_KEY = "third_part";
    public static final String SYNC_PROGRESS_KEY = "synchronize_read_progress";
    public static final int OFFSET_TOP_TIP = -6;
    public static final int OFFSET_SMALL = -2;
    public static final int OFFSET_LARGE = -10;
    public static final int PARAM_7 = 7;
    public static final int PARAM_8 = 8;
    public static final int MAX_TIP_LINES = 9;
    public static final int COLOR_A = 0xFF2894FF;
    public static final int COLOR_B = 0xFFE6E6E6;
    public static final int COLOR_C = 0xFF9D9D9D;
    public static final int COLOR_NIGHT_BG = 0xFFD60000;
    public static final int COLOR_NIGHT_TEXT = 0xFF750000;
    public static final String EMPTY_TEXT_A = "";
    public static final String EMPTY_TEXT_B = "";
    public static final String EMPTY_TEXT_C = "";
    public static final String EMPTY_TEXT_D = "";
    public static final DecimalFormat decimalFormat = new DecimalFormat("#0.##");
    public static final int[] INTS_01 = new int[]{};
    public static final int[] INTS_02 = new int[]{};
    public static final int[] INTS_03 = new int[]{};
    public static final int[] INTS_04 = new int[]{};
    public static final int[] INTS_05 = new int[]{};
    public static final int[] INTS_06 = new int[]{};
    public static final int[] INTS_07 = new int[]{};
    public static final int[] INTS_08 = new int[]{};
    public static final int[] INTS_09 = new int[]{};
    public static final int[][] INTS_10 = new int[][]{};
    public static final int[] INTS_11 = new int[]{};
    public static final int[] INTS_12 = new int[]{};
    public static final int[] INTS_13 = new int[]{};
    public static final int[] INTS_14 = new int[]{};
    public static final int[] INTS_15 = new int[]{};
    public static final int[] INTS_16 = new int[]{};
    public static final int[] INTS_17 = new int[]{};
    public static final int[] INTS_18 = new int[]{};
    public static final String[] THEME_BG_NAMES = new String[] {
            "read_bg_day", "read_bg_parchment", "read_bg_lanshazhi",
            "read_bg_shuimofeng", "read_bg_cuizhulin", "read_bg_weilanse",
            "", "read_bg_qianfense", "read_bg_langezi",
            "read_bg_feicuilv", "read_bg_yamazong", "read_bg_zidingyi"
    };

    // Theme tables, one entry per theme in THEME_BG_NAMES order: 0 day, 1 parchment, 2 blue gauze,
    // 3 ink wash, 4 bamboo, 5 light blue, 6 night, 7 light pink, 8 blue grid, 9 emerald,
    // 10 linen, 11 custom. The text colour tables that are read with a length check
    // (title/info/body/tipTextColors, TEXT_COLORS) list themes 0-10 only, so the custom theme 11 falls through to
    // the user's text colour in ReaderSettings.

    /** Page background: a colour for themes 0, 6 and 11, an image resource for the others. */
    public static final int[] BG_VALUES = new int[]{
            0xFFF5F5F0, R.drawable.read_bg_1, R.drawable.read_bg_2,
            R.drawable.read_bg_3, R.drawable.read_bg_4, R.drawable.read_bg_5,
            0xFF1E1E1E, R.drawable.read_bg_7, R.drawable.read_bg_8,
            R.drawable.read_bg_9, R.drawable.read_bg_10, 0xFFFFFFFF
    };
    /** Up-down mode uses the same backgrounds. */
    public static final int[] themeBackgrounds = BG_VALUES;
    /** Plain page colour per theme, then the night colour last. */
    public static final int[] backgroundColors = new int[]{
            0xFFF5F5F0, 0xFFE8D9B5, 0xFFD6E4EF, 0xFFE6E6E0, 0xFFD3E5CF, 0xFFDCEBF5,
            0xFF1E1E1E, 0xFFF6E1E4, 0xFFDDE6F2, 0xFFCBE6D3, 0xFFD9CBB3, 0xFFFFFFFF,
            0xFF121212
    };
    public static final int[] colorValues = backgroundColors;
    /** Night page background (night mode overrides any theme). */
    public static final int[] NIGHT_BG_COLORS = new int[]{0xFF121212};
    public static final int[] nightBackgrounds = NIGHT_BG_COLORS;
    /** Night text colour. */
    public static final int[] nightTextColors = new int[]{0xFF707070};
    /** Title and button text. */
    public static final int[] titleTextColors = new int[]{
            0xFF333333, 0xFF4A3B24, 0xFF2B3A4A, 0xFF222222, 0xFF2E4028, 0xFF2A3B48,
            0xFF8A8A8A, 0xFF4A2F33, 0xFF2B3A4A, 0xFF23402D, 0xFF45382A
    };
    /** Header and footer text (chapter name, time, battery, percent). */
    public static final int[] infoTextColors = new int[]{
            0xFF888888, 0xFF8C7A5C, 0xFF6B7F92, 0xFF777777, 0xFF6F8A68, 0xFF6B8496,
            0xFF5A5A5A, 0xFF9A7A80, 0xFF6B7F92, 0xFF628A6F, 0xFF8A7760
    };
    /** Body text. */
    public static final int[] bodyTextColors = new int[]{
            0xFF333333, 0xFF4A3B24, 0xFF2B3A4A, 0xFF222222, 0xFF2E4028, 0xFF2A3B48,
            0xFF8A8A8A, 0xFF4A2F33, 0xFF2B3A4A, 0xFF23402D, 0xFF45382A
    };
    /** Tip lines on pay and loading pages. */
    public static final int[] tipTextColors = new int[]{
            0xFF666666, 0xFF6E5B3E, 0xFF4D6175, 0xFF555555, 0xFF4F6A48, 0xFF4D6678,
            0xFF6A6A6A, 0xFF7A5A60, 0xFF4D6175, 0xFF44694F, 0xFF6A5842
    };
    /** Accent (link) colour. */
    public static final int[] linkColors = new int[]{
            0xFF2894FF, 0xFF2894FF, 0xFF2894FF, 0xFF2894FF, 0xFF2894FF, 0xFF2894FF,
            0xFF4A7AAA, 0xFF2894FF, 0xFF2894FF, 0xFF2894FF, 0xFF2894FF, 0xFF2894FF
    };
    /** Countdown digits. */
    public static final int[] countdownTextColors = new int[]{
            0xFF333333, 0xFF4A3B24, 0xFF2B3A4A, 0xFF222222, 0xFF2E4028, 0xFF2A3B48,
            0xFF8A8A8A, 0xFF4A2F33, 0xFF2B3A4A, 0xFF23402D, 0xFF45382A, 0xFF333333
    };
    /** Page-button text. */
    public static final int[] TEXT_COLORS = titleTextColors;
    /** Page-button text in night mode. */
    public static final int[] FALLBACK_COLORS = nightTextColors;
    /** Page-button fill, pressed and not pressed. */
    public static final int[] SELECTED_COLORS = new int[]{
            0x22000000, 0x22000000, 0x22000000, 0x22000000, 0x22000000, 0x22000000,
            0x22FFFFFF, 0x22000000, 0x22000000, 0x22000000, 0x22000000, 0x22000000
    };
    public static final int[] NORMAL_COLORS = new int[]{
            0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000,
            0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000
    };
    /** Button background: night, day, night pressed, day pressed. */
    public static final int[] buttonColors = new int[]{0xFF2A2A2A, 0xFFE0E0E0, 0xFF3A3A3A, 0xFFC8C8C8};
    /** Button text per theme, then the night colour last. */
    public static final int[] buttonTextColors = new int[]{
            0xFF333333, 0xFF4A3B24, 0xFF2B3A4A, 0xFF222222, 0xFF2E4028, 0xFF2A3B48,
            0xFF8A8A8A, 0xFF4A2F33, 0xFF2B3A4A, 0xFF23402D, 0xFF45382A, 0xFF333333,
            0xFF707070
    };
    /** Page-turn shadow gradient per theme, then the night gradient last. */
    public static final int[][] shadowColors = new int[][]{
            {0x33000000, 0x00000000}, {0x33000000, 0x00000000}, {0x33000000, 0x00000000},
            {0x33000000, 0x00000000}, {0x33000000, 0x00000000}, {0x33000000, 0x00000000},
            {0x66000000, 0x00000000}, {0x33000000, 0x00000000}, {0x33000000, 0x00000000},
            {0x33000000, 0x00000000}, {0x33000000, 0x00000000}, {0x33000000, 0x00000000},
            {0x66000000, 0x00000000}
    };
    public enum DrawType {
        DRAW_PAY_PAGE_TYPE,
        DRAW_CATALOG_FAIL_PAGE_TYPE,
        DRAW_CONTENT_FAIL_PAGE_TYPE,
        DRAW_NO_NETWORK_PAGE_TYPE,
        DRAW_LOADING_TYPE,
        DRAW_DOWNLOAD_TYPE,
        DRAW_PAGE_TYPE,//正常页面
        DRAW_COUNT_DOWN_TYPE,//倒计时页
        DRAW_PROCESSING_ORDER_TYPE,//正在支付页
        DRAW_REFRESH_TYPE,//刷新时图像
        DRAW_DISCOUNT_TYPE,//折扣页
        DRAW_NO_MONTHLY_PAYMENT_TYPE,//按月订阅：该书没有按月订阅权限
        DRAW_MONTHLY_PAYMENT_EXPIRE_TYPE,//按月订阅：阅读权限过期
        DRAW_COUPON_BUY_TYPE,//优惠券赠送购买
        // Pages with a label and a button; their order is that of reader_render_label_text_array
        // and reader_render_button_text_array (see paint.PageRenderer.getLayoutIndex).
        REQUEST_PAY_INFO_TYPE,
        NO_BACKGROUND_TYPE,
        CHANGE_SOURCE_TYPE,
        REQUEST_AGAIN_TYPE,
        CHANGE_SOURCE_AND_READ_TYPE,
        ONLINE_LOGO_TYPE,
        DESTROY_ONLINE_ARGS_TYPE,
        RESET_BOOK_STATE_TYPE,
        REQUEST_AGAIN_SOURCE_TYPE,
        COUNT_DOWN_AND_UPDATE,
        ;
        private static final DrawType[] ALL_DRAW_TYPES = {DRAW_PAY_PAGE_TYPE,DRAW_CATALOG_FAIL_PAGE_TYPE,
                DRAW_CONTENT_FAIL_PAGE_TYPE, DRAW_NO_NETWORK_PAGE_TYPE,DRAW_LOADING_TYPE,DRAW_DOWNLOAD_TYPE,
        DRAW_PAGE_TYPE,DRAW_COUNT_DOWN_TYPE,DRAW_PROCESSING_ORDER_TYPE,DRAW_REFRESH_TYPE,DRAW_DISCOUNT_TYPE,
        DRAW_NO_MONTHLY_PAYMENT_TYPE,DRAW_MONTHLY_PAYMENT_EXPIRE_TYPE,DRAW_COUPON_BUY_TYPE};
    }
}
