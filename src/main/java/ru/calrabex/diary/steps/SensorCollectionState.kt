/*
 * Holds the collection status, STOPPED by default, and an optional time of the last observation in
 * milliseconds.
 */
package ru.calrabex.diary.steps

data class SensorCollectionState(val status: SensorCollectionStatus = SensorCollectionStatus.STOPPED, val lastObservationAtMillis: Long? = null)
