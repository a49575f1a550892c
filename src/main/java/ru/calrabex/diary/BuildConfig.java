package ru.calrabex.diary;

/**
 * Параметры сборки приложения.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.calrabex.diary";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "0.16.1";
    public static final int VERSION_CODE = 29;
    /** Включено ли самообновление в этой сборке. */
    public static final boolean SELF_UPDATES_ENABLED = true;
}
