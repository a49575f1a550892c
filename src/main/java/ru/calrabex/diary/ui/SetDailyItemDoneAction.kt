package ru.calrabex.diary.ui

import java.time.LocalDate
import ru.calrabex.diary.ui.today.DayViewModel

private class SetDailyItemDoneAction(
    private val model: DayViewModel,
    private val id: String,
    private val targetDate: LocalDate?,
    private val done: Boolean
) {

    suspend operator fun invoke() {
        // The caller must supply targetDate. A null value throws NullPointerException here.
        model.repository.setDailyItemDone(id, targetDate!!, done, System.currentTimeMillis())
    }

}
