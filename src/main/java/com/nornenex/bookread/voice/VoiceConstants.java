/*
 * Holds the shared string and number constants for voice reading. Most ACTION_ values are codes
 * set on VoiceEvent and posted through EventBusWrapper. For example, the navigator and states post
 * ACTION_LOAD_NEXT_PAGE, ACTION_DRAW_SELECT_LINES, ACTION_GET_PAGE_CONTENT and
 * ACTION_NOTIFY_PLAY_BUTTON. Any receiver compares against these exact strings, so renaming a
 * value breaks matching.
 */
package com.nornenex.bookread.voice;

public class VoiceConstants {
    /**
     * These are plain event codes, compared as exact text. The navigator posts the literals
     * "jumpPreChapter" and "jumpNextChapter", which must stay equal to the chapter-jump values
     * here.
     */
    public static final String KEY_NEED_DOWNLOAD = "needDownloadVoice";
    public static final String ACTION_GENERATE_PAGE_LINES = "generatePageLines";
    public static final String ACTION_DRAW_SELECT_LINES = "drawSlectLines";
    public static final String ACTION_JUMP_NEXT_CHAPTER = "jumpNextChapter";
    public static final String ACTION_CLOSE_VOICE_MODE = "closeVoiceMode";
    public static final String ACTION_LOAD_PAGE_END = "loadPageEnd";
    public static final String ACTION_NOTIFY_PLAY_BUTTON = "notifyPlayButton";
    public static final String ACTION_REMOVED_PACKAGE = "removedPackage";
    public static final String SPEAKER_SETTING_ACTIVITY = "com.iflytek.vflynote.activity.speaker.SpeakerSetting";
    public static final String VOICE_PLUGIN_APK = "yuji.apk";
    public static final String ACTION_VOICE_PLUG_DOWNLOAD = "voicePlugDownload";
    public static final String ACTION_SPEECH_ERROR = "speechError";
    public static final String ACTION_INIT_SUCCESS = "initSuccess";
    public static final String ACTION_GENERATE_PAGE_LINE_RECT = "generatePageLineRect";
    public static final String ACTION_LOAD_NEXT_PAGE = "loadNextPage";
    public static final String ACTION_JUMP_PRE_CHAPTER = "jumpPreChapter";
    public static final String ACTION_OPEN_VOICE_MODE = "openVoiceMode";

    public static final String ACTION_LAUNCH_READ_ACTIVITY = "launcherReadActivity";
    public static final String ACTION_READ_FINISH = "readFinish";
    public static final String ACTION_LOADING_CONTENT_SUCCESS = "loadingContentSuccess";
    public static final String ACTION_CLOSE_ENSURE_DIALOG = "closeEnsureDialog";
    public static final String ACTION_CANCEL_PROGRESS = "cancelProgressDialog";

    public static final int STATE_NONE = 0;
    public static final int STATE_IDLE = 0;
    public static final int STATE_READY = 0;


    /**
     * There are seven ascending speed steps from 0 to 100. DEFAULT_SPEED, which is 50, is the
     * fourth step, at index 3.
     */
    public static final int[] SPEED_LEVELS = { 0, 20, 35, 50, 70, 80, 100 };

    /**
     * All three error values are negative.
     */
    public static final int ERROR_NONE = -1;
    public static final int ERROR_CANCELLED = -2;
    public static final int ERROR_TIMEOUT = -3;
    public static final boolean DEFAULT_ENABLED = true;
    public static final int DEFAULT_SPEED = 50;

    /**
     * These are key names rather than event codes.
     */
    public static final String KEY_PLAYING = "playing";
    public static final String KEY_LOADING = "loading";
    public static final String KEY_BOOK = "xxsyVoiceBook";


    /**
     * These are full intent action strings. Each starts with the same text as INTENT_ACTION_PREFIX
     * but is written out whole, so editing the prefix alone does not change them.
     */
    public static final String ACTION_PLAY = "com.xxsy.controller.intent.action.VOICE_PLAY";

    public static final String ACTION_PAUSE = "com.xxsy.controller.intent.action.VOICE_PAUSE";

    public static final String ACTION_CLOSE = "com.xxsy.controller.intent.action.VOICE_CLOSE";

    public static final String ACTION_NOTIFY_KEY = "com.xxsy.controller.intent.action.VOICE_NOTIFATION_INTENT_KEY";

    public static final String ACTION_NOTIFY_VALUE = "com.xxsy.controller.intent.action.VOICE_NOTIFATION_INTENT_VALUE";

    public static final String ACTION_NEXT = "com.xxsy.controller.intent.action.VOICE_NEXT";

    public static final String ACTION_JUMP_TO = "com.xxsy.controller.intent.action.VOICE_JUMPTO";


    /**
     * These are keys for extras or stored values, compared by their literal text.
     */
    public static final String KEY_HAS_NEXT = "hasNext";

    public static final String KEY_HAS_PRE = "hasPre";

    public static final String KEY_VOLUME = "volume";

    public static final String PACKAGE_NAME_VFLY = "com.iflytek.vflynote";

    public static final String APP_ID_PARAM = "appid=YOUR_APP_ID";

    public static final String ACTION_SHOW_PROGRESS = "showProgressDialog";

    public static final String VALUE_NORMAL = "normal";

    public static final String KEY_PAY = "pay";

    public static final String KEY_TYPE = "type";

    public static final String KEY_SPEED = "speed";

    public static final String KEY_PAUSE = "pause";

    public static final String KEY_LOAD_ERROR = "loadError";


    public static final String ACTION_GET_PAGE_CONTENT = "getCurrentPageContent";

    public static final String VOICE_NAME_DEFAULT = "xiaoyan";

    /**
     * This code is a String, so it must be compared as text, not as an int.
     */
    public static final String VOICE_ERROR_CODE = "20004";


    /**
     * These are six consecutive int codes, from 20600 to 20605.
     */
    public static final int CODE_NO_NETWORK = 20600;
    public static final int CODE_LOGIN_REQUIRED = 20601;
    public static final int CODE_QUOTA_EXCEEDED = 20602;
    public static final int CODE_SERVICE_BUSY = 20603;
    public static final int CODE_PAY_REQUIRED = 20604;
    public static final int CODE_UNKNOWN = 20605;


    private static final String INTENT_ACTION_PREFIX = "com.xxsy.controller.intent.action.";
}
