/*
 * Stores DiarySettings as one JSON string in a private SharedPreferences file.
 */
package ru.calrabex.diary.settings

import android.content.Context
import ru.calrabex.diary.domain.diaryJson

class DiarySettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("diary-settings", Context.MODE_PRIVATE)

    /** A missing key yields the default settings. */
    fun load(): DiarySettings = prefs.getString(KEY, null)?.let { diaryJson.decodeFromString<DiarySettings>(it) } ?: DiarySettings()

    /**
     * commit writes synchronously and returns false on failure, which check turns into an
     * IllegalStateException carrying the message.
     */
    fun save(settings: DiarySettings) = check(prefs.edit().putString(KEY, diaryJson.encodeToString(settings)).commit()) { "Не удалось сохранить настройки" }

    private companion object { const val KEY = "settings" }
}
