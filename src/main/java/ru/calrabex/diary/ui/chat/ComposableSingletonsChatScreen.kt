package ru.calrabex.diary.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import ru.calrabex.diary.ui.components.DiaryIcon
import ru.calrabex.diary.ui.components.DiarySymbol

/** Постоянные composable-лямбды экрана чата. */
object `ComposableSingletons$ChatScreenKt` {
  /**
   * Each value is created once and reused by every caller. RowScope receivers let these go
   * straight into Row-based slots such as button content.
   */
  internal val `lambda$-1819398459`: @Composable RowScope.() -> Unit = { Text("Добавить") }

  internal val `lambda$1720577795`: @Composable RowScope.() -> Unit = { Text("Заменить текст") }

  internal val `lambda$1571608152`: @Composable RowScope.() -> Unit = { Text("Отмена") }

  /**
   * The description string is the only label a screen reader gets for this icon-only control.
   */
  internal val `lambda$1634937764`: @Composable () -> Unit = { DiaryIcon(DiarySymbol.Settings, "ИИ и подписка") }

  internal val `lambda$43023949`: @Composable () -> Unit = { DiaryIcon(DiarySymbol.Plus, "Новый чат") }

  /**
   * LazyItemScope lambdas are meant to be passed as items of the chat's lazy list.
   */
  internal val `lambda$-716814251`: @Composable LazyItemScope.() -> Unit = {
    Text(
      "Подключаем ИИ…",
      modifier = Modifier.fillMaxWidth(),
      style = MaterialTheme.typography.bodyMedium
    )
  }

  internal val `lambda$-791844546`: @Composable LazyItemScope.() -> Unit = {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      CircularProgressIndicator(Modifier.size(24.dp))
      // Only the text carries weight(1f), so it takes the width left after the 24.dp indicator and
      // the 12.dp gap (for example, 360 − 24 − 12 = 324.dp) and wraps instead of pushing the
      // indicator off the row.
      Text(
        "Загружаем переписку…",
        modifier = Modifier.weight(1f),
        style = MaterialTheme.typography.bodyMedium
      )
    }
  }

  internal val `lambda$-1089988126`: @Composable () -> Unit = {
    Column(
      modifier = Modifier.padding(20.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.Start
    ) {
      Text(
        "О чём поговорим?",
        modifier = Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.titleLarge
      )
      Text(
        "Идеи для еды и движения. Можно спросить и по фото.",
        modifier = Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.bodyMedium
      )
      Text(
        "Переписка хранится на этом телефоне отдельно от дневника и не входит в его резервную копию.",
        modifier = Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.bodySmall
      )
    }
  }

  /**
   * The Column's 20.dp padding keeps the text clear of the extraLarge rounded corners.
   */
  internal val `lambda$64805597`: @Composable LazyItemScope.() -> Unit = {
    Surface(
      shape = MaterialTheme.shapes.extraLarge,
      color = MaterialTheme.colorScheme.primaryContainer,
      content = `lambda$-1089988126`
    )
  }

  internal val `lambda$-2067754106`: @Composable LazyItemScope.() -> Unit = {
    Text(
      "Выбранные сообщения и фото отправляются на сервер Ладени и в ИИ Beget по вашему действию. Записи дневника автоматически не передаются.",
      modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall
    )
  }

  /**
   * A polite live region lets screen readers announce this row when it appears, without cutting
   * off speech already in progress.
   */
  internal val `lambda$921455740`: @Composable LazyItemScope.() -> Unit = {
    Row(
      modifier = Modifier
          .fillMaxWidth()
          .semantics { liveRegion = LiveRegionMode.Polite },
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // This indicator is smaller and thinner than the 24.dp one in the history-loading row, so it
      // fits beside a single line of body text.
      CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
      Text(
        "Помощник отвечает…",
        modifier = Modifier.weight(1f),
        style = MaterialTheme.typography.bodyMedium
      )
    }
  }

  internal val `lambda$1778105883`: @Composable LazyItemScope.() -> Unit = {
    Text("Отправка временно приостановлена.", style = MaterialTheme.typography.bodyMedium)
  }

  internal val `lambda$-907986051`: @Composable RowScope.() -> Unit = { Text("Открыть «ИИ и подписка»") }

  internal val `lambda$135968934`: @Composable RowScope.() -> Unit = {
    Text("Очистить повреждённый чат")
  }

  internal val `lambda$-910068063`: @Composable () -> Unit = { DiaryIcon(DiarySymbol.Close, "Удалить фото") }

  internal val `lambda$-959670727`: @Composable () -> Unit = { Text("Напишите вопрос…") }

  internal val `lambda$-79208703`: @Composable () -> Unit = { DiaryIcon(DiarySymbol.Camera, "Снять фото") }

  internal val `lambda$-1984601864`: @Composable () -> Unit = { DiaryIcon(DiarySymbol.Gallery, "Выбрать фото") }

  internal val `lambda$716913489`: @Composable RowScope.() -> Unit = { Text("Стоп") }

  internal val `lambda$-1504955208`: @Composable RowScope.() -> Unit = {
    DiaryIcon(DiarySymbol.Send, "Отправить")
  }

  internal val `lambda$1418852443`: @Composable RowScope.() -> Unit = { Text("Очистить чат") }

  internal val `lambda$1438393565`: @Composable RowScope.() -> Unit = { Text("Отмена") }

  internal val `lambda$95101090`: @Composable () -> Unit = { Text("Начать новый чат?") }

  internal val `lambda$104871651`: @Composable () -> Unit = {
    Text("Переписка и её фотографии будут удалены с телефона.")
  }

  /**
   * The icon passes no description, because the "Копировать" text beside it already labels the
   * action for accessibility.
   */
  internal val `lambda$766062597`: @Composable RowScope.() -> Unit = {
    DiaryIcon(DiarySymbol.Copy)
    Spacer(Modifier.width(8.dp))
    Text("Копировать")
  }

  internal val `lambda$1172805619`: @Composable RowScope.() -> Unit = { Text("Повторить запрос") }
}
