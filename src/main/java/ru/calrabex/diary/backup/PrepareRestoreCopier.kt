package ru.calrabex.diary.backup

import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class PrepareRestoreCopier(
    private val coordinator: ExportOperationCoordinator,
    private val uri: Uri,
) {
    suspend operator fun invoke(destination: File) {
        // Throws IllegalArgumentException when the resolver returns no stream for the uri.
        requireNotNull(coordinator.context.contentResolver.openInputStream(uri)).use { input ->
            FileOutputStream(destination).use { output ->
                val buffer = ByteArray(16 * 1024)
                var total = 0L
                while (true) {
                    // Checked on every chunk, so cancelling stops a long copy between reads.
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // Rejects backups larger than the allowed size.
                    require(total <= 534_773_760L)
                    // The limit is checked before writing, so destination never exceeds it.
                    output.write(buffer, 0, read)
                }
            }
        }
    }
}
