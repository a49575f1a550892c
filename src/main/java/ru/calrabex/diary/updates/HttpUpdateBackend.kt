/*
 * Implements UpdateBackend over HTTP. latest delegates to PublicUpdateMetadataClient, while
 * download streams the package into a fresh file under dir, reporting the byte count as it goes,
 * and then checks it with verify. Any failure or cancellation deletes the partial file before
 * rethrowing, so dir keeps only packages that passed verification, until discard or cleanup
 * removes them.
 */
package ru.calrabex.diary.updates

import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.ensureActive

/**
 * Fetches from the update server. A package is saved in dir as <uuid>.apk, the name installIntent
 * accepts, and is deleted again unless it matches the manifest's size and hash and passes verifier.
 */
class HttpUpdateBackend(
    private val dir: File,
    private val verifier: (File, UpdateManifest) -> Unit,
) : UpdateBackend {
    override suspend fun latest(): UpdateManifest = PublicUpdateMetadataClient().latest()

    override suspend fun download(manifest: UpdateManifest, progress: (bytes: Long) -> Unit): File {
        dir.mkdirs()
        // A random name per call keeps two downloads from writing to the same file.
        val file = File(dir, "${UUID.randomUUID()}.apk")
        try {
            fetchUpdate(manifest.apkUrl) { body ->
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var total = 0L
                        while (true) {
                            // Checks for cancellation between blocking reads, so a cancelled
                            // download stops within one more buffer and the catch block deletes
                            // the file.
                            ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // A body longer than announced is cut off rather than read to the end.
                            if (total > manifest.sizeBytes) throw IOException("Файл обновления больше ожидаемого")
                            output.write(buffer, 0, read)
                            // Reports the running total, not the chunk size: reads of 8192 and
                            // then 1000 bytes report 8192, then 9192.
                            progress(total)
                        }
                    }
                }
            }
            // Runs after both streams are closed, so file.length sees every written byte.
            verify(file, manifest)
            return file
        } catch (error: Throwable) {
            file.delete()
            throw error
        }
    }

    override fun verify(file: File, manifest: UpdateManifest) {
        // The length is compared first, and && short-circuits, so a file of the wrong size is
        // never read in to be hashed.
        require(file.length() == manifest.sizeBytes && sha256(file.readBytes()) == manifest.sha256) {
            "Файл обновления не совпадает с описанием"
        }
        verifier(file, manifest)
    }

    override fun discard(file: File) {
        file.delete()
    }

    override fun cleanup() {
        // listFiles returns null when dir does not exist, and then nothing is deleted.
        dir.listFiles()?.forEach(File::delete)
    }
}
