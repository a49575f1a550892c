/*
 * Reads version codes and signer digests from PackageInfo in a way that works both before and
 * after API 28.
 */
package ru.calrabex.diary.updates

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

@Suppress("DEPRECATION")
fun PackageInfo.code(): Long =
    if (Build.VERSION.SDK_INT >= 28) longVersionCode
    else versionCode.toLong()

@Suppress("DEPRECATION")
fun PackageInfo.signers(): Set<String> {
    // No signing data yields an empty set, which verifyApkIdentity rejects.
    val signatures = if (Build.VERSION.SDK_INT >= 28) {
        signingInfo?.apkContentsSigners
    } else {
        this.signatures
    } ?: return emptySet()

    return signatures.map { sha256(it.toByteArray()) }.toSet()
}

/**
 * Without these flags the package manager leaves the signing fields empty.
 */
fun signerFlags(): Int =
    if (Build.VERSION.SDK_INT >= 28) {
        PackageManager.GET_SIGNING_CERTIFICATES
    } else {
        @Suppress("DEPRECATION")
        PackageManager.GET_SIGNATURES
    }
