/*
 * Opens a settings screen, trying battery optimization (if asked), then this app's details, then
 * general settings, until one launch succeeds.
 */
package ru.calrabex.diary.steps

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

fun openStepBackgroundSettings(
    context: Context,
    destination: StepBackgroundDestination,
    launch: (Intent) -> Unit = context::startActivity,
): Boolean {
    val appDetails = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        )
    // BATTERY yields three candidates and APP two; general settings always comes last as the final
    // fallback.
    val candidates = buildList {
        if (destination == StepBackgroundDestination.BATTERY) {
            add(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        }
        add(appDetails)
        add(Intent(Settings.ACTION_SETTINGS))
    }

    // any stops at the first launch that throws nothing; the result is false only when every
    // candidate threw one of the two caught exceptions.
    return candidates.any { candidate ->
        try {
            launch(candidate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }
}
