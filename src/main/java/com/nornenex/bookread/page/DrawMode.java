package com.nornenex.bookread.page;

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
