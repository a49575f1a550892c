/*
 * Persists the update state in a private SharedPreferences file, keeping the manifest as JSON text
 * and the check time and dismissed version as longs.
 */
package ru.calrabex.diary.updates

import android.content.Context
import android.content.SharedPreferences

class AndroidUpdatePreferences(
    context: Context
) : UpdatePreferences {
    private val preferences: SharedPreferences = context.getSharedPreferences(
        "app-updates",
        Context.MODE_PRIVATE
    )

    override fun load(): UpdateSavedState {
        val manifest = preferences.getString("manifest", null)
            ?.let {
                // Stored text that no longer parses becomes a null manifest instead of an
                // exception.
                runCatching {
                    parseUpdateManifest(it.toByteArray())
                }.getOrNull()
            }

        return UpdateSavedState(
            manifest = manifest,
            checkedAt = preferences.getLong("checkedAt", 0L),
            dismissedVersion = preferences.getLong("dismissedVersion", 0L)
        )
    }

    override fun save(state: UpdateSavedState) {
        preferences.edit()
            .putString(
                "manifest",
                state.manifest?.let { updateJson.encodeToString(UpdateManifest.serializer(), it) }
            )
            .putLong("checkedAt", state.checkedAt)
            .putLong("dismissedVersion", state.dismissedVersion)
            .apply()
    }
}
