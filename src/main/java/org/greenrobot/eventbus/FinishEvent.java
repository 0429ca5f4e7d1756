package org.greenrobot.eventbus;

/**
 * Asks the reader screen to close.
 */
public class FinishEvent extends BaseEvent {
}
