/*
 * Immutable coordinator state; every change is a copy, and restoreRevision increases by one per
 * completed restore.
 */
package ru.calrabex.diary.backup

import ru.calrabex.diary.domain.DateRange
import ru.calrabex.diary.domain.DiarySnapshot

data class ExportOperationState(
    val busy: Boolean = false,
    val message: String? = null,
    val preview: BackupPreview? = null,
    val restoreRevision: Long = 0,
    val charts: DiarySnapshot? = null,
    val share: ShareReport? = null,
    val chartsRange: DateRange? = null,
)
