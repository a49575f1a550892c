/*
 * Keeps two button-label lambdas for RowScope content slots, each showing one plain Text with
 * default alignment.
 */
package ru.calrabex.diary.ui.summary

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object WeeklySummaryCardComposableSingletons {
  val viewSummaryButtonLabel: @Composable RowScope.() -> Unit = { Text("Посмотреть сводку") }
  val closeButtonLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }
}
