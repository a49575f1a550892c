/*
 * Defines the update manifest as a serializable data class, together with parsing it from JSON and
 * hashing files to compare against it.
 */
package ru.calrabex.diary.updates

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import ru.calrabex.diary.BuildConfig
import ru.calrabex.diary.media.PhotoStore

/**
 * What the update server says about the newest build. apkUrl may be relative to the server's
 * address; signerSha256 holds the lowercase SHA-256 of each signing certificate.
 */
@Serializable
data class UpdateManifest(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val releaseNotes: String = "",
    val apkUrl: String,
    val sizeBytes: Long,
    val sha256: String,
    val minSdk: Int,
    val signerSha256: Set<String>,
) {
    /** Throws IllegalArgumentException unless the manifest is complete and names this app. */
    fun validated(): UpdateManifest = apply {
        // The requires run in order and stop at the first failure, so the message names only the
        // first problem found.
        require(packageName == BuildConfig.APPLICATION_ID) { "Обновление для другого приложения: $packageName" }
        require(versionCode > 0 && versionName.isNotBlank() && apkUrl.isNotBlank() && sizeBytes > 0 && minSdk > 0) { "Неполное описание обновления" }
        require(sha256.matches(HEX) && signerSha256.isNotEmpty() && signerSha256.all { it.matches(HEX) }) { "Неверные контрольные суммы обновления" }
    }
}

/**
 * Exactly 64 lowercase hex digits, the length of a SHA-256 digest, so uppercase digests are
 * rejected.
 */
private val HEX = Regex("[0-9a-f]{64}")

/**
 * Unknown fields are ignored, so extra manifest fields do not break parsing; a missing field that
 * has no default still fails.
 */
val updateJson = Json { ignoreUnknownKeys = true }

/**
 * The bytes are decoded as UTF-8.
 */
fun parseUpdateManifest(bytes: ByteArray): UpdateManifest =
    updateJson.decodeFromString(UpdateManifest.serializer(), bytes.decodeToString())

/** Lowercase hex SHA-256, the same digest the photo store keeps. */
fun sha256(bytes: ByteArray): String = PhotoStore.sha256(bytes)
