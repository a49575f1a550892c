/*
 * Keeps ready-made button labels as RowScope composable lambdas, each drawing one centered Text.
 */
package ru.calrabex.diary.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

/**
 * As object vals, each lambda is built once and shared by every caller.
 */
internal object ProfileScreenComposableSingletons {
  val settingsButtonLabel: @Composable RowScope.() -> Unit = { Text("Настройки", textAlign = TextAlign.Center) }
  val retryButtonLabel: @Composable RowScope.() -> Unit = { Text("Повторить", textAlign = TextAlign.Center) }
}
