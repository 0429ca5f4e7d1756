/*
 * Holds the app's shared constants: storage paths under external storage, server and web-page
 * URLs, preference and extra keys, broadcast actions, Android resource IDs and a built-in
 * configuration JSON. All of them are computed once, in declaration order, when the class is first
 * initialized. The server root comes from the nornenex.server system property or the default host,
 * and most URLs are built by appending paths to it. Many names are aliases whose values are copied
 * during initialization, so reassigning a non-final field later changes only that field and not
 * the aliases or URLs already built from it.
 */
package com.nornenex.account;

import android.os.Environment;

/**
 * 常量和请求地址
 */
public class UrlConstants {

    /**
     * A static final String initialized with a literal is a compile-time constant, so other
     * classes get the literal inlined and must be recompiled when it changes.
     */
    public static final String APP_TAG = "XXSYCODE";
    /*域名后缀*/
    public static final String DOMAIN_SUFFIX = ".novelsite.example";

    public static final String ANDROID_FREE_HOST = "androidfree.novelsite.example";

    /*应用服务器根地址，类加载时读一次：设了 JVM 系统属性 nornenex.server（如 "http://127.0.0.1:8080"，结尾不带 "/"）就用它代替
      "http://" + ANDROID_FREE_HOST，用于测试和本机替身服务器。由它拼出的有 BASE_URL（及 baseUrl、pageCursor 和所有 BASE_URL + 路径的地址，
      含 SETTING_URL）、VERSION_URL（即 UPDATE_VERSION_URL）和 PATCH_DOWNLOAD_URL；android. 主机上只有图形验证码 IMAGE_CODE_URL 跟着它，
      down. 主机上只有安装包 CHANNEL_DOWNLOAD_URL 跟着它，字体下载 FONT_DOWNLOAD_URL 也跟着它；其它主机（android.、down.、images.、hd.）不变。*/
    private static final String SERVER = System.getProperty("nornenex.server", "http://" + ANDROID_FREE_HOST);

    /**
     * This forward reference to APP_DIR_NAME works only because that field and DCIM_DIR are
     * literal constants that the compiler inlines; if either became non-constant, this line would
     * read null during initialization and produce "null/folder".
     */
    public static final String FOLDER_NAME = UrlConstants.APP_DIR_NAME + "/folder";

    /*拍摄目录*/
    public static final String CAMERA_DIR = UrlConstants.DCIM_DIR + "/Camera/";

    /*补丁文件名*/
    public static final String PATCH_FILE_NAME = "patch.zip";

    /**
     * Evaluated once, when the class is initialized. If the storage call throws here, class
     * initialization fails, and every later access to any constant in this class fails too.
     */
    public static final String BASE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + UrlConstants.APP_DIR_NAME;

    /**
     * This field is not final and ends with "/", so callers append a file name directly, e.g.
     * "<storage>/nornenex/head/img/" + "a.jpg".
     */
    public static String HEAD_IMG_DIR = BASE_DIR + "/head/img/";

    public static String UPDATE_DIR = BASE_DIR + "/update/";//更新目录

    /**
     * downloadDirPath and APK_DOWNLOAD_DIR copy this value during initialization; reassigning
     * DOWNLOAD_DIR at runtime leaves them pointing at the old path.
     */
    public static String DOWNLOAD_DIR = BASE_DIR + "/download/";//下载目录

    public static final String PATCH_DIR = BASE_DIR + "/patch/";//补丁目录

    /**
     * Unlike the neighbouring directories, this path has no trailing "/", so callers must add the
     * separator before a file name.
     */
    public static final String IMG_CACHE_DIR = BASE_DIR + "/imgcache";//图片缓存目录

    public static final String CHAPTER_CONTENT_DIR = BASE_DIR + "/chaptercontent/";//章节内容目录

    /**
     * A String, not an int, so it can be concatenated straight into a query string as "50".
     */
    public static final String DEFAULT_LIMIT = "50";

    /**
     * Charset name for APIs that take a name, such as String.getBytes(String) or
     * URLEncoder.encode.
     */
    public static final String CHARSET_NAME = "UTF-8";//默认字符集

    /**
     * This path is relative to the storage root, giving "nornenex/theme", whereas BASE_DIR is
     * absolute.
     */
    public static final String THEME_DIR_NAME = UrlConstants.APP_DIR_NAME + "/theme";

    public static final String APP_DIR_NAME = "nornenex";//APP目录名

    /**
     * Leading "/" and no trailing one, so CAMERA_DIR becomes "/DCIM/Camera/", which is relative to
     * the storage root and not under BASE_DIR.
     */
    public static final String DCIM_DIR = "/DCIM";//DCIM目录

    /**
     * A relative name without a trailing slash ("nornenex/download"); DOWNLOAD_DIR is the absolute
     * form that ends in "/".
     */
    public static final String DOWNLOAD_DIR_NAME = UrlConstants.APP_DIR_NAME + "/download";

    /*调用方使用的其它目录名：章节文件全部在 CHAPTER_CONTENT_DIR（以 "/" 结尾，后接书号）*/
    public static final String baseDir = BASE_DIR;
    /**
     * Each alias copies the CHAPTER_CONTENT_DIR string at initialization, so all six compare equal
     * and share the trailing "/".
     */
    public static final String CHAPTER_DIR = CHAPTER_CONTENT_DIR;
    public static final String CHAPTER_CACHE_PREFIX = CHAPTER_CONTENT_DIR;
    public static final String CHAPTER_CACHE_URL = CHAPTER_CONTENT_DIR;
    public static final String BOOK_CACHE_DIR = CHAPTER_CONTENT_DIR;
    public static final String cacheDir = CHAPTER_CONTENT_DIR;
    public static final String cacheImageDir = IMG_CACHE_DIR;
    /**
     * Takes DOWNLOAD_DIR's value at class initialization, including its trailing "/".
     */
    public static final String downloadDirPath = DOWNLOAD_DIR;
    public static final String APK_DOWNLOAD_DIR = DOWNLOAD_DIR;
    public static final String PATCH_DOWNLOAD_DIR = PATCH_DIR;

    //MARK:URL begin

    /*渠道更新地址*/
    public static String CHANNEL_DOWNLOAD_URL = System.getProperty("nornenex.server", "http://down.novelsite.example") + "/free_" + NetworkUtil.getChannelName() + ".apk?version=";

    /*补丁下载地址*/
    public static String PATCH_DOWNLOAD_URL = SERVER + "/AppPatch/novelsite_android_patch.zip?version=";

    /*版本地址*/
    public static String VERSION_URL = SERVER + "/version";

    /*阅读器字体下载地址，后接字体文件名；设了 nornenex.server 时跟着它*/
    public static final String FONT_DOWNLOAD_URL = System.getProperty("nornenex.server", "http://down.novel.example") + "/font/";

    /*图形验证码图片，后接时间毫秒数和 "&mac=" 加 MAC 地址*/
    public static String IMAGE_CODE_URL = System.getProperty("nornenex.server", "http://android.novelsite.example") + "/appvercode?time=";

    /**
     * Fixed host that ignores nornenex.server; the caller appends the user id after "userid=".
     */
    public static String APP_VALUE_USER_INFO_URL = "http://android.novelsite.example/member/appvaluserinfo?userid=";

    /**
     * Every BASE_URL + path field below reads this value during initialization, so such fields
     * must be declared after this line; one declared above it would see null and produce
     * "null/...".
     */
    public static String BASE_URL = SERVER;

    public static String BOOK_DEFAULT_URL = BASE_URL + "/book/default";

    /**
     * An https URL on a fixed host, so it stays the same whatever nornenex.server is set to.
     */
    public static String TASK_URL = "https://hd.novelsite.example/app/task?ispc=6";

    public static String NEW_USER_WEAL_URL = "https://hd.novelsite.example/app/newuserweal?ispc=6";

    /**
     * JS_INTERFACE_NAME copies this value; scripts in pages reach the bridge by this exact name.
     */
    public static String JS_BRIDGE_NAME = "XiaoXiangJS";

    /**
     * SETTING_URL is a copy of this string.
     */
    public static String VERSION_CONFIG_URL = BASE_URL + "/Version/configure";

    public static String MONTICKET_DEC_URL = BASE_URL + "/acount/MonticketDec";

    /**
     * Paths are joined as written, so differences in case such as /Member, /acount and /Acount
     * reach the server unchanged.
     */
    public static String LOGIN_URL = BASE_URL + "/Member/Login";

    public static String REGISTER_URL = BASE_URL + "/acount/Register";

    public static String FIND_PASSWORD_URL = BASE_URL + "/acount/FindPassword";

    /**
     * Ends with "bookid=" for the caller to complete, e.g. id 123 gives BASE_URL +
     * "/Chapter/BatchDingYue?bookid=123"; DOWNLOAD_URL and BOOK_DOWNLOAD_URL hold the same string.
     */
    public static String BATCH_DINGYUE_URL = BASE_URL + "/Chapter/BatchDingYue?bookid=";

    /**
     * BOOK_DETAIL_URL, DETAIL_URL and bookDetailUrl copy this value; a book id goes after
     * "bookid=".
     */
    public static String BOOK_INFO_URL = BASE_URL + "/Info?bookid=";

    public static String BOOK_COMMENT_URL = BASE_URL + "/Book/Comment?bookid=";

    /**
     * Text appended after "keywords=" becomes part of the query string, so spaces, "&" and
     * non-ASCII characters need percent-encoding by the caller.
     */
    public static String BOOK_SEARCH_URL = BASE_URL + "/Book/Search?keywords=";

    public static String USER_SIGNATURE_URL = BASE_URL + "/Acount/UserSignature";
    public static String RECHARGE_URL = BASE_URL + "/Acount/ChongZhi";
    public static String LEVEL_RULE_URL = BASE_URL + "/Acount/LevelRule";
    public static String BOOK_JINGPIN_TYPE4_URL = BASE_URL + "/Book/MoreJingPin?type=4";
    public static String BOOK_JINGPIN_TYPE3_URL = BASE_URL + "/Book/MoreJingPin?type=3&sort=1";
    public static String BOOK_JINGPIN_TYPE0_URL = BASE_URL + "/Book/MoreJingPin?type=0";
    public static String BOOK_JINGPIN_TYPE1_URL = BASE_URL + "/Book/MoreJingPin?type=1";
    public static String BOOK_JINGPIN_TYPE2_URL = BASE_URL + "/Book/MoreJingPin?type=2";
    /*QQ登录*/
    public static String QQ_LOGIN_URL = "http://xui.ptlogin2.qq.com/cgi-bin/xlogin?appid=716027609&pt_3rd_aid=YOUR_QQ_APP_ID&style=35&s_url=http%3A%2F%2Fconnect.qq.com&refer_cgi=authorize&which=&response_type=code&client_id=YOUR_QQ_APP_ID&state=mnovelsite&scope=get_user_info&redirect_uri="
            + BASE_URL + "/acount/QQAuthorizeLogin";
    /**
     * Ends with "bookid=", and GIFT_URL copies it.
     */
    public static String JIAYOU_URL = BASE_URL + "/Info/Jiayou?bookid=";

    public static String BOOK_FIND_URL = BASE_URL + "/book/find";

    /**
     * Image file names are appended after the trailing "/"; this host and SMALL_IMG_URL's ignore
     * nornenex.server.
     */
    public static String BIG_IMG_URL = "http://images.novelsite.example/bimg/";

    public static String SMALL_IMG_URL = "http://images.novelsite.example/simg/";

    /**
     * PRIVACY_URL and agreementUrl both copy this value, so they open the same page.
     */
    public static String AGREEMENT_URL = BASE_URL + "/acount/Xieyi";

    public static String USER_SUGGEST_URL = BASE_URL + "/Acount/UserSuggest";

    /*调用方使用的其它名字，指向上面同一地址*/
    public static final String baseUrl = BASE_URL;//接口根地址
    /**
     * Equal to BASE_URL, taken at initialization.
     */
    public static final String pageCursor = BASE_URL;
    /*每次检查更新时由 AppUpdater 在后面接版本号，CHANNEL_DOWNLOAD_URL 保持不带版本号*/
    public static String DOWNLOAD_CHANNEL_APK_URL = CHANNEL_DOWNLOAD_URL;
    /**
     * Copied from VERSION_URL, so it follows nornenex.server the same way.
     */
    public static final String UPDATE_VERSION_URL = VERSION_URL;
    public static final String SETTING_URL = VERSION_CONFIG_URL;
    public static final String BOOK_DETAIL_URL = BOOK_INFO_URL;
    public static final String DETAIL_URL = BOOK_INFO_URL;
    public static final String bookDetailUrl = BOOK_INFO_URL;
    public static final String BOOK_COMMENTS_URL = BOOK_COMMENT_URL;
    public static final String GIFT_URL = JIAYOU_URL;
    public static final String TASK_CENTER_URL = TASK_URL;
    public static final String NEW_USER_WELFARE_URL = NEW_USER_WEAL_URL;
    public static final String SUGGEST_URL = USER_SUGGEST_URL;
    public static final String SERVICE_URL = USER_SUGGEST_URL;
    public static final String agreementUrl = AGREEMENT_URL;
    public static final String PRIVACY_URL = AGREEMENT_URL;
    public static final String AUTHORIZE_URL = QQ_LOGIN_URL;
    public static final String JS_INTERFACE_NAME = JS_BRIDGE_NAME;
    public static final String DEFAULT_URL = BOOK_FIND_URL;//发现页和搜索页的首页
    public static final String HOME_URL = BOOK_DEFAULT_URL;//书城网页的首页
    /**
     * The standard blank page URL that a WebView can load to clear its content.
     */
    public static final String BLANK_URL = "about:blank";
    /*批量下载页，后接书号*/
    public static final String DOWNLOAD_URL = BATCH_DINGYUE_URL;
    /**
     * Same string as DOWNLOAD_URL; a book id goes after "bookid=".
     */
    public static final String BOOK_DOWNLOAD_URL = BATCH_DINGYUE_URL;
    /*登录验证页，后接服务器给的 ticket*/
    public static final String WEB_VERIFY_URL = BASE_URL + "/acount/LoginVerify?ticket=";
    /*本站页面判断（url.contains）*/
    public static final String SAFE_HOST = DOMAIN_SUFFIX;
    public static final String NO_REFRESH_HOST = DOMAIN_SUFFIX;
    public static final String SKIP_URL = DOMAIN_SUFFIX;
    public static final String WEB_DOMAIN = DOMAIN_SUFFIX;
    public static final String excludedUrlPart = DOMAIN_SUFFIX;
    /*网页内跳转判断的路径（url.contains，不分大小写）*/
    public static final String SIGN_PATH = "/Acount/QianDaoRule";
    public static final String CHARGE_PATH = "/Acount/ChongZhi";
    /**
     * The query is part of the pattern, so ".../Book/MoreJingPin?type=4&x=1" matches but
     * ".../Book/MoreJingPin?x=1&type=4" does not, because the substring has to appear exactly.
     */
    public static final String JINGPIN_PATH = "/Book/MoreJingPin?type=4";
    /**
     * Both parameters have to appear in this order, as "type=3&sort=1".
     */
    public static final String HOT_PATH = "/Book/MoreJingPin?type=3&sort=1";
    public static final String ANCIENT_PATH = "/Book/MoreJingPin?type=0";
    public static final String MODERN_PATH = "/Book/MoreJingPin?type=1";
    public static final String FANTASY_PATH = "/Book/MoreJingPin?type=2";
    /*章节订阅页（bookid、chapterid 参数），网页里的链接打开 XXSYSubscribeActivity*/
    public static final String SUBSCRIBE_PATH = "/Chapter/DingYue";
    /*写书评（bookid 参数），网页里的链接打开 XXSYPublishCommentActivity*/
    public static final String PUBLISH_COMMENT_PATH = "/Book/PublishComment";
    //MARK:URL end

    public static final String APP_KEY_PREFIX = "xxsy";
    public static final int SOURCE_ID = 6;
    /**
     * A bare key=value pair with no "?" or "&", so the caller adds the separator.
     */
    public static final String APP_ID_PARAM = "appid=YOUR_APP_ID";

    /**
     * Ids of public framework resources taken from android.R, resolved against the platform's
     * resources rather than the app's.
     */
    public static final int ALERT_DARK_FRAME = android.R.drawable.alert_dark_frame;
    public static final int ACTIVITY_LIST_ITEM_LAYOUT = android.R.layout.activity_list_item;
    public static final int LOAD_ERROR_RAW = android.R.raw.loaderror;

    public static final int SEND_PACKAGE_NAME_BOOL = android.R.bool.config_sendPackageName;

    /**
     * Each value is the hexadecimal number written in its name, e.g. 0x01120000 = 17956864, so the
     * name and the value have to change together.
     */
    public static final int RES_ID_01120000 = 17956864;
    public static final int RES_ID_01130000 = 18022400;
    public static final int RES_ID_01140000 = 18087936;
    public static final int RES_ID_01150000 = 18153472;
    public static final int RES_ID_01160000 = 18219008;
    public static final int RES_ID_01170000 = 18284544;
    public static final int RES_ID_01180000 = 18350080;
    public static final int RES_ID_02000000 = 33554432;
    public static final int RES_ID_02010000 = 33619968;
    public static final int RES_ID_02020000 = 33685504;
    public static final int RES_ID_02030000 = 33751040;
    public static final int RES_ID_02040000 = 33816576;
    public static final int RES_ID_03000000 = 50331648;
    public static final int RES_ID_03010000 = 50397184;
    public static final int RES_ID_03020000 = 50462720;
    public static final int RES_ID_03030000 = 50528256;
    public static final int RES_ID_03040000 = 50593792;
    public static final int RES_ID_03050000 = 50659328;
    public static final int RES_ID_03060000 = 50724864;
    public static final int RES_ID_04000000 = 67108864;
    public static final int RES_ID_04010000 = 67174400;
    public static final int RES_ID_04020000 = 67239936;
    public static final int RES_ID_04030000 = 67305472;
    public static final int RES_ID_04040000 = 67371008;
    public static final int RES_ID_04050000 = 67436544;
    /**
     * A plain count; nothing in this class derives from it.
     */
    public static final int COUNT_32 = 32;

    /**
     * Tag strings for the four main tabs; callers compare them by value.
     */
    public static final String BOOKCITY_TAB = "bookcity";
    public static final String BOOKSHELF_TAB = "bookshelf";
    public static final String PERSONAL_CENTER_TAB = "personalcenter";
    public static final String FIND_TAB = "find";

    /**
     * A preference key; changing the string leaves values stored under the old key unread.
     */
    public static final String FIRST_START_KEY = "FIRST_START";//第一次启动
    public static final String USER_INFO_KEY = "user_info";//用户信息


    public static final String HISTORY_FIRST_LAUNCH_KEY = "historyfirstlaunch";

    /**
     * A separate key from HISTORY_FIRST_LAUNCH_KEY, so the two flags are stored independently.
     */
    public static final String PREF_HISTORY_FIRST_LAUNCH_KEY = "prefercehistoryfirstlaunch";

    /*本地书籍格式*/
    public static final String LOCAL_FORMAT_KEY = "localformat";

    public static final String PREF_LOCAL_BOOK_FORMAT_KEY = "prefercelocalbookformat";

    public static final String LOCAL_SORTED_KEY = "localsorted";

    public static final String PREF_LOCAL_BOOK_SORTED_KEY = "prefercelocalbooksorted";

    /**
     * A bare directory name with no slashes; callers supply the parent path.
     */
    public static final String LOCAL_BOOK_DIR = "LocalBook";

    public static final String PRE_PATH_KEY = "prepath";

    public static final String PREF_LOCAL_BOOK_PRE_PATH_KEY = "prefercelocalbookprepath";

    public static final String PREF_SELECTED_BG_KEY = "preferceSelectedBg";

    /*全局key值*/
    public static final String DIR_IMPORTED_PATHS_KEY = "dirImportedPaths";
    /**
     * Keys for extras and stored values; sender and receiver must use the same constant so the
     * strings match.
     */
    public static final String USER_KEY = "user";
    public static final String COOKIE_KEY = "cookie";
    public static final String WEB_ACTIVITY_URL_KEY = "web_activity_url";
    public static final String BOOK_ID_KEY = "bookid";
    public static final String WEB_KEY = "web";
    public static final String USE_TXT_CLOSE_KEY = "use_txt_close";
    public static final String WEB_TITLE_KEY = "web_title";
    public static final String PAGE_ENGLISH_NAME_KEY = "page_english_name";
    public static final String WEB_IS_SET_TITLE_KEY = "web_is_set_title";
    public static final String TO_LOGIN_PAGE_SRC_KEY = "to_login_page_src";


    /**
     * Request code for starting an activity for a result; the code that handles the result
     * compares against this same value.
     */
    public static final int REQUEST_CODE_101 = 101;

    public static final String GUIDE_KEY = "guide";

    /*域名白名单*/
    public static final String TRUSTED_DOMAINS = ".novelsite.example,.qq.com,.wx.com";

    /*广播action*/
    public static final String ACTION_LOGIN_SUCCESS = "com.nornenex.loginsuccess";
    /**
     * Each action shares the "com.nornenex." prefix, and receivers match the full string exactly.
     */
    public static final String ACTION_WX_LOGIN_CODE = "com.nornenex.wx_login_code";
    public static final String ACTION_CHANGE_SKIN = "com.nornenex.change.skin";
    public static final String ACTION_DOWNLOADING_YUJI = "com.nornenex.downloading.yuji";
    public static final String ACTION_SHARE = "com.nornenex.share";
    public static final String ACTION_WX_AUTHORIZE_CODE = "com.nornenex.wx_authorize_code";

    /**
     * CODE_ZERO and DEFAULT_ZERO are both 0, so comparing either against a value gives the same
     * result.
     */
    public static final int CODE_ZERO = 0;
    public static final int CODE_9996 = 9996;
    public static final int CODE_9997 = 9997;
    public static final int CODE_9998 = 9998;
    public static final int CODE_9999 = 9999;
    public static final int DEFAULT_ZERO = 0;
    /**
     * FIRST_25000 and SECOND_25000 hold the same value, 25000, but are separate fields.
     */
    public static final int FIRST_25000 = 25000;
    public static final int SECOND_25000 = 25000;
    public static final int COUNT_16 = 16;
    /**
     * Equals 0x01000000, the hexadecimal number written in its name, like the RES_ID fields above.
     */
    public static final int RES_ID_01000000 = 16777216;

    /**
     * More public framework ids taken from android.R, one for each resource type: attr, id, style,
     * string, dimen, color and array.
     */
    public static final int THEME_ATTR = android.R.attr.theme;
    public static final int BACKGROUND_ID = android.R.id.background;
    public static final int ANIMATION_STYLE = android.R.style.Animation;
    public static final int CANCEL_STRING = android.R.string.cancel;
    public static final int APP_ICON_SIZE_DIMEN = android.R.dimen.app_icon_size;
    public static final int DARKER_GRAY_COLOR = android.R.color.darker_gray;
    public static final int EMAIL_ADDRESS_TYPES_ARRAY = android.R.array.emailAddressTypes;


    //配置JSON
    public static final String CONFIG_JSON="{\"Personcenter\":[{\"title\":\"充值\",\"analyticFlag\":\"6_center_a10\",\"englishName\":\"recharge\",\"hint\":\"\",\"imgUrl\":\"\",\"textColor\":\"#F71212\",\"url\":\"http://android.novelsite.example/Acount/ChongZhi\",\"needLogin\":\"true\"},{\"title\":\"签到\",\"analyticFlag\":\"6_center_a7\",\"englishName\":\"sign\",\"hint\":\"\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.novelsite.example/Acount/QianDaoRule?stat_page=6_sign_p1\",\"needLogin\":\"true\"},{\"title\":\"我的勋章\",\"analyticFlag\":\"6_center_a16\",\"englishName\":\"usermedal\",\"hint\":\"如何点亮\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.novelsite.example/Acount/LevelRule\",\"needLogin\":\"false\"},{\"title\":\"我的书评\",\"analyticFlag\":\"6_center_a9\",\"englishName\":\"userbookcomment\",\"hint\":\"\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.novelsite.example/Acount/UserReview\",\"needLogin\":\"true\"},{\"title\":\"包月专区\",\"analyticFlag\":\"6_center_a11\",\"englishName\":\"baoyuezhuanqu\",\"hint\":\"\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.novelsite.example/Member/BaoYue\",\"needLogin\":\"true\"},{\"title\":\"奖励\",\"analyticFlag\":\"6_center_a12\",\"englishName\":\"award\",\"hint\":\"元宝/体验币\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.novelsite.example/Acount/MyTiyanbi\",\"needLogin\":\"true\"},{\"title\":\"消费记录\",\"analyticFlag\":\"6_center_a13\",\"englishName\":\"consumerecord\",\"hint\":\"章节订阅/特价全书/为Ta加油\",\"imgUrl\":\"\",\"textColor\":\"#666666\",\"url\":\"http://android.novelsite.example/Acount/XiaoFei\",\"needLogin\":\"true\"}],\"Setting\":[{\"title\":\"手机绑定\",\"analyticFlag\":\"6_setting_a2\",\"englishName\":\"bindnumber\",\"hint\":\"\",\"url\":\"http://android.novelsite.example/Acount/PhoneBinding\",\"needLogin\":\"true\"},{\"title\":\"密码修改\",\"analyticFlag\":\"6_setting_a3\",\"englishName\":\"changepassword\",\"hint\":\"\",\"url\":\"http://android.novelsite.example/Acount/UpdatePassword\",\"needLogin\":\"true\"},{\"title\":\"自动订阅\",\"analyticFlag\":\"6_setting_a4\",\"englishName\":\"autosubscribe\",\"hint\":\"\",\"url\":\"http://android.novelsite.example/Member/AutoSubscribe\",\"needLogin\":\"true\"},{\"title\":\"建议/客服\",\"analyticFlag\":\"6_setting_a5\",\"englishName\":\"suggest\",\"hint\":\"\",\"url\":\"http://android.novelsite.example/Acount/UserSuggest\",\"needLogin\":\"true\"},{\"title\":\"关于我们\",\"analyticFlag\":\"6_setting_a6\",\"englishName\":\"abouts\",\"hint\":\"\",\"url\":\"http://android.novelsite.example/Acount/About\",\"needLogin\":\"false\"}],\"Splash\":{\"timer\":5,\"timesAday\":1,\"imgUrl\":\"http://images.novelsite.example/mnovelsite/androidcover_750x1334.png\",\"jumpUrl\":\"normal\",\"imgVersion\":\"1.0\",\"visible\":\"false\"},\"ReadRecommend\":{\"state\":1,\"pageState\":0,\"url\":\"file:///android_asset/read_no_next_chapter.html\",\"localRecommend\":\"file:///android_asset/read_no_next_chapter.html\"},\"Skins\":[{\"Name\":\"粉色\",\"EnglishName\":\"pink.apk\",\"Level\":1,\"ApkVersion\":\"4.72\",\"SkinVersion\":\"1.1\",\"UseTheme\":\"6_userinfo_a9\",\"HintLevel\":\"6_userinfo_a10\",\"DownloadUrl\":\"http://android.novelsite.example/AppTheme/pink/pink.apk\",\"CoverUrl\":\"http://android.novelsite.example/AppTheme/pink/pink_cover.png\",\"Length\":\"432K\",\"DisplayUrl\":\"http://android.novelsite.example/AppTheme/pink/pink_dis_1.png,http://android.novelsite.example/AppTheme/pink/pink_dis_2.png,http://android.novelsite.example/AppTheme/pink/pink_dis_3.png,http://android.novelsite.example/AppTheme/pink/pink_dis_4.png,http://android.novelsite.example/AppTheme/pink/pink_dis_5.png\"},{\"Name\":\"小萌鸡\",\"ApkVersion\":\"4.72\",\"SkinVersion\":\"1.1\",\"EnglishName\":\"chicken.apk\",\"Level\":1,\"UseTheme\":\"6_userinfo_a13\",\"HintLevel\":\"6_userinfo_a14\",\"DownloadUrl\":\"http://android.novelsite.example/AppTheme/chicken/chicken.apk\",\"CoverUrl\":\"http://android.novelsite.example/AppTheme/chicken/chicken_cover.png\",\"Length\":\"302K\",\"DisplayUrl\":\"http://android.novelsite.example/AppTheme/chicken/chicken_dis_1.png,http://android.novelsite.example/AppTheme/chicken/chicken_dis_2.png,http://android.novelsite.example/AppTheme/chicken/chicken_dis_3.png,http://android.novelsite.example/AppTheme/chicken/chicken_dis_4.png,http://android.novelsite.example/AppTheme/chicken/chicken_dis_5.png\"}],\"EnableThirdPartyLoginMark\":\"false\",\"NickNameUrl\":\"http://android.novelsite.example/Acount/NickNameSet\",\"OfficialDownloadUrl\":\"http://android.novelsite.example/download/novelsite.apk?version=\",\"ChannelDownloadUrl\":\"http://down.novelsite.example\",\"AndroidPatchDownloadUrl\":\"http://android.novelsite.example/AppPatch/novelsite_android_patch.zip?version=\",\"IsNetHttps\":\"false\",\"IsApiHttps\":\"false\",\"ReadCheerTxt\":\"\",\"ChapterEndLink\":{\"state\":1,\"huodongState\":0,\"title\":\"投月票\",\"url\":\"http://android.novelsite.example/Info/Jiayou?bookid=\",\"content\":\"投月票涨粉丝值，支持作者么么哒，去投票>\",\"iconUrl\":\"\",\"pageHeadState\":1}}";

}
