package ru.calrabex.diary.backup

import java.io.File
import java.util.UUID

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

suspend fun ownedExportCandidate(
    folder: File,
    prefix: String,
    suffix: String,
    io: CoroutineDispatcher,
    write: suspend (File) -> Unit,
    accept: suspend (File) -> Unit,
) {
    // A random UUID in the name keeps concurrent exports from sharing a file.
    val file = File(folder, "$prefix-${UUID.randomUUID()}$suffix")
    try {
        withContext(io) { write(file) }
        accept(file)
    } catch (error: Throwable) {
        // NonCancellable lets the delete run even when the failure is cancellation; any failure in
        // write or accept removes the half-made file before rethrowing.
        withContext(NonCancellable + io) { file.delete() }
        throw error
    }
}
