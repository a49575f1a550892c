package ru.calrabex.diary.domain

import java.time.LocalDate

/**
 * Valid weekdays are ISO numbers, non-empty and without repeats, so [1, 3, 5] passes while [1, 1]
 * or [0] fail. The optional reminder must be 24-hour HH:MM, so "09:30" passes and "24:00" or
 * "9:30" fail.
 */
fun requireValidDailyItemSchedule(schedule: DailyItemSchedule) {
    require(RecordValidation.isValidDate(schedule.fromDate)) { "Некорректная дата расписания" }
    require(
        schedule.weekdays.isNotEmpty() &&
            schedule.weekdays.all { it in 1..7 } &&
            schedule.weekdays.distinct().size == schedule.weekdays.size
    ) { "Выберите неповторяющиеся дни недели от 1 до 7" }
    schedule.reminderTime?.let { require(Regex("""(?:[01][0-9]|2[0-3]):[0-5][0-9]""").matches(it)) { "Время напоминания указывается в формате ЧЧ:ММ" } }
}

fun DailyChecklistItem.scheduleOn(date: LocalDate): DailyItemSchedule? {
    // Before the item's start date no schedule applies, and isDueOn turns this null into false.
    if (date.isBefore(LocalDate.parse(startDate))) return null
    // Действует последняя версия, начавшаяся не позже даты; без таковой — базовая версия с даты начала пункта.
    return schedules.lastOrNull { !date.isBefore(LocalDate.parse(it.fromDate)) } ?: DailyItemSchedule(startDate)
}

fun DailyChecklistItem.isDueOn(date: LocalDate): Boolean {
    // archivedFrom is an exclusive end, so the item is not due on that day or on any later day.
    if (archivedFrom != null && !date.isBefore(LocalDate.parse(archivedFrom))) return false
    val schedule = scheduleOn(date)
    // java.time.DayOfWeek.value: ISO 1=понедельник...7=воскресенье.
    return schedule?.weekdays?.contains(date.dayOfWeek.value) == true
}

/**
 * Item ids and mark itemIds share this rule: non-blank, at most 128 characters and no control
 * characters.
 */
private fun validChecklistId(id: String) =
    id.isNotBlank() && id.length <= 128 && id.none(Char::isISOControl)

fun requireValidDailyItem(item: DailyChecklistItem) {
    require(validChecklistId(item.id)) { "Некорректный идентификатор пункта" }
    // The title must already be trimmed because it is not trimmed here. U+2028 and U+2029 are
    // rejected separately since isISOControl does not cover them.
    require(
        item.title.isNotBlank() && item.title == item.title.trim() &&
            item.title.length <= 120 &&
            item.title.none { ch ->
                Character.isISOControl(ch) || ch == '\u2028' || ch == '\u2029'
            }
    ) { "Название пункта — от 1 до 120 символов, без переноса строки" }
    require(RecordValidation.isValidDate(item.startDate)) { "Некорректная дата начала пункта" }
    item.schedules.forEach { schedule ->
        requireValidDailyItemSchedule(schedule)
        require(!LocalDate.parse(schedule.fromDate).isBefore(LocalDate.parse(item.startDate))) {
            "Расписание раньше начала пункта"
        }
    }
    // zipWithNext pairs neighbours, and the strict isBefore rejects two versions with the same
    // fromDate.
    item.schedules.zipWithNext().forEach { (older, newer) ->
        require(LocalDate.parse(older.fromDate).isBefore(LocalDate.parse(newer.fromDate))) {
            "Версии расписания должны идти по возрастанию без повторения дат"
        }
    }
    item.archivedFrom?.let { date ->
        require(RecordValidation.isValidDate(date) && !LocalDate.parse(date).isBefore(LocalDate.parse(item.startDate))) { "Некорректная дата завершения пункта" }
    }
}

fun requireValidDailyMark(mark: DailyChecklistMark) {
    require(validChecklistId(mark.itemId)) { "Некорректный идентификатор отметки" }
    require(RecordValidation.isValidDate(mark.localDate)) { "Некорректная дата отметки" }
    // Zero is accepted and only negative times fail.
    require(mark.updatedAtMillis >= 0) { "Некорректное время отметки" }
}

fun requireValidDailyChecklist(
    items: List<DailyChecklistItem>,
    marks: List<DailyChecklistMark>
) {
    // Per-record checks run first, so the parses below see only dates that passed isValidDate.
    items.forEach(::requireValidDailyItem)
    marks.forEach(::requireValidDailyMark)
    require(items.map { it.id }.toSet().size == items.size) { "Повторяющиеся пункты" }
    // At most one mark is allowed per item per day.
    require(marks.map { it.itemId to it.localDate }.toSet().size == marks.size) {
        "Повторяющиеся отметки"
    }
    val itemsById = items.associateBy { it.id }
    marks.forEach { mark ->
        val item = requireNotNull(itemsById[mark.itemId]) { "У отметки отсутствует пункт" }
        require(!LocalDate.parse(mark.localDate).isBefore(LocalDate.parse(item.startDate))) {
            "Отметка раньше начала пункта"
        }
    }
}

fun dailyChecklistRows(
    items: List<DailyChecklistItem>,
    marks: List<DailyChecklistMark>,
    date: LocalDate
): List<DailyChecklistRow> {
    // Отмеченные пункты показываются и тогда, когда в этот день они не по расписанию или уже в архиве.
    val dayMarks = marks
        .filter { it.localDate == date.toString() }
        .associateBy { it.itemId }
    // Rows keep the order of items. Marks match by string equality with the ISO form of
    // date.toString(), so stored localDate values must use that exact form.
    return items.mapNotNull { item ->
        val mark = dayMarks[item.id]
        if (!item.isDueOn(date) && mark == null) return@mapNotNull null
        DailyChecklistRow(item, mark)
    }
}
