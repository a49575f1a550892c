package ru.calrabex.diary.backup

import java.io.File
import ru.calrabex.diary.domain.PhotoRef
import ru.calrabex.diary.media.PhotoStore

internal class PhotoFileMapper(
    private val store: PhotoStore,
) : (PhotoRef) -> File {
    /**
     * Backups use the same file path the photo store resolves.
     */
    override fun invoke(photo: PhotoRef): File = store.file(photo)
}
