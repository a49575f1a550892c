package ru.calrabex.diary.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.time.LocalDate
import ru.calrabex.diary.domain.DiarySnapshot

/**
 * Holds the state objects themselves, not their values, and passes all six to openFood on every
 * call.
 */
private class OpenFoodCallbackC(
    private val busy: MutableState<Boolean>,
    private val date: State<LocalDate>,
    private val foodDate: MutableState<String?>,
    private val librarySnapshot: MutableState<DiarySnapshot?>,
    private val libraryRevision: MutableIntState,
    private val showingFood: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        openFood(busy, date, foodDate, librarySnapshot, libraryRevision, showingFood)
    }

}
