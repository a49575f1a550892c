/*
 * Holds ready-made composable lambdas with fixed Russian text for button labels, dialog titles and
 * a back icon, so screens can pass them as slot content. Each field is an internal var, so code in
 * the same module can replace a lambda, and later reads then get the replacement.
 */
package ru.calrabex.diary.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.calrabex.diary.ui.components.DiaryIcon
import ru.calrabex.diary.ui.components.DiarySymbol

internal object ComposableSingletonsDiaryAppKt {
  /**
   * The RowScope receiver means this lambda can only be called inside a RowScope, which matches
   * the content slot of Material3 buttons.
   */
  internal var historyRetryLabel: @Composable() (RowScope.() -> Unit) = {
    Text("Повторить")
  }
  internal var historyBackLabel: @Composable() (RowScope.() -> Unit) = {
    Text("Назад")
  }
  /**
   * Same text as historyRetryLabel but a separate field, so reassigning one leaves the other
   * unchanged.
   */
  internal var goalsRetryLabel: @Composable() (RowScope.() -> Unit) = {
    Text("Повторить")
  }
  internal var goalsBackLabel: @Composable() (RowScope.() -> Unit) = {
    Text("Назад")
  }
  internal var cancelLabel: @Composable() (RowScope.() -> Unit) = {
    Text("Отмена")
  }
  /**
   * Has no RowScope receiver, so it fits slots typed as a plain composable, such as a dialog title
   * or text.
   */
  internal var noStoolTitle: @Composable() () -> Unit = {
    Text("Отметить «Не было стула»?")
  }
  internal var noteBackIcon: @Composable() () -> Unit = {
    DiaryIcon(DiarySymbol.Back, "Назад")
  }
  internal var saveNoteLabel: @Composable() (RowScope.() -> Unit) = {
    Text("Сохранить")
  }
  /**
   * Shows the same text as saveNoteLabel, but the two fields are independent.
   */
  internal var saveChangesLabel: @Composable() (RowScope.() -> Unit) = {
    Text("Сохранить")
  }
  internal var discardChangesLabel: @Composable() (RowScope.() -> Unit) = {
    Text("Не сохранять")
  }
  internal var keepEditingLabel: @Composable() (RowScope.() -> Unit) = {
    Text("Продолжить ввод")
  }
  internal var saveChangesTitle: @Composable() () -> Unit = {
    Text("Сохранить изменения?")
  }
  internal var noteChangedText: @Composable() () -> Unit = {
    Text("Заметка изменена.")
  }
}
