package ru.calrabex.diary.backup

import java.io.File

/** Deletes leftover files, ignoring any failure. */
private suspend fun deleteAbandonedFiles(abandoned: List<File>) {
    // runCatching per file, so one failing delete never stops the rest.
    abandoned.forEach { file -> runCatching { file.delete() } }
}
