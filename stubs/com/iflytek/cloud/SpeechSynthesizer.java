/* Stand-in for the iflytek speech SDK (not served by any registry): a synthesizer that makes no
 * sound. It takes the text and parameters it is given, and reports to the listener, on the main
 * thread, the begin, the progress through the text one character at a time, and the completion. */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {

    /** Time given to each character of the text. */
    static final long MILLIS_PER_CHAR = 200;

    private static SpeechSynthesizer synthesizer;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Map<String, String> parameters = new HashMap<String, String>();

    private String text;
    private SynthesizerListener listener;
    /** Characters spoken so far. */
    private int position;
    private boolean speaking;
    private boolean paused;
    /** Counts utterances, so steps posted for a stopped one are dropped. */
    private int utterance;

    private SpeechSynthesizer() {
    }

    /** Time the engine takes to be bound and ready, as the SDK's own service binding does. */
    static final long INIT_MILLIS = 300;

    /**
     * The one synthesizer; the listener is told on the main thread that it is ready (code 0) once
     * the engine is bound, after the work the caller has queued so far.
     */
    public static synchronized SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        if (synthesizer == null) {
            synthesizer = new SpeechSynthesizer();
        }
        if (listener != null) {
            synthesizer.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(0);
                }
            }, INIT_MILLIS);
        }
        return synthesizer;
    }

    /** Sets one parameter; key "params" with a null value clears them all. */
    public synchronized boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            parameters.clear();
        } else if (value == null) {
            parameters.remove(key);
        } else {
            parameters.put(key, value);
        }
        return true;
    }

    /** Starts speaking text, replacing any utterance in progress; returns 0. */
    public synchronized int startSpeaking(String text, final SynthesizerListener listener) {
        stopSpeaking();
        this.text = text == null ? "" : text;
        this.listener = listener;
        this.position = 0;
        this.speaking = true;
        this.paused = false;
        final int current = utterance;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isCurrent(current) && listener != null) {
                    listener.onSpeakBegin();
                }
                step(current);
            }
        });
        return 0;
    }

    private synchronized boolean isCurrent(int id) {
        return speaking && id == utterance;
    }

    /** Speaks the next character, or completes; runs on the main thread. */
    private void step(final int id) {
        SynthesizerListener target;
        int begin;
        int end;
        int length;
        synchronized (this) {
            if (!isCurrent(id) || paused) {
                return;
            }
            target = listener;
            length = text.length();
            begin = position;
            if (position >= length) {
                speaking = false;
                end = -1;
            } else {
                end = ++position;
            }
        }
        if (end < 0) {
            if (target != null) {
                target.onCompleted(null);
            }
            return;
        }
        if (target != null) {
            target.onSpeakProgress(end * 100 / length, begin, end);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                step(id);
            }
        }, MILLIS_PER_CHAR);
    }

    public synchronized void pauseSpeaking() {
        if (!speaking || paused) {
            return;
        }
        paused = true;
        final SynthesizerListener target = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (target != null && isSpeaking()) {
                    target.onSpeakPaused();
                }
            }
        });
    }

    public synchronized void resumeSpeaking() {
        if (!speaking || !paused) {
            return;
        }
        paused = false;
        final SynthesizerListener target = listener;
        final int current = ++utterance;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isCurrent(current) && target != null) {
                    target.onSpeakResumed();
                }
                step(current);
            }
        });
    }

    /** Stops the utterance in progress without reporting its completion. */
    public synchronized void stopSpeaking() {
        speaking = false;
        paused = false;
        utterance++;
    }

    /** True from startSpeaking until the text is spoken to its end or stopped, paused or not. */
    public synchronized boolean isSpeaking() {
        return speaking;
    }

    /** Stops speaking and releases the synthesizer; the next createSynthesizer makes a new one. */
    public boolean destroy() {
        stopSpeaking();
        synchronized (SpeechSynthesizer.class) {
            if (synthesizer == this) {
                synthesizer = null;
            }
        }
        return true;
    }
}
