package ru.calrabex.diary.updates

/** sdkInt is the device's SDK level. */
data class InstalledApp(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val sdkInt: Int,
)
