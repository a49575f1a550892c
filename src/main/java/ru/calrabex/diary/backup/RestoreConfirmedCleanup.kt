package ru.calrabex.diary.backup

import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class RestoreConfirmedCleanup(
    private val file: File,
) {
    /**
     * Returns false when the file is missing or cannot be deleted.
     */
    suspend operator fun invoke(scope: CoroutineScope): Boolean = file.delete()
}
