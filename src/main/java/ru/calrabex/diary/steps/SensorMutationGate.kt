/*
 * Coordinates step-sensor writes with restore and reconciliation work. SensorMutationGate keeps an
 * epoch counter, an optional collection-session token and a published paused/error state, all
 * guarded by one monitor. Pausing, ending or stopping sessions, and reconciliation failure all
 * bump the epoch, so writes tagged with an older epoch are refused. saveSensorObservation writes
 * through mutate, which checks the epoch under the mutation mutex. withSensorRestoreBoundary
 * pauses the gate around a block, then waits for in-flight writes, reseeds the accumulator and
 * either lifts the pause or leaves an error.
 */
package ru.calrabex.diary.steps

import android.content.Context
import java.time.ZonedDateTime
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.DiaryRepository
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.StepSource

class SensorMutationGate {
    private val monitor = Any()
    private val mutation = Mutex()
    private val restores = Mutex()
    private val mutable = MutableStateFlow(SensorGateState())
    /**
     * Callers capture this value and compare it later. For example, an observation taken at epoch
     * 3 is refused once a restore pause has moved the epoch to 4.
     */
    private var epoch = 0L
    private var collectionSession: Long? = null
    val state: StateFlow<SensorGateState> = mutable.asStateFlow()

    fun observationEpoch(): Long? = synchronized(monitor) {
        epoch.takeIf { !mutable.value.paused }
    }

    /**
     * The token equals the freshly bumped epoch, so it stays current only until the next bump.
     */
    fun beginCollectionSession(): Long? = synchronized(monitor) {
        if (mutable.value.paused) null else {
            epoch += 1
            epoch.also { collectionSession = it }
        }
    }

    fun isCurrentCollectionSession(token: Long): Boolean = synchronized(monitor) {
        !mutable.value.paused && collectionSession == token && epoch == token
    }

    /**
     * Only the holder of the current token can end it. The callback runs under the monitor, so its
     * effect is atomic with the epoch bump.
     */
    fun finishCollectionSession(token: Long, onCurrentEnded: () -> Unit): Boolean = synchronized(monitor) {
        if (collectionSession != token) false else {
            collectionSession = null
            epoch += 1
            onCurrentEnded()
            publish(mutable.value)
            true
        }
    }

    fun stopCollectionSessions(onStopped: () -> Unit) = synchronized(monitor) {
        collectionSession = null
        epoch += 1
        onStopped()
        publish(mutable.value)
    }

    fun withNoCollectionSession(block: () -> Unit) = synchronized(monitor) {
        if (collectionSession == null) block()
    }

    fun <T> withStartIfAllowed(block: () -> T): T? = synchronized(monitor) {
        if (mutable.value.paused) null else block()
    }

    fun <T> withCurrentObservationEpoch(observedEpoch: Long, block: () -> T): T? = synchronized(monitor) {
        if (!mutable.value.paused && epoch == observedEpoch) block() else null
    }

    /**
     * The epoch is checked only after the mutex is acquired, because a pause may land while the
     * caller waits. Holding the mutex for the whole block lets withRestorePause wait for a write
     * in progress.
     */
    suspend fun mutate(observedEpoch: Long, block: suspend () -> Unit): Boolean =
        mutation.withLock {
            val current = synchronized(monitor) { !mutable.value.paused && epoch == observedEpoch }
            if (!current) false else { block(); true }
        }

    suspend fun <T> withRestorePause(onExit: suspend () -> Unit = {}, block: suspend () -> T): T {
        restores.withLock {
            // The epoch is bumped before waiting on the mutation lock, so any write queued behind
            // the current one fails its check instead of running.
            synchronized(monitor) { epoch += 1; collectionSession = null; publish(mutable.value.copy(paused = true)) }
            try {
                // Waits for any in-flight mutation to finish before running the block.
                mutation.withLock { }
                // If cancelled while waiting, the block is skipped, but the finally clause still
                // waits and unpauses.
                currentCoroutineContext().ensureActive()
                return block()
            } finally {
                withContext(NonCancellable) {
                    try {
                        // This second wait keeps onExit from overlapping a write that still holds
                        // the lock.
                        mutation.withLock { }
                        onExit()
                    } finally {
                        // The pause is lifted only when no reconciliation error is set. After
                        // reconciliationFailed the gate stays paused, because reconciled only
                        // clears the error.
                        synchronized(monitor) { if (mutable.value.reconciliationError == null) publish(mutable.value.copy(paused = false)) }
                    }
                }
            }
        }
    }

    fun reconciliationFailed() = synchronized(monitor) {
        epoch += 1
        collectionSession = null
        publish(mutable.value.copy(paused = true, reconciliationError = RECONCILIATION_MESSAGE))
    }

    fun reconciled() = synchronized(monitor) { publish(mutable.value.copy(reconciliationError = null)) }

    fun settingsChanged() = synchronized(monitor) { publish(mutable.value) }

    /**
     * Incrementing revision makes every publish a distinct value, even when nothing else changed,
     * so StateFlow collectors still receive it.
     */
    private fun publish(next: SensorGateState) { mutable.value = next.copy(revision = mutable.value.revision + 1) }

    companion object {
        const val RECONCILIATION_MESSAGE =
            "Сбор шагов выключен: не удалось подготовить счётчик после восстановления. Повторите подготовку перед запуском."
    }
}

/**
 * The empty block means only the exit-side stop and reseed run.
 */
suspend fun retrySensorReconciliation(context: Context, repository: DiaryRepository) {
    withSensorRestoreBoundary(context = context, repository = repository, block = {})
}

suspend fun saveSensorObservation(
    observation: SensorObservation,
    gate: SensorMutationGate,
    accumulator: StepAccumulator,
    bootId: String,
    repository: DiaryRepository,
): Boolean {
    // Stays false when the epoch is stale or the accumulator check returns null.
    var transactionPublished = false
    gate.mutate(observation.epoch) {
        // Собираем суммарное состояние на основе последней загрузки — повторная инициализация не станет причиной дублирования.
        val reading = gate.withCurrentObservationEpoch(observation.epoch) {
            accumulator.record(observation.date, bootId, observation.counter)
        } ?: return@mutate
        val now = ZonedDateTime.now()
        // With +03:00, offsetMinutes is 10800 / 60 = 180.
        val record = DiaryRecord(
            id = "steps-sensor-${observation.date}",
            localDate = observation.date.toString(),
            atMillis = now.toInstant().toEpochMilli(),
            offsetMinutes = now.offset.totalSeconds / 60,
            updatedAtMillis = System.currentTimeMillis(),
            payload = EntryPayload.Steps(
                total = reading.total,
                source = StepSource.SENSOR,
                complete = reading.complete,
            ),
        )
        repository.save(record)
        transactionPublished = true
    }
    return transactionPublished
}

suspend fun <T> withSensorRestoreBoundary(
    context: Context,
    repository: DiaryRepository,
    gate: SensorMutationGate = SensorMutations.gate,
    block: suspend () -> T,
): T {
    val appContext = context.applicationContext
    val stepStore = PreferenceStepStore(appContext)

    return gate.withRestorePause(
        onExit = {
            try {
                SensorStepService.stop(appContext)
                // The pending flag is cleared only after a successful reseed, so an exception
                // leaves it set.
                stepStore.setReconciliationPending(true)

                val snapshot = repository.snapshot()
                StepAccumulator(stepStore).reseedFromRecords(snapshot.records)
                stepStore.setReconciliationPending(false)
                gate.reconciled()
            } catch (e: Exception) {
                // Any exception bumps the epoch and sets the error, so the unpause in
                // withRestorePause is skipped.
                gate.reconciliationFailed()
            }
        },
        block = {
            stepStore.setReconciliationPending(true)
            SensorStepService.stop(appContext)
            block()
        },
    )
}
