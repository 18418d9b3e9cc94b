package ru.miletor.app;

/**
 * RUSTORE_PUSH_PROJECT_ID: если пусто — push-ы просто выключены, приложение живёт.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.miletor.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.1";
    public static final int VERSION_CODE = 20260930;
    public static final String RUSTORE_PUSH_PROJECT_ID = "YOUR_RUSTORE_PUSH_PROJECT_ID";
}
