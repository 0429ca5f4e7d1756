/*
 * Interface of the bound VoiceService (listen-to-book), in the form the aidl tool generates,
 * less the transaction code: the service runs in the app's own process, so the binder a client
 * gets is the service's own Stub.
 *
 * interface IVoiceListener {
 *     VoiceParamsBean getVoiceParams();
 *     void resume();
 *     void setNotificationBean(in VoiceNotificationBean bean);
 *     void play(in List<String> lines, int resultCode, int pitch, boolean requestPause);
 *     void setVoiceParams(in VoiceParamsBean params);
 *     void closeVoiceMode();
 *     boolean isPlaying();
 *     boolean isPaused();
 *     void start();
 *     void pause();
 * }
 */
package com.nornenex.bookread.voice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.nornenex.bookread.voice.bean.VoiceNotificationBean;
import com.nornenex.bookread.voice.bean.VoiceParamsBean;

import java.util.List;

public interface IVoiceListener extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IVoiceListener {
        private static final String DESCRIPTOR = "com.nornenex.bookread.voice.IVoiceListener";

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IVoiceListener interface: the service's own Stub.
         */
        public static IVoiceListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (IVoiceListener) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** The speaker list and the speed now set. */
    public VoiceParamsBean getVoiceParams() throws RemoteException;

    /** Goes on to the next chapter and plays. */
    public void resume() throws RemoteException;

    /** Book and chapter shown in the notification. */
    public void setNotificationBean(VoiceNotificationBean bean) throws RemoteException;

    /**
     * Speaks the lines. resultCode 0 replays the stored lines at the given pitch (speed), -1
     * speaks page lines, -2 a message, -3 the lines of a page that has just loaded; with
     * requestPause the voice mode closes when they are read.
     */
    public void play(List<String> lines, int resultCode, int pitch, boolean requestPause) throws RemoteException;

    public void setVoiceParams(VoiceParamsBean params) throws RemoteException;

    /** Stops speaking and ends the service. */
    public void closeVoiceMode() throws RemoteException;

    public boolean isPlaying() throws RemoteException;

    public boolean isPaused() throws RemoteException;

    /** Goes back to the previous chapter and plays. */
    public void start() throws RemoteException;

    public void pause() throws RemoteException;
}
