package ru.calrabex.diary.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.calrabex.diary.ui.components.DiaryIcon
import ru.calrabex.diary.ui.components.DiarySymbol

/**
 * Each lambda captures nothing, so one shared instance serves every call site and is not rebuilt
 * on recomposition.
 */
internal object ComposableSingletonsDiaryAppKt {
  /**
   * The RowScope receiver lets these fill button-style content slots that lay children out in a
   * row.
   */
  internal var lambda1: @Composable() (RowScope.() -> Unit) = {
    Text("Повторить")
  }
  internal var lambda2: @Composable() (RowScope.() -> Unit) = {
    Text("Назад")
  }
  internal var lambda3: @Composable() (RowScope.() -> Unit) = {
    Text("Повторить")
  }
  internal var lambda4: @Composable() (RowScope.() -> Unit) = {
    Text("Назад")
  }
  internal var lambda5: @Composable() (RowScope.() -> Unit) = {
    Text("Отмена")
  }
  /**
   * These have no receiver, so they fit plain composable slots such as a title, body text or icon.
   */
  internal var lambda6: @Composable() () -> Unit = {
    Text("Отметить «Не было стула»?")
  }
  internal var lambda7: @Composable() () -> Unit = {
    DiaryIcon(DiarySymbol.Back, "Назад")
  }
  internal var lambda8: @Composable() (RowScope.() -> Unit) = {
    Text("Сохранить")
  }
  internal var lambda9: @Composable() (RowScope.() -> Unit) = {
    Text("Сохранить")
  }
  internal var lambda10: @Composable() (RowScope.() -> Unit) = {
    Text("Не сохранять")
  }
  internal var lambda11: @Composable() (RowScope.() -> Unit) = {
    Text("Продолжить ввод")
  }
  internal var lambda12: @Composable() () -> Unit = {
    Text("Сохранить изменения?")
  }
  internal var lambda13: @Composable() () -> Unit = {
    Text("Заметка изменена.")
  }
}
