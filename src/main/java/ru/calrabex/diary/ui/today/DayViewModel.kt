/*
 * Exposes one diary day to the UI. The selected date, kept in SavedStateHandle, and a restore
 * revision together drive a repository observation whose snapshots are filtered, retained and
 * re-emitted as StateFlows. Each explicit date selection decides whether the view keeps following
 * the clock's today, and refreshToday honours that choice. A restore bumps the revision and drops
 * the retained snapshot, so day stays null until a fresh observation arrives.
 */
package ru.calrabex.diary.ui.today

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import ru.calrabex.diary.domain.DaySnapshot
import ru.calrabex.diary.domain.DayState
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.DiaryRepository
import ru.calrabex.diary.domain.EntryPayload

class DayViewModel(
    val repository: DiaryRepository,
    private val savedState: SavedStateHandle = SavedStateHandle(),
    private val clockToday: () -> LocalDate = { LocalDate.now() }
) : ViewModel() {
    private val initialToday = clockToday()
    private val selected = MutableStateFlow(
        savedState.get<String>("date")?.let(LocalDate::parse) ?: initialToday
    )
    // Saved state wins; otherwise the day is followed only if the selected date equals the clock's
    // date at construction.
    private var followingToday = savedState.get<Boolean>("followToday")
        ?: (selected.value == initialToday)
    val date = selected.asStateFlow()
    private val restored = MutableStateFlow(0L)
    val restoreRevision: StateFlow<Long> = restored.asStateFlow()
    @OptIn(ExperimentalCoroutinesApi::class)
    val observation: StateFlow<DayObservation?> = combine(selected, restored) { date, revision ->
        date to revision
    }.transformLatest { (date, revision) ->
        emitAll(
            repository.observeDay(date)
                // Snapshots that no longer match the current date or restore revision are dropped.
                .map { snapshot ->
                    snapshot.takeIf {
                        // These checks read the live flows, so a snapshot that arrives after a
                        // newer date or revision was set becomes a null observation instead of a
                        // stale one.
                        restored.value == revision &&
                            selected.value == date &&
                            it.state.localDate == date.toString()
                    }?.also { retainedDay = it }?.let { DayObservation(revision, it) }
                }
                // Show the last retained snapshot until the repository delivers fresh data.
                .onStart {
                    // After a date change or restore, retainedDay has already been cleared, so
                    // this placeholder is null; on a plain resubscription the last snapshot shows
                    // at once.
                    val retained = retainedDay?.takeIf {
                        restored.value == revision &&
                            it.state.localDate == date.toString()
                    }
                    emit(DayObservation(revision, retained))
                }
        )
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    // After invalidateAfterRestore(3), observation still carries revision 2 until the flow
    // restarts, so day emits null in between.
    val day: StateFlow<DaySnapshot?> = combine(observation, restored) { current, revision ->
        current.takeIf { it?.restoreRevision == revision }?.snapshot
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(), null)
    // Written by the map step and read by onStart, both only while observation is collected.
    private var retainedDay: DaySnapshot? = null

    init {
        // Persists the defaults so a recreated instance restores the same choice.
        savedState["date"] = selected.value.toString()
        savedState["followToday"] = followingToday
    }

    fun invalidateAfterRestore(revision: Long) {
        // Stale or repeated revisions are ignored: with 5 current, 5 or 4 does nothing.
        if (revision <= restored.value) return
        retainedDay = null
        restored.value = revision
    }

    fun selectDate(date: LocalDate) {
        followingToday = date == clockToday()
        applySelectedDate(date)
    }

    fun refreshToday(today: LocalDate = clockToday()) {
        // Does nothing once the user has picked another date.
        if (followingToday) applySelectedDate(today)
    }

    private fun applySelectedDate(date: LocalDate) {
        // The retained snapshot is kept when the same date is reselected.
        if (selected.value != date) retainedDay = null
        selected.value = date
        savedState["date"] = date.toString()
        savedState["followToday"] = followingToday
    }
    suspend fun save(record: DiaryRecord) = repository.save(record)
    suspend fun saveDay(state: DayState) = repository.saveDay(state)
    suspend fun delete(id: String) = repository.delete(id)
    // Passes the snapshot's own date and only its Stool records.
    suspend fun confirmNoStool(snapshot: DaySnapshot) {
        repository.confirmNoStool(
            LocalDate.parse(snapshot.state.localDate),
            snapshot.records.filter { it.payload is EntryPayload.Stool }
        )
    }
}
