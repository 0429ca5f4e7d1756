package org.greenrobot.eventbus;

/**
 * The app's access to the default EventBus.
 */
public class EventBusWrapper {

    private EventBusWrapper() {
    }

    /**
     * Registers the subscriber once; a second call for the same object does nothing.
     */
    public static void register(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(subscriber)) {
            bus.register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(subscriber)) {
            bus.unregister(subscriber);
        }
    }

    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }
}
