/*
 * Serializable done state of one checklist item on one local date.
 */
package ru.calrabex.diary.domain

import kotlinx.serialization.Serializable

@Serializable
public data class DailyChecklistMark(
  val itemId: String,
  val localDate: String,
  val done: Boolean,
  val updatedAtMillis: Long,
)
