package ru.calrabex.diary.ui

import java.time.LocalDate
import ru.calrabex.diary.ui.today.DayViewModel

private class SelectDateFirst(
    private val receiver: DayViewModel
) : (LocalDate) -> Unit {

    /**
     * Forwards the picked date unchanged to the view model's selectDate.
     */
    override fun invoke(p1: LocalDate) {
        receiver.selectDate(p1)
    }

}
