package ru.calrabex.diary.steps

import android.content.Context
import java.time.ZonedDateTime
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.DiaryRepository
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.StepSource

/**
 * The empty block still pauses sensor mutations and runs the full reconcile pass.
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
    var transactionPublished = false
    // A reading that comes back null exits without saving, so the function returns false.
    gate.mutate(observation.epoch) {
        // Собираем суммарное состояние на основе последней загрузки — повторная инициализация не станет причиной дублирования.
        val reading = gate.withCurrentObservationEpoch(observation.epoch) {
            accumulator.record(observation.date, bootId, observation.counter)
        } ?: return@mutate
        val now = ZonedDateTime.now()
        val record = DiaryRecord(
            id = "steps-sensor-${observation.date}",
            localDate = observation.date.toString(),
            createdAtMillis = now.toInstant().toEpochMilli(),
            createdOffsetMinutes = now.offset.totalSeconds / 60,
            updatedAtMillis = System.currentTimeMillis(),
            payload = EntryPayload.Steps(
                total = reading.total,
                source = StepSource.SENSOR,
                complete = reading.complete,
            ),
        )
        repository.save(record)
        // This is set only after save returns, so a throwing save propagates and nothing is
        // reported as published.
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
        reconcile = {
            try {
                SensorStepService.stop(appContext)
                // Pending is raised before reseeding, so if the reseed fails it stays true and
                // reconciliationFailed is reported.
                stepStore.setReconciliationPending(true)

                val snapshot = repository.snapshot()
                StepAccumulator(stepStore).reseedFromRecords(snapshot.records)
                stepStore.setReconciliationPending(false)
                gate.reconciled()
            } catch (e: Exception) {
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
