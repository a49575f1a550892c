package ru.calrabex.diary.backup

import java.io.File

/** Deletes the preview file, if there is one. */
internal suspend fun cancelPreview(file: File?) {
    // Null means nothing to remove; a failed delete goes unreported.
    file?.delete()
}
