/*
 * Runs the in-app self-update flow: it asks a backend for the latest manifest, downloads the
 * package, and re-verifies the file before handing it out. Every step is published through one
 * StateFlow. Persisted preferences hold the last check time, the cached manifest and the dismissed
 * version, so the UI starts from the last known result. Actions that start or cancel work
 * increment an epoch counter under the controller's monitor, and a coroutine applies its result
 * only if the epoch is unchanged. This keeps cancelled or superseded jobs from overwriting newer
 * state.
 */
package ru.calrabex.diary.updates

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppUpdateController(
    private val installed: InstalledApp,
    private val backend: UpdateBackend,
    private val preferences: UpdatePreferences,
    private val scope: CoroutineScope,
    private val selfUpdatesAllowed: Boolean = true,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private var saved = preferences.load()

    // Bumped whenever a new job starts or is cancelled, so results of superseded jobs are ignored.
    private var epoch = 0L
    private var job: Job? = null
    private var verified: File? = null
    /**
     * The stored manifest is restored only when self-updates are allowed, it validates without
     * throwing, and it names the installed package. Otherwise it becomes null, and the init block
     * also clears it from saved so later saves drop it.
     */
    private val cached = saved.manifest?.takeIf {
        selfUpdatesAllowed &&
            runCatching { it.validated() }.isSuccess &&
            it.packageName == installed.packageName
    }
    private val mutable = MutableStateFlow(
        UpdateUiState(
            installed = installed,
            enabled = selfUpdatesAllowed && installed.packageName == "ru.calrabex.diary",
            manifest = cached,
            decision = cached?.let { decision(it, installed) } ?: UpdateDecision.CURRENT,
            checked = cached != null,
            dismissed = cached?.versionCode == saved.dismissedVersion,
        )
    )
    val state: StateFlow<UpdateUiState> = mutable.asStateFlow()

    init {
        saved = saved.copy(manifest = cached)
    }

    @Synchronized
    fun check(force: Boolean = false) {
        val currentState = mutable.value
        // Refuses to run while updates are disabled or while another check or download is in
        // progress.
        if (!currentState.enabled || currentState.checking || currentState.downloading) return
        val currentTime = now()
        // Automatic checks run at most once every six hours.
        if (!force &&
            saved.checkedAt > 0L &&
            currentTime >= saved.checkedAt &&
            currentTime - saved.checkedAt < 21_600_000L
        ) {
            return
        }
        val activeEpoch = ++epoch
        // The check time is persisted before the network call, so a failed automatic check still
        // waits the full interval.
        saved = saved.copy(checkedAt = currentTime)
        preferences.save(saved)
        mutable.value = currentState.copy(checking = true, error = null)
        job = scope.launch {
            try {
                val fetched = backend.latest().validated()
                // If the job was cancelled during the fetch, this throws CancellationException,
                // which is rethrown below.
                ensureActive()
                synchronized(this@AppUpdateController) {
                    if (activeEpoch != epoch) return@synchronized
                    var manifest = fetched
                    val cachedManifest = saved.manifest
                    // Keeps the cached manifest when it is newer, so an older backend answer
                    // cannot lower the offer. For example, cached 42 against fetched 40 keeps 42.
                    if (cachedManifest != null && cachedManifest.versionCode > manifest.versionCode) {
                        manifest = cachedManifest
                    }
                    val previous = mutable.value.manifest
                    // A different manifest makes any downloaded file stale, so the file is
                    // discarded and ready drops to false.
                    if (manifest != previous) {
                        verified?.let(backend::discard)
                        verified = null
                    }
                    saved = saved.copy(manifest = manifest)
                    preferences.save(saved)
                    mutable.value = mutable.value.copy(
                        manifest = manifest,
                        decision = decision(manifest, installed),
                        checked = true,
                        checking = false,
                        ready = verified != null,
                        dismissed = manifest.versionCode == saved.dismissedVersion,
                        error = null,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                synchronized(this@AppUpdateController) {
                    if (activeEpoch != epoch) return@synchronized
                    mutable.value = mutable.value.copy(
                        checking = false,
                        error = if (force) "Не удалось проверить обновления. Проверьте интернет и попробуйте ещё раз." else null,
                    )
                }
            }
        }
    }

    @Synchronized
    fun dismiss() {
        val manifest = mutable.value.manifest ?: return
        saved = saved.copy(dismissedVersion = manifest.versionCode)
        preferences.save(saved)
        mutable.value = mutable.value.copy(dismissed = true)
    }

    @Synchronized
    fun download() {
        val currentState = mutable.value
        val manifest = currentState.manifest ?: return
        // A download starts only for an available update, with nothing else running and no file
        // already ready.
        if (!currentState.enabled ||
            currentState.decision != UpdateDecision.AVAILABLE ||
            currentState.checking ||
            currentState.downloading ||
            currentState.ready
        ) {
            return
        }
        val activeEpoch = ++epoch
        mutable.value = currentState.copy(
            downloading = true,
            downloadedBytes = 0L,
            error = null,
        )
        job = scope.launch {
            var file: File? = null
            try {
                file = backend.download(manifest) { bytes ->
                    synchronized(this@AppUpdateController) {
                        if (activeEpoch == epoch) {
                            mutable.value = mutable.value.copy(
                                downloadedBytes = bytes.coerceIn(0L, manifest.sizeBytes),
                            )
                        }
                    }
                }
                ensureActive()
                synchronized(this@AppUpdateController) {
                    if (activeEpoch != epoch) return@synchronized
                    // Ownership of the file passes to the controller, and the local is cleared so
                    // the finally block does not discard it. If the epoch changed, the file stays
                    // local and is discarded there.
                    verified = file
                    file = null
                    mutable.value = mutable.value.copy(
                        downloading = false,
                        downloadedBytes = manifest.sizeBytes,
                        ready = true,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                synchronized(this@AppUpdateController) {
                    if (activeEpoch == epoch) {
                        mutable.value = mutable.value.copy(
                            downloading = false,
                            ready = false,
                            error = "Не удалось скачать и проверить обновление. Попробуйте ещё раз.",
                        )
                    }
                }
            } finally {
                // A file that was not handed over to the controller is no longer needed.
                file?.let(backend::discard)
            }
        }
    }

    @Synchronized
    fun cancelDownload() {
        if (!mutable.value.downloading) return
        // Incrementing the epoch makes the cancelled job's late progress and completion callbacks
        // no-ops, even before cancellation takes effect.
        epoch++
        job?.cancel()
        mutable.value = mutable.value.copy(
            downloading = false,
            downloadedBytes = 0L,
            error = null,
        )
    }

    suspend fun verifiedApk(): File? {
        // Takes a snapshot of file, manifest and epoch under the lock. Verification then runs
        // outside the lock because it suspends.
        val pending = synchronized(this) {
            if (!mutable.value.ready || mutable.value.checking) return null
            val ready = verified ?: return null
            val manifest = mutable.value.manifest ?: return null
            Triple(ready, manifest, epoch)
        }
        return try {
            backend.verify(pending.first, pending.second)
            currentCoroutineContext().ensureActive()
            synchronized(this) {
                // Returns the file only if no action ran in the meantime and the same file is
                // still marked ready.
                if (epoch != pending.third || verified != pending.first || !mutable.value.ready) null
                else pending.first
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            synchronized(this) {
                // A verification failure clears the file and forces a new download, but only if no
                // newer work has started since the snapshot.
                if (epoch == pending.third) {
                    verified?.let(backend::discard)
                    verified = null
                    mutable.value = mutable.value.copy(
                        ready = false,
                        error = "Файл обновления больше не доступен или не прошёл проверку. Скачайте его снова.",
                    )
                }
            }
            null
        }
    }
}
