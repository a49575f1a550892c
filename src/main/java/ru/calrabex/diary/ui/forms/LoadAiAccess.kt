package ru.calrabex.diary.ui.forms

import androidx.compose.runtime.State
import ru.calrabex.diary.ai.AiAccess

/** Вызывает текущий читатель подключения и возвращает полученный [AiAccess]. */
suspend fun loadAiAccess(currentReadConnection: State<suspend () -> AiAccess?>): AiAccess? =
    currentReadConnection.value.invoke()
