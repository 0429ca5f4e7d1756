/*
 * Listener contract for MessageBus; each method returns true when it handled the message.
 */
package com.nornenex.account;

import android.os.Message;

public interface ForegroundMessageHandler {

	public boolean onHandleMessageOnFL(Message msg);

	public boolean onHandleMessageOnBL(Message msg);

}
