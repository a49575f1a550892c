/*
 * Picks the step reading for one chosen source from a list of diary records.
 */
package ru.calrabex.diary.steps

import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.StepSource

/**
 * The latest-updated Steps record for the source wins; null when none match.
 */
fun selectedStepReading(records: List<DiaryRecord>, source: StepSource): StepReading? {
    // Non-Steps records and other sources drop out. When updatedAtMillis ties, maxByOrNull keeps
    // the earlier record in list order.
    val selected = records
        .filter { (it.payload as? EntryPayload.Steps)?.source == source }
        .maxByOrNull { it.updatedAtMillis } ?: return null
    // The cast holds because the filter kept only Steps payloads.
    val payload = selected.payload as EntryPayload.Steps
    return StepReading(payload.total, payload.complete)
}
