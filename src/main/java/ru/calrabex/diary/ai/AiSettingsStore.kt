package ru.calrabex.diary.ai

import android.content.Context

/** Keeps the old [AiSettings] (mode, personal key, model) from before managed access; now they are only wiped. */
class AiSettingsStore(context: Context) {
    private val preferences = context.getSharedPreferences("ai-settings", Context.MODE_PRIVATE)

    fun clear() {
        preferences.edit().clear().commit()
    }
}

/** Wipes the old AI settings and the device connection they paired. */
fun clearLegacyAiCredentials(settings: AiSettingsStore, connection: ManagedCredentialStore) {
    settings.clear()
    connection.clear()
}
