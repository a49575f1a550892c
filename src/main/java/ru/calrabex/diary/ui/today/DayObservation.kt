/*
 * Holds a possibly null day snapshot together with a restore revision number.
 */
package ru.calrabex.diary.ui.today

import ru.calrabex.diary.domain.DaySnapshot

data class DayObservation(
    val restoreRevision: Long,
    val snapshot: DaySnapshot?
)
