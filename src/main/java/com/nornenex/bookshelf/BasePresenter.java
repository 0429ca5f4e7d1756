/*
 * Base for presenters that hand results to the main thread: sendMessage wraps a code and payload
 * in a Message, and MainHandler calls handleMessage back with it.
 */
package com.nornenex.bookshelf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class BasePresenter {

    protected Handler handler = new MainHandler(this,Looper.getMainLooper());

    protected void sendMessage(int wath, Object data){
        Message message = Message.obtain();
        message.what = wath;
        message.obj = data;
        handler.sendMessage(message);
    }

    public void handleMessage(Message message){}
}
