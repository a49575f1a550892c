/*
 * Abstracts the update source for the controller: latest fetches the manifest, download returns a
 * checked file, and discard and cleanup remove files.
 */
package ru.calrabex.diary.updates

import java.io.File

/** Where the controller gets the manifest and the package; verify and download throw on a bad file. */
interface UpdateBackend {
    suspend fun latest(): UpdateManifest
    suspend fun download(manifest: UpdateManifest, progress: (bytes: Long) -> Unit): File
    fun verify(file: File, manifest: UpdateManifest)
    fun discard(file: File)
    fun cleanup()
}
