package ru.calrabex.diary.ui

import androidx.compose.runtime.MutableState
import ru.calrabex.diary.domain.DaySnapshot
import ru.calrabex.diary.ui.today.DayViewModel

private class ConfirmNoStoolAction(
    private val model: DayViewModel,
    private val day: DaySnapshot,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>
) {

    suspend operator fun invoke() {
        try {
            model.confirmNoStool(day)
        } catch (e: Exception) {
            error.value = "Не удалось сохранить отметку. Попробуйте ещё раз."
        } finally {
            busy.value = false
        }
    }

}
