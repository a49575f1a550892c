/*
 * Pairs a checklist item with its mark, which may be absent.
 */
package ru.calrabex.diary.domain

import kotlinx.serialization.Serializable

@Serializable
public data class DailyChecklistRow(
  val item: DailyChecklistItem,
  val mark: DailyChecklistMark? = null,
) {
  /**
   * A null mark yields false, so unmarked items count as not done.
   */
  public val done: Boolean
    get() = mark?.done == true
}
