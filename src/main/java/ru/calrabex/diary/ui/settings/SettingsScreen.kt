/*
 * Draws the settings screen as one scrolling Compose column, from top to bottom: a title row, a
 * banner with the app name and version, an optional slot supplied by the caller, an expandable
 * data and privacy card, two further cards and a footer note. Two pieces of UI state drive it, the
 * scroll position and a saveable flag for whether the storage details are open. Callers shape the
 * screen only through the two optional lambdas, and no other setup or call order is needed.
 */
package ru.calrabex.diary.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.calrabex.diary.BuildConfig
import ru.calrabex.diary.R

/**
 * Both parameters default to null. A null onBack hides the back button and enlarges the title, and
 * a null extra shows a fixed notice in place of the slot.
 */
@Composable
fun SettingsScreen(
    onBack: (() -> Unit)? = null,
    extra: (@Composable () -> Unit)? = null
) {
    // The scroll state is remembered, so recomposition does not reset the scroll position.
    val scroll = rememberScrollState()
    // verticalScroll comes before the two padding modifiers, so the 20 dp sides, 20 dp top and 28
    // dp bottom sit inside the scrolled content and scroll with it. Placed earlier, the padding
    // would stay fixed around the viewport instead.
    Column(
        Modifier
            .fillMaxSize()
            .testTag("settings.screen")
            .verticalScroll(scroll)
            .padding(horizontal = 20.dp)
            .padding(top = 20.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The back icon button appears only when onBack is set, and it calls that lambda
                // directly when clicked.
                if (onBack != null) {
                    IconButton(onClick = onBack, modifier = Modifier.testTag("settings.back")) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад")
                    }
                }
                // weight(1f) lets the title take whatever width is left after the optional button.
                // The heading semantics mark it as a heading for accessibility navigation. Without
                // onBack the title uses headlineLarge; with onBack it uses titleLarge, which suits
                // a screen pushed on top of another.
                Text(
                    "Настройки",
                    style = if (onBack == null) MaterialTheme.typography.headlineLarge else MaterialTheme.typography.titleLarge,
                    modifier = Modifier
                        .weight(1f)
                        .semantics { heading() },
                )
            }
            Text(
                "Подстройте дневник под себя",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Surface(
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.primaryContainer,
        ) {
            // The banner joins the app name string resource with BuildConfig.VERSION_NAME, which
            // is fixed when the app is built.
            Row(
                Modifier.padding(18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { Text("${stringResource(R.string.app_name)} · версия ${BuildConfig.VERSION_NAME}", style = MaterialTheme.typography.titleMedium) }
        }
        // When extra is given, it fully replaces the fallback text, so the two never show
        // together.
        if (extra != null) extra() else {
            Text(
                "Распознавание еды не подключено. Еду можно описать вручную.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // rememberSaveable keeps the expanded flag across configuration changes such as rotation.
        // The card starts collapsed.
        val dataExpanded = rememberSaveable { mutableStateOf(false) }
        Surface(
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surfaceContainerLow,
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Данные и приватность", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Дневник хранится на этом телефоне. Для переноса и сохранности нужна резервная копия.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The button flips the flag. Its minimum height of 48 dp keeps a usable touch
                // target, and its test tag lets tests find it.
                TextButton(
                    onClick = { dataExpanded.value = !dataExpanded.value },
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("settings.storage"),
                ) {
                    // The label follows the flag: it reads as a collapse action while the card is
                    // open and as an expand action while it is closed.
                    Text(if (dataExpanded.value) "Свернуть" else "Как хранятся данные")
                }
                // The three explanatory paragraphs are composed only while the card is expanded,
                // and they are removed from the layout when it collapses.
                if (dataExpanded.value) {
                    Text(
                        "ZIP содержит записи дневника, цели, свои пункты, избранные блюда и оригиналы фото. Полная копия ограничена 500 МиБ исходных данных до сжатия. Доступ к ИИ и переписка в неё не входят.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "Чат хранит до 200 сообщений и 40 фото. При превышении числа сообщений старые сообщения и их фото удаляются. При лимите фото новый снимок не добавляется: сначала нужно очистить чат.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "Фото и сообщения отправляются на сервер Лаэна и в ИИ Beget при распознавании или отправке вопроса. Новая фотография еды запускает распознавание автоматически; запись в дневник сохраняется только по кнопке «Сохранить».",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        // Both cards come after the data card and take no arguments from this screen.
        AppDocumentsCard()
        ShareAppCard()
        Text(
            "Без аккаунта. Тема и размер текста — как в настройках телефона.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
