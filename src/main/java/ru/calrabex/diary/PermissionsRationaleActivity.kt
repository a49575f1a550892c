/*
 * Shows a single static screen that explains how step data from Health Connect is used, with a
 * button that closes it. The activity only wraps PermissionsRationaleContent in the theme and
 * passes finish as the close callback. The content takes close as a parameter, so it can be shown
 * and tested without this activity. The Russian text states three things. Only the daily step
 * total is read, and only after permission. Revoking permission stops new reads but keeps the
 * saved entries. Manual entry is still available.
 */
package ru.calrabex.diary

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.calrabex.diary.ui.theme.DiaryTheme

class PermissionsRationaleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            DiaryTheme {
                PermissionsRationaleContent(close = { finish() })
            }
        }
    }
}

/** Explains how the daily step total from Health Connect is read and used. */
@Composable
internal fun PermissionsRationaleContent(close: () -> Unit) {
  Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
    // safeDrawingPadding comes before verticalScroll, so the inset space stays fixed at the edges
    // while the inner 20.dp padding scrolls with the text.
    Column(
      modifier =
        Modifier
          .fillMaxSize()
          .safeDrawingPadding()
          .verticalScroll(rememberScrollState())
          .padding(20.dp),
      verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
      // The heading semantics let screen readers jump to this title.
      Text(
        text = "Доступ к шагам",
        style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier.fillMaxWidth().semantics { heading() },
      )
      Text(
        text =
          "Ладени читает только общий итог шагов за выбранный день из Health Connect после вашего " +
            "разрешения. Данные других видов здоровья не запрашиваются. Запись шагов в Health Connect не " +
            "выполняется.",
        modifier = Modifier.fillMaxWidth(),
      )
      Text(
        text =
          "Полученный итог можно сохранить в локальный дневник. Отзыв разрешения останавливает новые чтения; " +
            "сохранённые записи остаются на телефоне. Шаги не отправляются на сервер распознавания еды.",
        modifier = Modifier.fillMaxWidth(),
      )
      Text(
        text =
          "Доступ можно отозвать в настройках Health Connect. Дневник также поддерживает ручной ввод.",
        modifier = Modifier.fillMaxWidth(),
      )
      // The 48.dp minimum height keeps the button a full-size touch target. The test tag lets UI
      // tests find it.
      Button(
        onClick = close,
        modifier = Modifier
          .fillMaxWidth()
          .heightIn(min = 48.dp)
          .testTag("permissions.close"),
      ) {
        Text("Закрыть")
      }
    }
  }
}
