package ru.calrabex.diary.ui.forms

import androidx.compose.runtime.State
import ru.calrabex.diary.ai.AiAccess

/**
 * Invokes whichever reader the state holds at call time.
 */
private suspend fun stillConnected(readConnection: State<suspend () -> AiAccess?>) = readConnection.value.invoke()
