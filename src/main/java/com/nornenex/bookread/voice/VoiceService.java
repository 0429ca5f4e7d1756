/*
 * Runs book read-aloud as a bound Android service that three sources drive: clients through the
 * VoiceBinder stub, notification buttons through VoiceReceiver broadcasts, and the telephony
 * listener, which mutes and pauses reading during calls. These paths end in the private play,
 * pause, start, resume and closeVoiceMode methods, which delegate to the current VoiceState
 * (playState) and the VoiceController and refresh the notification. The controller reports back
 * through onProgress, whose codes become controller calls or VoiceEvent posts on the event bus.
 * Flags such as started, pauseRequested, readyToPlay and preparing are shared across these paths,
 * so a binder play call must set them before speech reports progress.
 */
package com.nornenex.bookread.voice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.nornenex.bookread.page.DensityUtil;
import com.nornenex.bookread.voice.IVoiceListener;
import com.nornenex.bookread.voice.bean.VoiceNotificationBean;
import com.nornenex.bookread.voice.bean.VoiceParamsBean;
import com.nornenex.account.Logger;
import com.nornenex.account.Logger.LogConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBusWrapper;
import org.greenrobot.eventbus.VoiceEvent;

public class VoiceService extends Service implements ProgressListener {
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Every client gets the single VoiceBinder created in onCreate, which the platform runs
        // before any bind.
        return binder;
    }
    /**
     * Shared by every log call here; the tag is the simple class name, "VoiceService".
     */
    private static final LogConfig logger = new LogConfig() {

        @Override
        public String tag() {
            return VoiceService.class.getSimpleName();
        }

        @Override
        public int logLevel() {
            return 0;
        }
    };

    private VoiceController controller;
    private Binder binder;
    /**
     * One VoiceEvent is reused for most posts: its code is overwritten just before each post, so
     * the code is only meaningful at post time.
     */
    private VoiceEvent event;
    private VoiceNotification audioPlayer;
    private VoiceNotificationBean notificationBean;
    private VoiceReceiver receiver;
    private PhoneStateListener phoneStateListener;

    /**
     * 记录当前播放的状态
     */
    private VoiceState playState = new CloseVoiceState();
    /**
     * 来电静音前的音量
     */
    private int pageIndex = 0;
    private List<String> playList;
    /**
     * Stays -1 until the first binder play call stores the caller's code.
     */
    private int resultCode = -1;
    /**
     * Cleared on API level 10 or lower, which turns every notification call into a no-op.
     */
    private boolean useAudioPlayer = true;
    /**
     * 语音变化
     */
    private boolean paramsChanging = false;
    /**
     * Chosen by the binder play call from its result code; onProgress code 20604 uses it to pick
     * between loading the page end and stopping speech.
     */
    private boolean started = false;
    private boolean preparing = false;
    /**
     * readyToPlay and preparing form a pair: onPrepared runs only while readyToPlay is true and
     * flips both, and onStarted runs only while preparing is true and flips them back, so one call
     * mutes once and restores once.
     */
    private boolean readyToPlay = true;
    /**
     * Records whether reading was running when a call paused it, so onStarted knows to restart
     * speech.
     */
    private boolean pendingPlay = false;
    /**
     * Set from a binder play call that carries a list; consumed and cleared when code 20604
     * arrives while started is true.
     */
    private boolean pauseRequested = false;
    /**
     * 语音模式
     */
    private boolean voiceMode = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // API level 10 or lower.
        if (Build.VERSION.SDK_INT <= 10) {
            useAudioPlayer = false;
        }
        if (useAudioPlayer) {
            audioPlayer = VoiceNotification.getInstance();
        }

        notificationBean = new VoiceNotificationBean();
        event = new VoiceEvent();
        binder = new VoiceBinder();
        controller = new VoiceController(this, this);
        // Called right after the controller is built, before the receiver and phone listener are
        // registered.
        controller.resumeSpeaking();

        // 初始化广播
        receiver = new VoiceReceiver();
        // The receiver also checks an intent extra, so matching one of these actions is not enough
        // to trigger it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.xxsy.controller.intent.action.VOICE_PLAY");
        intentFilter.addAction("com.xxsy.controller.intent.action.VOICE_CLOSE");
        intentFilter.addAction("com.xxsy.controller.intent.action.VOICE_NEXT");
        intentFilter.addAction("com.xxsy.controller.intent.action.VOICE_PAUSE");
        // From API 33 a receiver of the app's own broadcasts is registered as not exported.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }

        // The anonymous listener calls the service's private call handlers through this reference.
        final VoiceService that = this;
        TelephonyManager tm = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
        PhoneStateListener sl = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Ringing and off-hook both call onPrepared, but the readyToPlay guard makes the
                // second one a no-op, so a ring followed by answering mutes only once; idle
                // without a prior ring does nothing because preparing is false.
                switch (state) {
                    //空闲状态，没有任何活动
                    case TelephonyManager.CALL_STATE_IDLE:
                        Logger.info(logger, "通话结束挂断");
                        that.onStarted();
                        break;
                    //标识来电
                    case TelephonyManager.CALL_STATE_RINGING:
                        Logger.info(logger, "来电响铃");
                        that.onPrepared();
                        break;
                    //接听来电
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        Logger.info(logger, "通话中");
                        that.onPrepared();
                        break;
                    default:
                        break;
                }
                super.onCallStateChanged(state, incomingNumber);
            }

        };
        // Unregistered in onDestroy with LISTEN_NONE.
        tm.listen(sl, PhoneStateListener.LISTEN_CALL_STATE);
        phoneStateListener = sl;
    }

    @Override
    public void onProgress(int code) {
        Logger.info(logger, "[onCallBackCode] code=" + code);
        // Example: binder play with a list, code -3 and requestPause true sets started and
        // pauseRequested, so a later 20604 stops speech, closes voice mode and clears
        // pauseRequested; with started false, 20604 only calls onPageLoadEnd.
        switch (code) {
            case 20602:
                controller.init();
                break;
            case 20604:
                if (!started) {
                    controller.onPageLoadEnd();
                } else {
                    // 停止播放
                    controller.stopSpeakingIfNeeded();
                    if (pauseRequested) {
                        closeVoiceMode();
                        pauseRequested = false;
                    }
                }
                break;
            case 20605:
                controller.onPageReady();
                event.setCode("speechError");
                EventBusWrapper.post(event);
                break;
            case 20600:
                // 获取当前页面内容
                event.setCode("getCurrentPageContent");
                EventBusWrapper.post(event);
                break;
            case 20603:
                event.setCode("needDownloadVoice");
                EventBusWrapper.post(event);
                break;
            default:
                break;
        }
    }

    private boolean isPlaying() {
        return playState.getStatus() == VoiceStatus.PLAY;
    }

    private boolean isPaused() {
        return playState.getStatus() == VoiceStatus.PAUSE;
    }

    /**
     * Example: at volume 50 a ring saves 50 in pageIndex and sets the speaker volume to 0; if
     * playing, pendingPlay becomes true and playback pauses through the state object, otherwise
     * pendingPlay is cleared.
     */
    private void onPrepared() {
        if (readyToPlay) {
            // 禁止播放
            readyToPlay = false;
            preparing = true;

            // 保存当前音量并静音
            final VoiceParams speaker = controller.getVoiceModel();
            pageIndex = speaker.getVolume();
            speaker.setVolume(0);
            // The changed volume only takes effect once the modified model is handed back to the
            // controller.
            controller.setVoiceModel(speaker);

            paramsChanging = true;
            // 如果在播放，则暂停
            if (!isPlaying()) {
                pendingPlay = false;
            } else {
                pendingPlay = true;
                this.pause();
            }
        }
    }

    /**
     * Example: after the call ends, the saved 50 is written back and pageIndex returns to 0;
     * speech restarts from redrawn lines only if playback was paused by the call or is still
     * marked playing, and then the notification and play button are refreshed.
     */
    private void onStarted() {
        if (preparing) {
            // 恢复音量
            final VoiceParams speaker = controller.getVoiceModel();
            speaker.setVolume(pageIndex);
            controller.setVoiceModel(speaker);
            pageIndex = 0;

            if (pendingPlay || this.isPlaying()) {
                // 更新语音内容
                controller.drawLines();
                controller.startSpeakingInternal();
                // 播放状态
                this.playState = new PlayingState();
                // 更新通知标题内容
                updateNotification(notificationBean, "playing");
                // 更新按钮状态
                VoiceEvent event = new VoiceEvent();
                event.setCode("notifyPlayButton");
                EventBusWrapper.post(event);
            }

            // 可以播放
            readyToPlay = true;
            preparing = false;
        }
    }

    /**
     * Reached from the binder resume call and the notification's next action; the state becomes
     * playing before the controller moves to the next chapter.
     */
    private void resume() {
        this.setPlayState(new PlayingState());
        controller.onNextChapter();
        updateNotification(notificationBean, "playing");
    }

    /**
     * Same as resume but asks the controller for the previous chapter.
     */
    private void start() {
        this.setPlayState(new PlayingState());
        controller.onPreChapter();
        updateNotification(notificationBean, "playing");
    }

    private void pause() {
        // The current state object decides what pausing means, such as doing nothing when already
        // closed.
        playState.pause(this, controller);
        updateNotification(notificationBean, "pause");
    }

    /**
     * A null list keeps the stored one, so the notification's play button, which passes null,
     * replays the last list.
     */
    private void play(List<String> playList) {
        if (playList != null) {
            this.playList = playList;
        }
        Logger.debug(logger, "play111111-------> ");
        //关闭对话框
        event.setCode("closeEnsureDialog");
        EventBusWrapper.post(event);

        // In voice mode the notification is not refreshed here.
        if (!voiceMode) {
            updateNotification(notificationBean, "playing");
        }
        playState.play(this, controller, this.playList);
    }

    /**
     * Posts the close event before stopping the state, cancels the notification, then stops the
     * service, which leads to onDestroy unregistering the receiver and phone listener.
     */
    private void closeVoiceMode() {
        event.setCode("closeVoiceMode");
        EventBusWrapper.post(event);
        playState.stop(this, controller);
        if (useAudioPlayer && audioPlayer != null) {
            // 关闭通知
            audioPlayer.cancel();
        }
        stopSelf();
    }

    /**
     * 更新语音参数
     */
    private void setVoiceParams(Map<String, String> optionMaps) {
        if (optionMaps != null && !optionMaps.isEmpty()) {
            paramsChanging = true;
            final VoiceParams speaker = controller.getVoiceModel();
            for (String operation : optionMaps.keySet()) {
                String value = null;
                Logger.verbose(logger, "setVoiceParams----------->>>>>>>>operation.hashCode--->" + operation.hashCode());

                switch (operation) {
                    case "volume":
                        value = optionMaps.get(operation);
                        if (!DensityUtil.isEmpty(value)) {
                            speaker.setVolume(Integer.parseInt(value));
                        }
                        break;
                    case "type":
                        value = optionMaps.get(operation);
                        if (!DensityUtil.isEmpty(value)) {
                            speaker.setEngineType(value);
                        }
                        break;
                    case "speed":
                        value = optionMaps.get(operation);
                        if (!DensityUtil.isEmpty(value)) {
                            speaker.setSpeed(Integer.parseInt(value));
                        }
                        break;
                }
            }
            controller.setVoiceModel(speaker);

            // 播放中，更新绘图
            if (isPlaying()) {
                controller.drawLines();
                controller.startSpeakingInternal();
                paramsChanging = false;
            }
        }
    }

    public boolean isVoiceMode() {
        return this.voiceMode;
    }

    public boolean isParamsChanging() {
        return paramsChanging;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setPlayState(VoiceState playState) {
        this.playState = playState;
    }

    public void setVoiceMode(boolean voiceMode) {
        this.voiceMode = voiceMode;
    }

    public void setParamsChanging(boolean paramsChanging) {
        this.paramsChanging = paramsChanging;
    }

    /**
     * Each method forwards to the enclosing service.
     */
    class VoiceBinder extends IVoiceListener.Stub {
        final VoiceService service;

        VoiceBinder() {
            this.service = VoiceService.this;
        }

        @Override
        public VoiceParamsBean getVoiceParams() throws RemoteException {
            return this.service.controller.getSpeakerOptions();
        }

        @Override
        public void resume() throws RemoteException {
            this.service.resume();
        }

        @Override
        public void setNotificationBean(VoiceNotificationBean bean) throws RemoteException {
            this.service.notificationBean = bean;
        }

        @Override
        public void play(List<String> book, int resultCode, int pitch, boolean requestPause) throws RemoteException {
            this.service.voiceMode = false;
            this.service.started = false;

            // A null list leaves an earlier pause request in place.
            if (book != null) {
                this.service.pauseRequested = requestPause;
            }
            this.service.resultCode = resultCode;
            List<String> books = book;

            if (resultCode == 0) {
                Logger.debug(logger, "play00000-------> ");
                this.service.controller.setSpeed(pitch);
                this.service.setPlayState(new PlayingState());
                books = this.service.playList;
                this.service.started = false;
            } else if (resultCode == -2) {
                this.service.started = true;
            } else if (resultCode == -3) {
                this.service.voiceMode = true;
                if (this.service.pauseRequested) {
                    this.service.started = true;
                } else {
                    this.service.started = false;
                }
            }
            this.service.play(books);
        }

        @Override
        public void setVoiceParams(VoiceParamsBean params) throws RemoteException {
            // Only voice name and speed are forwarded, so a binder update never changes volume.
            String voiceName = params.getVoiceName();
            int speed = params.getSpeed();
            Map<String, String> optionMap = new HashMap<String, String>();
            optionMap.put("type", voiceName);
            optionMap.put("speed", String.valueOf(speed));
            this.service.setVoiceParams(optionMap);
        }

        @Override
        public void closeVoiceMode() throws RemoteException {
            this.service.closeVoiceMode();
        }

        @Override
        public boolean isPlaying() throws RemoteException {
            return this.service.isPlaying();
        }

        @Override
        public boolean isPaused() throws RemoteException {
            return this.service.isPaused();
        }

        @Override
        public void start() throws RemoteException {
            this.service.start();
        }

        @Override
        public void pause() throws RemoteException {
            this.service.pause();
        }

    }

    @Override
    public void onDestroy() {
        // Balances the receiver and telephony listener registered in onCreate.
        unregisterReceiver(receiver);
        if (phoneStateListener != null) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
        }
        super.onDestroy();
    }

    /**
     * Maps notification actions onto the service: play replays the stored list, pause pauses, next
     * calls resume (next chapter), close ends voice mode.
     */
    public class VoiceReceiver extends BroadcastReceiver {
        final VoiceService service;

        public VoiceReceiver() {
            this.service = VoiceService.this;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key = intent.getStringExtra("com.xxsy.controller.intent.action.VOICE_NOTIFATION_INTENT_KEY");
            Logger.warn(logger, "[VoiceReceiver] action=" + action + ",value=" + key);
            // Broadcasts without the expected extra value are ignored whatever their action.
            if (!TextUtils.isEmpty(key) && "com.xxsy.controller.intent.action.VOICE_NOTIFATION_INTENT_VALUE".equals(key)) {
                switch (action) {
                    case "com.xxsy.controller.intent.action.VOICE_PLAY":
                        this.service.play(null);
                        break;
                    case "com.xxsy.controller.intent.action.VOICE_PAUSE":
                        this.service.pause();
                        break;
                    case "com.xxsy.controller.intent.action.VOICE_NEXT":
                        this.service.resume();
                        break;
                    case "com.xxsy.controller.intent.action.VOICE_CLOSE":
                        this.service.closeVoiceMode();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows the notification on first use, then sets its texts and play/pause button.
     */
    private void updateNotification(VoiceNotificationBean bean, String action) {
        // Callers pass "playing" or "pause" as the action.
        if (!useAudioPlayer || audioPlayer == null) {
            return;
        }
        if (!audioPlayer.isShowing()) {
            audioPlayer.showNotify(bean);
        }
        audioPlayer.updateNotify(bean, action);
    }
}
