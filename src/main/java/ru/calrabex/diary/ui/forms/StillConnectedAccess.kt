package ru.calrabex.diary.ui.forms

import androidx.compose.runtime.State
import ru.calrabex.diary.ai.AiAccess

/** Повторно запрашивает текущий [AiAccess] через [loadAiAccess]. */
suspend fun stillConnectedAccess(currentReadConnection: State<suspend () -> AiAccess?>): AiAccess? =
    loadAiAccess(currentReadConnection)
