/*
 * Compares a manifest with the installed app to pick one of three outcomes.
 */
package ru.calrabex.diary.updates

enum class UpdateDecision { CURRENT, AVAILABLE, INCOMPATIBLE }

/** Only a newer build the device can run is AVAILABLE. */
fun decision(manifest: UpdateManifest, installed: InstalledApp): UpdateDecision = when {
    // The version test comes first, so an equal or older build is CURRENT even when minSdk is too
    // high: manifest 30 against installed 30 gives CURRENT.
    manifest.versionCode <= installed.versionCode -> UpdateDecision.CURRENT
    manifest.minSdk > installed.sdkInt -> UpdateDecision.INCOMPATIBLE
    else -> UpdateDecision.AVAILABLE
}
