package org.greenrobot.eventbus;

/**
 * Common type of the app's own events, so one subscriber method (ReadActivity) receives them all
 * and tells them apart by class.
 */
public class BaseEvent {
}
