package com.evtenia.backrooms.client;

/**
 * Review flags only take effect when the scene audit class is present on the classpath.
 */
final class RuntimeReview {
    /**
     * Resolved against this class's package, and evaluated once at class initialization.
     */
    private static final boolean AVAILABLE =
            RuntimeReview.class.getResource("EngineScreen$SceneAudit.class") != null;

    static boolean flag(final String name) {
        return AVAILABLE && Boolean.getBoolean(name);
    }

    private RuntimeReview() {
    }
}
