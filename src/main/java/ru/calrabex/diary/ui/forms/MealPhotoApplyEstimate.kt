/*
 * Applies an AI nutrition estimate to the meal form only if, after the connection is re-read on
 * the IO dispatcher, the stored result, its binding, the form revision and the connection still
 * match. On a match it clears the result and applies the meal, and if the connection changed it
 * invalidates the session.
 */
package ru.calrabex.diary.ui.forms

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import ru.calrabex.diary.ai.AiAccess
import ru.calrabex.diary.ai.AiDraftSession
import ru.calrabex.diary.ai.AnalysisResponse
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.NutritionEstimate

internal suspend fun applyEstimate(
    binding: ConnectionBinding?, response: AnalysisResponse, formRevision: Int,
    estimate: NutritionEstimate, readConnection: State<suspend () -> AiAccess?>,
    foreground: MutableState<Boolean>, result: MutableState<AnalysisResponse?>,
    resultBinding: MutableState<ConnectionBinding?>, current: State<MealToolDraft>,
    currentConnectionRevision: State<Int>, loadedConnectionRevision: MutableIntState,
    connection: MutableState<AiAccess?>, pending: MutableState<Boolean>,
    applyCurrent: State<(EntryPayload.Meal) -> Unit>, session: AiDraftSession,
    requestSequence: MutableLongState, requestJob: MutableState<Job?>,
    message: MutableState<String?>,
) {
    try {
        val access = binding?.let {
            withContext(Dispatchers.IO) { readConnection.value.invoke() }
        }
        // The response is compared with ===, so when a newer analysis puts another object in
        // result.value, this older call falls through.
        val bindingIsCurrent = foreground.value && result.value === response && resultBinding.value == binding
                && current.value.revision == formRevision && current.value.enabled &&
                current.value.isCurrent()
        // && binds tighter than ||, so a null binding skips both connection checks.
        if (bindingIsCurrent &&
            (binding == null || bindingCurrent(currentConnectionRevision, loadedConnectionRevision, connection, binding) &&
                    access == binding.connection)) {
            // Clearing the result first means a repeat call with this same response no longer
            // passes the === check.
            result.value = null
            resultBinding.value = null
            pending.value = false
            applyCurrent.value(current.value.meal.copy(nutritionEstimate = estimate))
        } else if (result.value === response && binding != null &&
            (!bindingCurrent(currentConnectionRevision, loadedConnectionRevision, connection, binding) ||
                    access != binding.connection)) {
            // Only a changed connection ends up here; if just the form revision or the foreground
            // flag moved on, the function returns with no state changed.
            session.invalidate(requestSequence, requestJob, pending, result, resultBinding)
            message.value = "Подключение изменилось. Повторите распознавание."
        }
    } catch (exception: CancellationException) { throw exception } catch (exception: Exception) {
        // Cancellation is rethrown above so it is not reported as a failure; any other exception,
        // such as one from the connection read, drops the request.
        session.invalidate(requestSequence, requestJob, pending, result, resultBinding)
        message.value = exception.message ?: "Подключение недоступно. Повторите распознавание."
    }
}
