/*
 * Connects the day's checklist card to the view model. Every card action goes through one local
 * helper, which raises a busy flag, launches the model call on the composition's scope and
 * refreshes the checklist reminders once the call succeeds. The busy flag and the error message
 * belong to this composable, and the error is reset whenever the shown date changes.
 */
package ru.calrabex.diary.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.calrabex.diary.domain.DaySnapshot
import ru.calrabex.diary.reminders.ChecklistReminderFeature
import ru.calrabex.diary.ui.checklist.DailyChecklistCard
import ru.calrabex.diary.ui.today.DayViewModel

/**
 * The day's checklist card on the day view model's actions. Every change refreshes the checklist
 * reminders, so a new schedule gets its alarm and a ticked or archived item loses its reminder.
 */
@Composable
internal fun DayChecklist(model: DayViewModel, day: DaySnapshot, onEditingChange: ((Boolean) -> Unit)? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The day's date is kept as an ISO string, for example "2024-03-10", and LocalDate.parse reads
    // it.
    val date = LocalDate.parse(day.state.localDate)
    var busy by remember { mutableStateOf(false) }
    // Keyed on the date, so moving to another day starts with no error shown.
    var error by remember(date) { mutableStateOf<String?>(null) }
    // Runs one card action. The reminder refresh comes only after the action succeeds, and a
    // failing refresh gets the same general message as a failing action.
    fun run(action: suspend () -> Unit) {
        busy = true
        error = null
        scope.launch {
            try {
                action()
                // When from returns null, no reminder refresh is made.
                ChecklistReminderFeature.from(context)?.refresh()
            } catch (e: CancellationException) {
                // Cancellation, for example when the card leaves the composition, is rethrown
                // rather than shown as an error.
                throw e
            } catch (e: Exception) {
                // The repository's checks explain themselves; anything else gets a general message.
                error = (e as? IllegalArgumentException)?.message ?: "Не удалось сохранить пункт. Попробуйте снова."
            } finally {
                // In finally, so the card is enabled again after success, failure or cancellation.
                busy = false
            }
        }
    }
    // Scheduling takes no date, unlike toggling, adding and archiving.
    DailyChecklistCard(
        date = date,
        rows = day.checklist,
        busy = busy,
        error = error,
        onToggle = { id, done -> run { model.setDailyItemDone(id, date, done) } },
        onAdd = { title -> run { model.addChecklistItem(title, date) } },
        onArchive = { id -> run { model.archiveChecklistItem(id, date) } },
        onSchedule = { id, schedule -> run { model.setChecklistItemSchedule(id, schedule) } },
        onEditingChange = onEditingChange,
    )
}
