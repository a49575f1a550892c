/*
 * Runs diary exports, chart loading, backup restore and PDF sharing as one-at-a-time coroutine
 * operations, and publishes their progress through a single state flow. Each public action goes
 * through operation, which atomically claims the busy flag, runs the work in the scope and turns
 * ordinary failures into a user message. Restore has two phases: prepareRestore copies the chosen
 * backup into a cache file and shows a preview, then confirmRestore or cancelPreview consumes that
 * candidate. Sharing writes a cache PDF, exposes it through FileProvider under a token, and
 * acknowledgeShare releases it. Temporary files come from ownedExportCandidate, which deletes them
 * if writing or acceptance fails.
 */
package ru.calrabex.diary.backup

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import ru.calrabex.diary.data.RoomDiaryRepository
import ru.calrabex.diary.domain.DateRange
import ru.calrabex.diary.domain.DiarySnapshot
import ru.calrabex.diary.export.DiaryReport
import ru.calrabex.diary.media.PhotoStore

class ExportOperationCoordinator(
    context: Context,
    private val repository: RoomDiaryRepository,
    private val photos: PhotoStore,
    private val clearAiConnection: () -> Unit,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val restoreBoundary: suspend (suspend () -> Unit) -> Unit = { action ->
        PhotoStore.withInteropLock { action() }
    },
    private val afterRestoreCommitted: () -> Unit = {},
    private val restoreFactory: ((suspend (DiarySnapshot, () -> Unit) -> Unit) -> DiaryBackup)? = null
) {
    // Only the application context is kept, not the context passed in.
    private val context: Context = context.applicationContext
    // The cache folder is created at construction; restore candidates and share PDFs are written
    // here.
    private val folder = File(context.applicationContext.cacheDir, "exports").apply { mkdirs() }
    private val mutable = MutableStateFlow(ExportOperationState())
    val state: StateFlow<ExportOperationState> = mutable
    // Backup file awaiting confirmation; prepareRestore replaces it, while cancelPreview and
    // restoreConfirmed delete it and reset this to null.
    private var candidate: File? = null
    // PDF behind the current share token, kept until acknowledgeShare.
    private var shareFile: File? = null

    init {
        // Leftover restore candidates and reports older than a day are removed in the background.
        val stale = folder.listFiles()
            ?.filter {
                // Because && binds tighter than ||, every restore- file is deleted regardless of
                // age, while report- files are deleted only once older than DAY_MILLIS.
                it.name.startsWith("restore-") ||
                    it.name.startsWith("report-") &&
                    it.lastModified() < System.currentTimeMillis() - DAY_MILLIS
            }
            ?: emptyList()
        scope.launch(io) {
            stale.forEach { runCatching { it.delete() } }
        }
    }

    private fun backup(): DiaryBackup =
        DiaryBackup(context = context, repository = repository, photos = photos, clearAiConnection = clearAiConnection)

    // Returns silently when the scope is no longer active or another operation is busy. The
    // compareAndSet loop makes the busy claim atomic and clears any old message. Busy is reset in
    // finally whatever the outcome, and cancellation is rethrown rather than shown as a message.
    private fun operation(action: suspend () -> Unit) {
        if (!scope.isActive) return
        while (true) {
            val current = mutable.value
            if (current.busy) return
            if (mutable.compareAndSet(current, current.copy(busy = true, message = null))) break
        }
        scope.launch {
            try {
                action()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                mutable.update { it.copy(message = exportFailureMessage(exception)) }
            } finally {
                mutable.update { it.copy(busy = false) }
            }
        }
    }

    fun showMessage(message: String) {
        // Ignored while an operation is busy.
        if (state.value.busy) return
        mutable.update { it.copy(message = message) }
    }

    // Both the snapshot and the report are built on the io dispatcher.
    private suspend fun report(range: DateRange): DiaryReport = withContext(io) {
        val snapshot = repository.snapshot(range)
        DiaryReport.from(snapshot, range)
    }

    fun createPdf(uri: Uri, range: DateRange) = operation {
        val exact = report(range)
        // PhotoStore.LOCK is handed to DiaryReport.write along with the target uri.
        withContext(io) { DiaryReport.write(exact, context, uri, PhotoStore.LOCK) }
        mutable.update { it.copy(message = "PDF сохранён.") }
    }

    fun exportZip(uri: Uri) = operation {
        withContext(io) {
            PhotoStore.withInteropLock {
                // The "wt" mode truncates existing content; a null stream makes requireNotNull
                // throw IllegalArgumentException, which operation turns into a failure message.
                requireNotNull(context.contentResolver.openOutputStream(uri, "wt")).use { stream ->
                    backup().export(stream)
                }
            }
        }
        mutable.update { it.copy(message = "Резервная копия сохранена.") }
    }

    fun loadCharts(range: DateRange) = operation {
        val snapshot = repository.snapshot(range)
        mutable.update { it.copy(charts = snapshot, chartsRange = range) }
    }

    fun prepareRestore(uri: Uri) = operation {
        ownedExportCandidate(folder, "restore", ".zip", io, { destination ->
            requireNotNull(context.contentResolver.openInputStream(uri)).use { input ->
                FileOutputStream(destination).use { output ->
                    val buffer = ByteArray(16 * 1024)
                    var total = 0L
                    while (true) {
                        // Cancellation is checked before each chunk, so a long copy stops between
                        // reads.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Rejects backups larger than the allowed size.
                        require(total <= 534_773_760L)
                        output.write(buffer, 0, read)
                    }
                }
            }
        }) { target ->
            val preview = FileInputStream(target).use { input -> backup().preview(input) }
            // The previous candidate is deleted before the new one takes its place; if preview
            // throws, ownedExportCandidate deletes the new file instead and the old candidate
            // stays.
            candidate?.delete()
            candidate = target
            mutable.update { it.copy(preview = preview) }
        }
    }

    fun cancelPreview() {
        // Ignored while busy, so a running restore's file is not removed underneath it; deletion
        // runs NonCancellable on io.
        if (state.value.busy) return
        val file = candidate
        candidate = null
        mutable.update { it.copy(preview = null) }
        scope.launch(NonCancellable + io) {
            runCatching { file?.delete() }
        }
    }

    fun confirmRestore() {
        // No-op when no candidate has been prepared.
        val file = candidate ?: return
        restoreConfirmed(file)
    }

    // Whatever the outcome, finally deletes the file and clears candidate and preview.
    internal fun restoreConfirmed(file: File) = operation {
        try {
            repository.restoreExclusively { replace ->
                // A configured restoreFactory replaces the default DiaryBackup, and both receive the
                // same replace, so the commit runs inside this exclusive restore.
                val restorer = restoreFactory?.invoke(replace) ?: DiaryBackup(
                    context = context,
                    repository = repository,
                    photos = photos,
                    clearAiConnection = clearAiConnection,
                    commit = replace,
                )
                restoreBoundary {
                    FileInputStream(file).use { input -> restorer.restore(input) }
                    // At this point the restore has already run, so every path reports success;
                    // only the message changes when afterRestoreCommitted fails, and cancellation
                    // or non-Exception throwables are rethrown after the state is updated.
                    try {
                        afterRestoreCommitted()
                        restored("Дневник восстановлен. Подключение к общему ИИ сохранено.")
                    } catch (cleanupFailure: CancellationException) {
                        restored("Дневник восстановлен. Подключение к общему ИИ сохранено. Не удалось очистить черновик чата. Проверьте его перед отправкой.")
                        throw cleanupFailure
                    } catch (_: Exception) {
                        restored("Дневник восстановлен. Подключение к общему ИИ сохранено. Не удалось очистить черновик чата. Проверьте его перед отправкой.")
                    } catch (cleanupFailure: Throwable) {
                        restored("Дневник восстановлен. Подключение к общему ИИ сохранено. Не удалось очистить черновик чата. Проверьте его перед отправкой.")
                        throw cleanupFailure
                    }
                }
            }
        } finally {
            // NonCancellable lets the deletion finish even when the operation was cancelled.
            withContext(NonCancellable + io) { runCatching { file.delete() } }
            candidate = null
            mutable.update { it.copy(preview = null) }
        }
    }

    /**
     * Bumps restoreRevision and drops any preview and pending share.
     */
    private fun restored(message: String) {
        // Example: a restoreRevision of 3 becomes 4, together with the given message.
        mutable.update { state ->
            state.copy(
                restoreRevision = state.restoreRevision + 1,
                message = message,
                preview = null,
                share = null,
            )
        }
    }

    fun sharePdf(range: DateRange) = operation {
        val exact = report(range)
        // The PDF is written on io under PhotoStore.LOCK; share state is set only after writing
        // succeeded.
        ownedExportCandidate(folder, "report", ".pdf", io, { file ->
            DiaryReport.write(exact, context, file.toUri(), PhotoStore.LOCK)
        }) { file ->
            val uri: Uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
            shareFile = file
            // A fresh random token lets acknowledgeShare ignore replies about an older share.
            mutable.update { it.copy(share = ShareReport(UUID.randomUUID().toString(), uri)) }
        }
    }

    fun acknowledgeShare(token: String, delivered: Boolean) {
        // Unknown or stale tokens are ignored.
        if (state.value.share?.token != token) return
        val file = shareFile
        shareFile = null
        mutable.update { it.copy(share = null) }
        // A delivered file is kept and later removed by the startup cleanup once older than a day;
        // an undelivered one is deleted now.
        if (!delivered) scope.launch(NonCancellable + io) {
            runCatching { file?.delete() }
        }
    }

    // 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
    private companion object { const val DAY_MILLIS = 24 * 60 * 60 * 1000L }
}

/**
 * Creates a uniquely named file, runs write on io, then runs accept in the caller's context. Any
 * Throwable, cancellation included, deletes the file under NonCancellable and is rethrown; on
 * success the file belongs to accept.
 */
suspend fun ownedExportCandidate(
    folder: File,
    prefix: String,
    suffix: String,
    io: CoroutineDispatcher,
    write: suspend (File) -> Unit,
    accept: suspend (File) -> Unit,
) {
    val file = File(folder, "$prefix-${UUID.randomUUID()}$suffix")
    try {
        withContext(io) { write(file) }
        accept(file)
    } catch (error: Throwable) {
        withContext(NonCancellable + io) { file.delete() }
        throw error
    }
}
