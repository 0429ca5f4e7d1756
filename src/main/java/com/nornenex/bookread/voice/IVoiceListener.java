/*
 * Interface of the bound VoiceService (listen-to-book), in the form the aidl tool generates:
 * the interface, a Stub the service extends and a Proxy for a client in another process.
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
import android.os.Parcel;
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

        static final int TRANSACTION_getVoiceParams = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_resume = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setNotificationBean = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_play = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setVoiceParams = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_closeVoiceMode = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_isPlaying = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_isPaused = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 9;

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IVoiceListener interface, generating a proxy if needed.
         */
        public static IVoiceListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IVoiceListener) {
                return (IVoiceListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getVoiceParams: {
                    data.enforceInterface(DESCRIPTOR);
                    VoiceParamsBean _result = this.getVoiceParams();
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_resume: {
                    data.enforceInterface(DESCRIPTOR);
                    this.resume();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setNotificationBean: {
                    data.enforceInterface(DESCRIPTOR);
                    VoiceNotificationBean _arg0;
                    if (0 != data.readInt()) {
                        _arg0 = VoiceNotificationBean.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.setNotificationBean(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_play: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> _arg0 = data.createStringArrayList();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    boolean _arg3 = (0 != data.readInt());
                    this.play(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setVoiceParams: {
                    data.enforceInterface(DESCRIPTOR);
                    VoiceParamsBean _arg0;
                    if (0 != data.readInt()) {
                        _arg0 = VoiceParamsBean.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.setVoiceParams(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_closeVoiceMode: {
                    data.enforceInterface(DESCRIPTOR);
                    this.closeVoiceMode();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isPlaying: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isPlaying();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isPaused: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isPaused();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    this.start();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pause: {
                    data.enforceInterface(DESCRIPTOR);
                    this.pause();
                    reply.writeNoException();
                    return true;
                }
                default:
                    break;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IVoiceListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public VoiceParamsBean getVoiceParams() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                VoiceParamsBean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getVoiceParams, _data, _reply, 0);
                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        _result = VoiceParamsBean.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void resume() throws RemoteException {
                transactVoid(Stub.TRANSACTION_resume);
            }

            @Override
            public void setNotificationBean(VoiceNotificationBean bean) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (bean != null) {
                        _data.writeInt(1);
                        bean.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_setNotificationBean, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void play(List<String> lines, int resultCode, int pitch, boolean requestPause) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringList(lines);
                    _data.writeInt(resultCode);
                    _data.writeInt(pitch);
                    _data.writeInt(requestPause ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_play, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setVoiceParams(VoiceParamsBean params) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (params != null) {
                        _data.writeInt(1);
                        params.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_setVoiceParams, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void closeVoiceMode() throws RemoteException {
                transactVoid(Stub.TRANSACTION_closeVoiceMode);
            }

            @Override
            public boolean isPlaying() throws RemoteException {
                return transactBoolean(Stub.TRANSACTION_isPlaying);
            }

            @Override
            public boolean isPaused() throws RemoteException {
                return transactBoolean(Stub.TRANSACTION_isPaused);
            }

            @Override
            public void start() throws RemoteException {
                transactVoid(Stub.TRANSACTION_start);
            }

            @Override
            public void pause() throws RemoteException {
                transactVoid(Stub.TRANSACTION_pause);
            }

            private void transactVoid(int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            private boolean transactBoolean(int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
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
