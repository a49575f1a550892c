/*
 * Shows a settings card that lists document links. Each button builds a URL from its slug and
 * opens it with the caller's openUrl callback if one is given, or with the composition's
 * UriHandler if not. If opening throws one of three caught exception types, the URL is kept in
 * saveable state and shown below the list as selectable text. Every new click clears that state
 * first.
 */
package ru.calrabex.diary.ui.settings

import android.content.ActivityNotFoundException
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Карточка со ссылками на публичные документы и поддержку.
 *
 * Если открыть ссылку не удалось, показывает адрес, который можно скопировать.
 */
@Composable
fun AppDocumentsCard(
    openUrl: ((String) -> Unit)? = null,
) {
    val uriHandler = LocalUriHandler.current
    // Holds the last URL that failed to open, and null means no error is shown. rememberSaveable
    // keeps it across recomposition and restored instance state, so the message survives, for
    // example, a rotation.
    var errorUrl by rememberSaveable { mutableStateOf<String?>(null) }
    // Order here sets button order. Each slug becomes both the URL path segment and the test tag
    // suffix, so renaming a slug changes both.
    val documents = listOf(
        "privacy" to "Политика конфиденциальности",
        "terms" to "Условия использования",
        "delete-data" to "Удаление данных",
        "support" to "Поддержка",
    )

    Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = "Документы и поддержка",
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = "Откроется сайт docs-site.example в браузере.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Column(modifier = Modifier.fillMaxWidth()) {
                // For the pair with slug "terms", the URL path ends in "/terms/" and the button's
                // tag is "settings.documents.terms".
                documents.forEachIndexed { index, (slug, title) ->
                    val url = "https://docs-site.example/$slug/"
                    // The 48dp minimum height gives each row an accessible touch target. The click
                    // resets errorUrl before trying, so an old failure message disappears when a
                    // later attempt succeeds.
                    TextButton(
                        onClick = {
                            errorUrl = null
                            // Без внешнего обработчика ссылка открывается через системный UriHandler
                            try {
                                // A non-null openUrl fully replaces the UriHandler, which lets a
                                // caller or a test supply its own opener.
                                if (openUrl != null) openUrl(url) else uriHandler.openUri(url)
                            } catch (e: ActivityNotFoundException) {
                                // All three catch branches do the same thing: store the failing
                                // URL, which makes the fallback message below appear on the next
                                // recomposition.
                                errorUrl = url
                            } catch (e: SecurityException) {
                                errorUrl = url
                            } catch (e: IllegalArgumentException) {
                                errorUrl = url
                            }
                        },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("settings.documents.$slug"),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp),
                    ) {
                        Text(
                            text = title,
                            modifier = Modifier.fillMaxWidth(),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                    // Dividers go only between rows. With four documents, lastIndex is 3, so rows
                    // 0 to 2 each get one, three in total.
                    if (index < documents.lastIndex) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                }
            }
            // SelectionContainer makes the shown URL selectable, so the user can copy it.
            errorUrl?.let { url ->
                SelectionContainer {
                    Text(
                        text = "Не удалось открыть браузер. Скопируйте адрес и откройте его в браузере: $url",
                        modifier = Modifier.testTag("settings.documents.error").semantics {
                            // Polite mode has accessibility services announce the message once
                            // current speech ends, without interrupting it.
                            liveRegion = LiveRegionMode.Polite
                        },
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
