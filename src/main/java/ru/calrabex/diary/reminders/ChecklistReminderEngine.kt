/*
 * Keeps one reminder alarm per daily checklist item in step with the diary data and turns alarm
 * events into notifications. refresh and handle share one mutex and rebuild through refreshLocked.
 * refreshLocked builds records from the repository snapshot: it keeps delivered or snoozed records
 * that still apply today and asks nextChecklistReminder for each item's next due date and time.
 * handle first rechecks that the alarm still matches today's item, schedule, zone and marks, then
 * delivers it, marks it done or snoozes it. The store is written before the sink is told to post,
 * cancel, dismiss or schedule.
 */
package ru.calrabex.diary.reminders

import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ru.calrabex.diary.domain.DailyChecklistItem
import ru.calrabex.diary.domain.DailyChecklistMark
import ru.calrabex.diary.domain.DiaryRepository
import ru.calrabex.diary.domain.isDueOn
import ru.calrabex.diary.domain.scheduleOn

class ChecklistReminderEngine(
    private val repository: DiaryRepository,
    private val store: ChecklistReminderStore,
    private val sink: ChecklistReminderSink,
    private val clock: Clock = ChecklistSystemClock,
) {
    /**
     * Serialises every read-modify-write of the store. Mutex is not reentrant, so the locked
     * methods call refreshLocked rather than refresh.
     */
    private val mutex = Mutex()

    suspend fun refresh() = mutex.withLock { refreshLocked() }

    suspend fun handle(token: String, action: ChecklistReminderAction) = mutex.withLock {
        val state = store.read()
        // An unknown token, or one matched by several records, yields null here and the event is
        // ignored.
        val record = state.records.singleOrNull { it.alarm.token == token } ?: return@withLock
        val alarm = record.alarm
        val now = clock.instant()
        val today = now.atZone(clock.zone).toLocalDate()
        val snapshot = repository.snapshot()
        val current = snapshot.dailyItems.singleOrNull { it.id == alarm.itemId }
        // The alarm is stale if the day or zone changed, the item was removed or rescheduled, or
        // the day was checked off. A stale alarm triggers a rebuild instead of the action.
        val stillEligible = current != null &&
            alarm.localDate == today.toString() &&
            alarm.zoneId == clock.zone.id &&
            current.isDueOn(today) &&
            current.scheduleOn(today) == alarm.schedule &&
            snapshot.dailyMarks.none { it.itemId == alarm.itemId && it.localDate == alarm.localDate && it.done }
        if (!stillEligible) {
            refreshLocked()
            return@withLock
        }
        when (action) {
            ChecklistReminderAction.DELIVER -> {
                // A repeated trigger on a delivered record, or one firing before its wake time,
                // posts nothing.
                if (record.status == ChecklistReminderStatus.DELIVERED || now.toEpochMilli() < alarm.wakeAtMillis) return@withLock
                val receipt = ChecklistReminderReceipt(alarm.itemId, alarm.localDate)
                // The receipt blocks a second first-time delivery for the same item and day, while
                // a snoozed record may deliver again.
                if (record.status != ChecklistReminderStatus.SNOOZED && receipt in state.delivered) return@withLock
                // Without notification permission the record is dropped rather than marked
                // delivered, and no receipt is added.
                if (!sink.canNotify()) {
                    store.write(state.copy(records = state.records.filterNot { it == record }))
                } else {
                    store.write(
                        state.copy(
                            records = state.records.map {
                                if (it == record) it.copy(status = ChecklistReminderStatus.DELIVERED) else it
                            },
                            delivered = (state.delivered + receipt).distinct(),
                        )
                    )
                    sink.post(alarm, current!!.title)
                }
                sink.cancel(alarm)
                // Rebuilding lets the item's next date be scheduled; the delivered record is kept
                // and its date is retired.
                if (sink.canNotify()) refreshLocked()
            }
            ChecklistReminderAction.MARK_DONE -> {
                if (record.status != ChecklistReminderStatus.DELIVERED) return@withLock
                repository.markDailyItemFromReminder(alarm.itemId, today, alarm.schedule, now.toEpochMilli())
                store.write(state.copy(records = state.records.filterNot { it == record }))
                sink.dismiss(alarm)
                refreshLocked()
            }
            ChecklistReminderAction.SNOOZE -> {
                if (record.status != ChecklistReminderStatus.DELIVERED) return@withLock
                val wake = now.plusSeconds(15 * 60)
                // A snooze that would cross midnight drops the reminder. For example, at 23:50 the
                // 900-second wake lands at 00:05 on the next day.
                if (wake.atZone(clock.zone).toLocalDate() != today) {
                    store.write(state.copy(records = state.records.filterNot { it == record }))
                    sink.dismiss(alarm)
                    refreshLocked()
                    return@withLock
                }
                // A fresh token means later events for the old alarm find no record.
                val snoozed = alarm.copy(token = UUID.randomUUID().toString(), wakeAtMillis = wake.toEpochMilli())
                store.write(
                    state.copy(
                        records = state.records.filterNot { it == record } + ChecklistReminderRecord(
                            snoozed,
                            ChecklistReminderStatus.SNOOZED,
                        )
                    )
                )
                sink.dismiss(alarm)
                sink.schedule(snoozed)
            }
        }
    }

    /**
     * Runs block with no live reminders: state is emptied and each stored alarm is cancelled and
     * dismissed first. The rebuild in finally also runs if block throws or the coroutine is
     * cancelled.
     */
    suspend fun <T> withRestoreBoundary(block: suspend () -> T): T = mutex.withLock {
        val state = store.read()
        store.write(ChecklistReminderState())
        state.records.forEach {
            sink.cancel(it.alarm)
            sink.dismiss(it.alarm)
        }
        try {
            block()
        } finally {
            withContext(NonCancellable) { refreshLocked() }
        }
    }

    /**
     * Must run under the mutex. It writes the new record list, cancels and dismisses alarms whose
     * tokens vanished, then schedules each record not yet delivered.
     */
    private suspend fun refreshLocked() {
        val state = store.read()
        val snapshot = repository.snapshot()
        val now = clock.instant()
        val today = now.atZone(clock.zone).toLocalDate()
        val itemsById = snapshot.dailyItems.associateBy { it.id }
        val completedDays = snapshot.dailyMarks.filter { it.done }.map { it.itemId to it.localDate }.toSet()
        // Receipts older than 31 days are pruned; one exactly 31 days old stays, since isBefore is
        // strict.
        val oldestKeptDate = today.minusDays(31)
        val delivered = state.delivered.filterNot { LocalDate.parse(it.localDate).isBefore(oldestKeptDate) }.distinct()
        val retained = state.records.filter { record ->
            val alarm = record.alarm
            val date = runCatching { LocalDate.parse(alarm.localDate) }.getOrNull()
            val item = itemsById[alarm.itemId]
            // Only delivered or snoozed records carry over, and only while they are for today in
            // this zone, with an unchanged schedule and no done mark. Scheduled records are always
            // recomputed below.
            record.status != ChecklistReminderStatus.SCHEDULED &&
                date != null &&
                date == today &&
                item != null &&
                alarm.zoneId == clock.zone.id &&
                item.isDueOn(date) &&
                item.scheduleOn(date) == alarm.schedule &&
                (alarm.itemId to alarm.localDate) !in completedDays
        }
        val scheduled = snapshot.dailyItems.mapNotNull { item ->
            val retiredDates = (
                delivered.filter { it.itemId == item.id }.map { it.localDate } +
                    retained.filter { it.alarm.itemId == item.id }.map { it.alarm.localDate }
                ).toSet()
            // Days with a receipt or a carried-over record are excluded, so an item gets no second
            // alarm for a day already handled.
            val alarm = nextChecklistReminder(item, snapshot.dailyMarks, now, clock.zone, retiredDates)
                ?: return@mapNotNull null
            // Reusing a scheduled record whose alarm differs only in token keeps that token stable
            // across rebuilds. The computed alarm carries the same token value that the copy sets.
            state.records.firstOrNull { it.status == ChecklistReminderStatus.SCHEDULED && it.alarm.copy(token = "") == alarm }
                ?: ChecklistReminderRecord(alarm.copy(token = UUID.randomUUID().toString()), ChecklistReminderStatus.SCHEDULED)
        }
        val records = retained + scheduled
        store.write(ChecklistReminderState(records = records, delivered = delivered))
        val tokens = records.map { it.alarm.token }.toSet()
        state.records.filter { it.alarm.token !in tokens }.forEach {
            sink.cancel(it.alarm)
            sink.dismiss(it.alarm)
        }
        // Delivered records stay stored but are not scheduled again.
        records.filter { it.status != ChecklistReminderStatus.DELIVERED }.forEach { sink.schedule(it.alarm) }
    }
}

/**
 * Returns an alarm for the earliest date from today on that is due, not done or excluded, and
 * whose schedule has a reminder time. The alarm fires at that local time and has a blank token;
 * the result is null if no date in the scanned windows qualifies.
 */
fun nextChecklistReminder(
    item: DailyChecklistItem,
    marks: List<DailyChecklistMark>,
    now: Instant,
    zone: ZoneId,
    excludedDates: Set<String> = emptySet()
): ChecklistReminderAlarm? {
    val today = now.atZone(zone).toLocalDate()
    val checkedDates = marks
        .filter { it.itemId == item.id && it.done }
        .map { it.localDate }
        .toSet()
    val doneDates = checkedDates + excludedDates
    // Start points for the search; each one is scanned for the following week.
    val candidates = buildList {
        add(today)
        add(LocalDate.parse(item.startDate))
        addAll(item.schedules.map { LocalDate.parse(it.fromDate) })
        // Restarting the day after each handled date reaches past runs of done or excluded days.
        addAll(doneDates.map(LocalDate::parse).filterNot { it.isBefore(today) }.map { it.plusDays(1) })
    }
    // Start points before today are dropped before expansion, and 0..7 gives eight days each. The
    // sorted set removes duplicates and orders dates, so the earliest qualifying date wins. For
    // example, if today is excluded, the start point today+1 extends the scan to today+8.
    for (date in candidates.filterNot { it.isBefore(today) }.flatMap { start -> (0..7L).map { start.plusDays(it) } }.toSortedSet()) {
        val dateText = date.toString()
        if (dateText in checkedDates || dateText in excludedDates || !item.isDueOn(date)) continue
        val schedule = item.scheduleOn(date) ?: continue
        // A schedule without a reminder time skips that date.
        val reminderTime = schedule.reminderTime?.let(LocalTime::parse) ?: continue
        return ChecklistReminderAlarm(
            "",
            item.id,
            dateText,
            schedule,
            date.atTime(reminderTime).atZone(zone).toInstant().toEpochMilli(),
            zone.id
        )
    }
    return null
}
