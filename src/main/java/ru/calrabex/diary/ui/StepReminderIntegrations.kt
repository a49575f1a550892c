package ru.calrabex.diary.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope receiver matches the content slot of Material3 buttons, so these labels pass straight
 * in. Top-level vals are created once and shared by every call site, so no lambda per composition.
 */
internal val resultText: @Composable RowScope.() -> Unit = { Text("Получить итог из Health Connect") }

internal val manualStepsText: @Composable RowScope.() -> Unit = { Text("Шаги вручную") }

internal val stopCollectingText: @Composable RowScope.() -> Unit = { Text("Остановить сбор шагов") }

internal val backgroundAutostartText: @Composable RowScope.() -> Unit =
    { Text("Работа в фоне и автозапуск") }

internal val energySavingSettingsText: @Composable RowScope.() -> Unit =
    { Text("Настройки энергосбережения") }

internal val grantStepsReadText: @Composable RowScope.() -> Unit = { Text("Разрешить чтение шагов") }

internal val openHealthConnectText: @Composable RowScope.() -> Unit =
    { Text("Открыть Health Connect") }

internal val saveTimeText: @Composable RowScope.() -> Unit = { Text("Сохранить время") }

internal val setupNotificationsText: @Composable RowScope.() -> Unit =
    { Text("Настроить уведомления") }
