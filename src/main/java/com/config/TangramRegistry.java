package com.config;

/**
 * Holds the settings the book city's channel pages register for their Tangram engines
 * (NetworkUtil.getTangramConfig()); each page registers them as it builds its engine.
 */
public class TangramRegistry {

    private static Object config;

    public static void register(Object config) {
        TangramRegistry.config = config;
    }
}
