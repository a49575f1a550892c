package ru.calrabex.diary.updates

/**
 * Values read from a downloaded APK for comparison with the manifest and installed app.
 */
data class ApkIdentity(
    val packageName: String,
    val versionCode: Long,
    val minSdk: Int,
    val signerSha256: Set<String>
)
