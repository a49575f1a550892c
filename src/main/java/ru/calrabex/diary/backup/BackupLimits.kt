package ru.calrabex.diary.backup

/**
 * Лимиты zip-бэкапа.
 */
data class BackupLimits(
    val bytes: Long = 500L * 1024 * 1024,
    val files: Int = 10_000,
    val manifestBytes: Int = 16 * 1024 * 1024,
)
