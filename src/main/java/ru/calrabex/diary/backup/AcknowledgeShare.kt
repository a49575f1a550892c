package ru.calrabex.diary.backup

import java.io.File

/** Deletes the shared file, if there is one. */
internal suspend fun acknowledgeShare(file: File?) {
    // A null file is a no-op; the delete result is ignored.
    file?.delete()
}
