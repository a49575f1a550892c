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

/**
 * A downloaded APK must be this app's package at the manifest's version, newer than the installed
 * one, runnable here, and signed by exactly the installed app's and the manifest's signers.
 */
fun verifyApkIdentity(apk: ApkIdentity, installedSigners: Set<String>, manifest: UpdateManifest, installed: InstalledApp) {
    require(apk.packageName == installed.packageName && apk.packageName == manifest.packageName) { "APK другого приложения" }
    require(apk.versionCode == manifest.versionCode && apk.versionCode > installed.versionCode) { "Версия APK не совпадает" }
    require(apk.minSdk <= installed.sdkInt) { "APK требует более новой версии Android" }
    require(apk.signerSha256.isNotEmpty() && apk.signerSha256 == installedSigners && apk.signerSha256 == manifest.signerSha256) { "Подпись APK не совпадает" }
}
