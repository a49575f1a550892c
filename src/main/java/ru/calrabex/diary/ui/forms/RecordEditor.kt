/*
 * Provides the form-backed editor for diary records: each field lives as a string in one
 * observable map keyed by field name. initialFields fills that map from a stored or seeded record.
 * buildRecord turns the map back into a validated DiaryRecord. RecordEditor keeps the map across
 * recreation, lays out the type-specific form, and routes edits through onFieldChanged. Saving
 * goes through submit, and deletion and closing go through confirmRecordAction and requestClose. A
 * shared revision counter and a saving flag stop late meal-tool results and double submissions
 * from changing the form after it has moved on.
 */
package ru.calrabex.diary.ui.forms

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.mapSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.DrinkType
import ru.calrabex.diary.domain.EntryPayload
import ru.calrabex.diary.domain.MealType
import ru.calrabex.diary.domain.NutritionEstimate
import ru.calrabex.diary.domain.NutritionSource
import ru.calrabex.diary.domain.PressurePeriod
import ru.calrabex.diary.domain.RecordValidation
import ru.calrabex.diary.domain.StepSource
import ru.calrabex.diary.domain.diaryJson
import ru.calrabex.diary.domain.formatDecimal
import ru.calrabex.diary.domain.parseDecimal
import ru.calrabex.diary.ui.components.DatePickerField
import ru.calrabex.diary.ui.components.DiaryIcon
import ru.calrabex.diary.ui.components.DiarySymbol
import ru.calrabex.diary.ui.components.TimePickerField
import ru.calrabex.diary.ui.components.recordSymbol
import ru.calrabex.diary.ui.components.recordTitle

/**
 * Trims the text and turns a blank result into null, so "  " and "" are both stored as an absent
 * value rather than an empty string.
 */
private fun String.optional(): String? = trim().takeIf(String::isNotEmpty)

/**
 * The 24-hour pattern has minutes but no seconds. Comparing formatted times can therefore only
 * detect changes at minute granularity, which the keep-the-stored-instant checks in buildRecord
 * rely on.
 */
private val TimeFormat = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Produces the complete set of form keys with defaults, so later getValue calls on the map never
 * miss a key. Values from the existing record then overwrite the defaults for its payload type.
 * Every type gets every key, even keys its form never shows.
 */
fun initialFields(
    type: String,
    date: LocalDate,
    existing: DiaryRecord?,
    preset: String? = null
): Map<String, String> {
    // A stored record is shown in the offset it was saved with (offsetMinutes 180 gives +03:00,
    // i.e. 10 800 seconds). A new record uses the device's current offset.
    val offset = existing?.let { ZoneOffset.ofTotalSeconds(it.offsetMinutes * 60) }
        ?: ZonedDateTime.now().offset
    // The time of day of the stored instant, read in that offset; new records start at the current
    // clock time.
    val moment = existing?.let {
        Instant.ofEpochMilli(it.atMillis).atOffset(offset).toLocalTime()
    } ?: LocalTime.now()
    // A stored record keeps its own local date string rather than the date the editor was opened
    // for.
    val dateText = existing?.localDate ?: date.toString()
    // The label choices default to "Не отмечено", which buildRecord rejects for pressure and meal,
    // so the user must pick a period or meal explicitly. The sleep defaults span from the previous
    // day to the given date, both at the current time.
    val fields = mutableMapOf(
        "date" to dateText,
        "time" to moment.format(TimeFormat),
        "period" to "Не отмечено",
        "systolic" to "",
        "diastolic" to "",
        "pulse" to "",
        "note" to "",
        "aiContext" to "",
        "mealType" to "Не отмечено",
        "description" to "",
        "amount" to "",
        "hunger" to "Не отмечено",
        "mood" to "",
        "reason" to "",
        "millilitres" to "",
        "drinkKind" to "WATER",
        "customName" to "",
        "sugar" to "Не отмечено",
        "consistency" to "",
        "discomfort" to "Не отмечено",
        "kilograms" to "",
        "total" to "",
        "startDate" to date.minusDays(1).toString(),
        "startTime" to moment.format(TimeFormat),
        "endDate" to date.toString(),
        "endTime" to moment.format(TimeFormat)
    )
    // Nutrition fields are filled only from a meal or drink estimate; any other payload passes
    // null. These fields are merged before the payload-specific values.
    fields += nutritionFields(
        when (val current = existing?.payload) {
            is EntryPayload.Meal -> current.nutritionEstimate
            is EntryPayload.Water -> current.nutritionEstimate
            else -> null
        }
    )
    // Overwrites only the keys that belong to the stored payload's type, leaving the defaults
    // above for everything else.
    when (val payload = existing?.payload) {
        is EntryPayload.Pressure -> fields += mapOf(
            "period" to if (payload.period == PressurePeriod.MORNING) "Утро" else "Вечер",
            "systolic" to payload.systolic.toString(),
            "diastolic" to payload.diastolic.toString(),
            "pulse" to (payload.pulse?.toString().orEmpty()),
            "note" to (payload.note.orEmpty())
        )

        is EntryPayload.Meal -> fields += mapOf(
            "aiContext" to payload.aiContext.orEmpty(),
            "mealType" to listOf("Завтрак", "Обед", "Ужин", "Перекус")[payload.mealType.ordinal],
            "description" to payload.description.orEmpty(),
            "amount" to payload.amount.orEmpty(),
            "hunger" to payload.hunger?.toString().orEmpty().ifEmpty { "Не отмечено" },
            "mood" to payload.mood.orEmpty(),
            "reason" to payload.reason.orEmpty()
        )

        is EntryPayload.Stool -> fields += mapOf(
            "consistency" to payload.consistency.orEmpty(),
            "discomfort" to when (payload.discomfort) {
                // The stool discomfort flag is a three-way value: true, false or unrecorded, each
                // mapped to its own label.
                true -> "Есть"
                false -> "Нет"
                null -> "Не отмечено"
            },
            "note" to payload.note.orEmpty()
        )

        is EntryPayload.Weight -> fields += mapOf(
            "kilograms" to formatDecimal(payload.kilograms),
            "note" to payload.note.orEmpty()
        )

        is EntryPayload.Water -> fields += mapOf(
            "millilitres" to payload.millilitres.toString(),
            "drinkKind" to payload.kind.name,
            "customName" to payload.customName.orEmpty(),
            "sugar" to when (payload.sugar) {
                // Likewise for sugar: null means the user never answered. buildRecord maps the two
                // labels back and anything else to null.
                true -> "С сахаром"
                false -> "Без сахара"
                null -> "Не отмечено"
            }
        )

        is EntryPayload.Steps -> fields += mapOf(
            "total" to payload.total.toString()
        )

        is EntryPayload.Sleep -> {
            // Both sleep ends are read in the record's offset, so the displayed dates can differ
            // when sleep crosses midnight. For example, 23:30 to 07:10 shows the previous day as
            // the start date.
            val start = Instant.ofEpochMilli(payload.startMillis).atOffset(offset)
            val end = Instant.ofEpochMilli(payload.endMillis).atOffset(offset)
            fields += mapOf(
                "startDate" to start.toLocalDate().toString(),
                "startTime" to start.format(TimeFormat),
                "endDate" to end.toLocalDate().toString(),
                "endTime" to end.format(TimeFormat)
            )
        }

        // No existing record, and no seed passed in as one, so only the defaults and the optional
        // preset apply.
        null -> Unit
    }
    // A preset applies only to a new record and only if it is one of the allowed labels. The
    // membership test is false for null, so the non-null assertions below cannot fail.
    if (existing == null) {
        if (type == "meal" && preset in listOf("Завтрак", "Обед", "Ужин", "Перекус")) {
            fields["mealType"] = preset!!
        }
        if (type == "pressure" && preset in listOf("Утро", "Вечер")) {
            fields["period"] = preset!!
        }
    }
    return fields
}

/**
 * Maps the meal label back to MealType by its position in the label list. For example, "Ужин" is
 * index 2, giving MealType.entries[2]. An unknown label gives -1, which is clamped to 0, the first
 * entry. hunger uses toIntOrNull, so "Не отмечено" becomes null. aiContext is read with a nullable
 * lookup, so a map without that key is accepted.
 */
fun mealFromFields(
    fields: Map<String, String>,
    photoId: String?,
    estimate: NutritionEstimate?
): EntryPayload.Meal = EntryPayload.Meal(
    mealType = MealType.entries[listOf("Завтрак", "Обед", "Ужин", "Перекус")
        .indexOf(fields.getValue("mealType"))
        .coerceAtLeast(0)],
    description = fields.getValue("description").optional(),
    amount = fields.getValue("amount").optional(),
    photoId = photoId,
    hunger = fields.getValue("hunger").toIntOrNull(),
    mood = fields.getValue("mood").optional(),
    reason = fields.getValue("reason").optional(),
    nutritionEstimate = estimate,
    aiContext = fields["aiContext"]?.optional()
)

// Reads a required whole-number field; any field other than the pressure ones is reported as the drink volume.
private fun Map<String, String>.requiredInt(field: String): Int =
    getValue(field).trim().toIntOrNull()
        ?: error("Укажите целое число: ${when (field) {
            "systolic" -> "верхнее давление"
            "diastolic" -> "нижнее давление"
            "pulse" -> "пульс"
            else -> "объём напитка"
        }}")

// Builds a diary record from the submitted form fields and validates the result.
fun buildRecord(
    type: String,
    fields: Map<String, String>,
    existing: DiaryRecord?,
    photoId: String?,
    estimate: NutritionEstimate?,
    now: Long,
): DiaryRecord {
    // Only stored records carry an offset. For a new record it stays null, and
    // buildRecordTimestamp falls back to the system time zone.
    val offset = existing?.let { ZoneOffset.ofTotalSeconds(it.offsetMinutes * 60) }
    // The label checks run before any payload is built, so a missing period or meal type is
    // reported before any numeric errors. Both failures throw IllegalArgumentException, whose
    // message submit shows to the user.
    if (type == "pressure" && fields["period"] !in listOf("Утро", "Вечер")) throw IllegalArgumentException("Выберите утро или вечер")
    if (type == "meal" && fields["mealType"] !in listOf("Завтрак", "Обед", "Ужин", "Перекус")) throw IllegalArgumentException("Выберите приём пищи")
    // Each branch reports a bad field by throwing with a user-facing message: through error()
    // (IllegalStateException), requiredInt or parseDecimal. submit displays the exception message.
    // Pressure pulse is optional: a blank field becomes null, and any other text must parse as an
    // integer.
    val payload = when (type) {
        "pressure" -> EntryPayload.Pressure(if (fields["period"] == "Утро") PressurePeriod.MORNING else PressurePeriod.EVENING, fields.requiredInt("systolic"), fields.requiredInt("diastolic"), fields.getValue("pulse").takeIf(String::isNotBlank)?.let { fields.requiredInt("pulse") }, fields.getValue("note").optional())
        "weight" -> EntryPayload.Weight(parseDecimal(fields.getValue("kilograms")) ?: error("Укажите вес числом в кг"), fields.getValue("note").optional())
        "meal" -> mealFromFields(fields, photoId, estimate ?: manualNutrition(fields, now))
        "water" -> {
            // The drink kind must match a DrinkType name exactly. The custom name is kept only for
            // OTHER, and the sugar flag is dropped for plain WATER. Without a supplied estimate,
            // nutrition is derived from the typed fields.
            val kind = DrinkType.entries.firstOrNull { it.name == fields["drinkKind"] } ?: error("Выберите напиток")
            EntryPayload.Water(fields.requiredInt("millilitres"), kind, if (kind == DrinkType.OTHER) fields.getValue("customName").optional() else null, if (kind == DrinkType.WATER) null else fields["sugar"].let { if (it == "С сахаром") true else if (it == "Без сахара") false else null }, estimate ?: manualNutrition(fields, now))
        }
        "steps" -> EntryPayload.Steps(fields.getValue("total").trim().toLongOrNull() ?: error("Укажите целое количество шагов"), StepSource.MANUAL, true)
        "sleep" -> {
            // Regenerates the form values the stored sleep record would show. If the user left a
            // date/time pair as displayed, the stored millisecond value is reused instead of being
            // rebuilt at minute precision. For example, a stored 23:15:42 shows as "23:15"; if
            // untouched it keeps its 42 seconds, and if edited to "23:20" it becomes 23:20:00.
            val old = existing?.payload as? EntryPayload.Sleep
            val oldFields = existing?.let { initialFields(type, LocalDate.parse(it.localDate), it) }
            // Keeps the stored instant while the shown date and time are left unchanged.
            fun sleepMillis(prefix: String, old: Long?): Long =
                if (old != null && fields["${prefix}Date"] == oldFields?.get("${prefix}Date") && fields["${prefix}Time"] == oldFields?.get("${prefix}Time")) old else buildRecordTimestamp(offset, fields.getValue("${prefix}Date"), fields.getValue("${prefix}Time"))
            // The start and end are checked independently, so editing only the wake time keeps the
            // exact stored start.
            EntryPayload.Sleep(sleepMillis("start", old?.startMillis), sleepMillis("end", old?.endMillis))
        }
        "stool" -> EntryPayload.Stool(fields.getValue("consistency").optional(), fields["discomfort"].let { if (it == "Есть") true else if (it == "Нет") false else null }, fields.getValue("note").optional())
        else -> error("Неизвестный тип записи")
    }
    // A sleep record is dated and timed by its end: the end date becomes the record's local date,
    // and the end instant becomes atMillis.
    val legacySleep = payload is EntryPayload.Sleep
    val localDate = fields.getValue(if (legacySleep) "endDate" else "date")
    // Same comparison as for sleep: the stored instant, with its seconds, survives when the date
    // and the "HH:mm" time are both unchanged.
    val oldFields = existing?.let { initialFields(type, LocalDate.parse(it.localDate), it) }
    val at = when {
        payload is EntryPayload.Sleep -> payload.endMillis
        existing != null && localDate == existing.localDate && fields["time"] == oldFields?.get("time") -> existing.atMillis
        else -> buildRecordTimestamp(offset, localDate, fields.getValue("time"))
    }
    // A new record gets a random id here, which submit replaces with the editor's id. The offset
    // is kept from the existing record; otherwise it is the system zone's offset at that instant,
    // in minutes. For example, 10 800 seconds gives 180. now becomes the update time.
    val record = DiaryRecord(existing?.id ?: UUID.randomUUID().toString(), localDate, at, existing?.offsetMinutes ?: (Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).offset.totalSeconds / 60), now, payload)
    // Domain validation runs last, on the finished record. All its messages are joined with ". "
    // into one exception message.
    val errors = RecordValidation.validate(record)
    if (errors.isNotEmpty()) throw IllegalArgumentException(errors.joinToString(". "))
    return record
}
/**
 * Unparseable date or time text becomes one user-facing error. With a known offset the wall time
 * is fixed to it; without one the system zone decides the offset, including daylight-saving shifts
 * on that date.
 */
private fun buildRecordTimestamp(offset: ZoneOffset?, localDate: String, time: String): Long =
    runCatching { LocalDateTime.of(LocalDate.parse(localDate), LocalTime.parse(time)) }
        .getOrElse { error("Выберите корректные дату и время") }
        .let { date -> offset?.let(date::toInstant) ?: date.atZone(ZoneId.systemDefault()).toInstant() }
        .toEpochMilli()

/**
 * Full-screen editor for a diary record: the form for the record type, the save and
 * delete actions, and the save and delete confirmation dialogs.
 */
@Composable
fun RecordEditor(
    type: String,
    date: LocalDate,
    existing: DiaryRecord?,
    save: suspend (DiaryRecord) -> Unit,
    delete: suspend (String) -> Unit,
    onSaved: (LocalDate) -> Unit,
    close: () -> Unit,
    mealTools: (@Composable (MealToolDraft, (EntryPayload.Meal) -> Unit) -> Unit)? = null,
    preset: String? = null,
    seed: EntryPayload.Meal? = null,
) {
    // Kept across recreation, so repeated save attempts and meal-tool drafts for a new record all
    // share one id.
    val recordId = rememberSaveable { existing?.id ?: UUID.randomUUID().toString() }
    // Recomputed only when the record, type or preset changes. A seed meal is wrapped in a
    // throwaway record so initialFields can fill the meal fields from it like an existing one,
    // while the form still counts as new.
    val initial = remember(existing?.id, type, preset) {
        val seedRecord = existing ?: seed?.let {
            DiaryRecord(
                id = "seed",
                localDate = date.toString(),
                atMillis = System.currentTimeMillis(),
                offsetMinutes = ZonedDateTime.now().offset.totalSeconds / 60,
                updatedAtMillis = System.currentTimeMillis(),
                payload = it,
            )
        }
        initialFields(type, date, seedRecord, preset)
    }
    // The observable map cannot be stored directly, so it is saved as a plain map and rebuilt as a
    // fresh state map with string values on restore.
    val saver = remember {
        mapSaver(
            save = { fields -> fields.toMap() },
            restore = { stored -> mutableStateMapOf<String, String>().also { map -> stored.forEach { map[it.key] = it.value as String } } },
        )
    }
    // The live form state. Once restored from saved state, it no longer follows changes to
    // initial.
    val fields = rememberSaveable(saver = saver) { mutableStateMapOf<String, String>().apply { putAll(initial) } }
    // The meal whose photo and estimate the form starts from: the stored meal, or else the seed.
    val formPayload = (existing?.payload as? EntryPayload.Meal) ?: seed
    val formEstimate = formPayload?.nutritionEstimate ?: (existing?.payload as? EntryPayload.Water)?.nutritionEstimate
    val photo = rememberSaveable { mutableStateOf<String?>(formPayload?.photoId) }
    // The estimate is kept as JSON text so it fits in saved instance state. It is decoded again on
    // every composition, and null means no estimate.
    val estimateJson = rememberSaveable {
        mutableStateOf(formEstimate?.let { diaryJson.encodeToString(NutritionEstimate.serializer(), it) })
    }
    val estimate = estimateJson.value?.let { diaryJson.decodeFromString(NutritionEstimate.serializer(), it) }
    // The form revision, bumped on every real field edit, against which meal-tool drafts are
    // checked.
    val revision = rememberSaveable { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    // Counts error reports, so showing the same message twice still re-runs the scroll effect
    // below.
    val submitCount = remember { mutableIntStateOf(0) }
    val saving = remember { mutableStateOf(false) }
    val showDiscard = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val errorBringIntoView = remember { BringIntoViewRequester() }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Снимаем фокус и прячем клавиатуру, ждём кадр и прокручиваем форму к ошибке.
    LaunchedEffect(error.value, submitCount.intValue) {
        if (error.value == null) return@LaunchedEffect
        focusManager.clearFocus()
        keyboard?.hide()
        withFrameNanos { }
        errorBringIntoView.bringIntoView()
    }
    // The form counts as changed when any field differs from its starting value, or the photo or
    // estimate differs from the original payload's. A changed form makes closing ask for
    // confirmation.
    val dirty = fields.toMap() != initial || photo.value != formPayload?.photoId || estimate != formEstimate

    // The callback is rebuilt when the estimate changes, so onFieldChanged always sees the current
    // estimate's source.
    val onChange: (String, String) -> Unit = remember(fields, revision, estimateJson, type, estimate) {
        { key, value -> onFieldChanged(fields, type, estimate, saving, revision, estimateJson, error, key, value) }
    }

    // System back follows the same rules as the back and cancel buttons.
    BackHandler { requestClose(dirty, close, saving, showDiscard) }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
            // Компактная раскладка: при нехватке высоты скроллится весь экран, а не только секция полей.
            val compact = maxHeight < 360.dp
            val outerScroll = rememberScrollState()
            val sectionScroll = rememberScrollState()
            Column(Modifier.fillMaxSize().then(if (compact) Modifier.verticalScroll(outerScroll) else Modifier)) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 8.dp, top = 12.dp, end = 20.dp, bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    IconButton(onClick = { requestClose(dirty, close, saving, showDiscard) }, enabled = !saving.value) {
                        DiaryIcon(DiarySymbol.Back, description = "Назад")
                    }
                    Column(Modifier.weight(1f)) {
                        Text(
                            recordTitle(type),
                            Modifier.fillMaxWidth().semantics { heading() },
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        Text(
                            if (existing == null) "Новая запись" else "Редактирование",
                            Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    Surface(
                        shape = MaterialTheme.shapes.large,
                        color = MaterialTheme.colorScheme.primaryContainer,
                    ) {
                        Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                            DiaryIcon(recordSymbol(type))
                        }
                    }
                }
                Column(
                    Modifier
                        .fillMaxWidth()
                        .then(if (compact) Modifier else Modifier.weight(1f).verticalScroll(sectionScroll))
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    // Sleep has its own start and end pickers, so the single date/time block is
                    // shown only for other types.
                    if (type != "sleep") Surface(
                        shape = MaterialTheme.shapes.large,
                        color = MaterialTheme.colorScheme.surface,
                    ) {
                        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                            FormSection("Когда") { DateAndTimeFields(fields, onChange, saving.value) }
                        }
                    }
                    // A type with no branch shows no type-specific fields, and buildRecord rejects
                    // it on save.
                    when (type) {
                        "meal" -> {
                            FormSection("Фотография") {
                                aiSectionContent(fields, estimate, mealTools, recordId, revision, onChange, photo, estimateJson, saving)
                            }
                            MealForm(fields, onChange)
                        }
                        "pressure" -> PressureForm(fields, onChange)
                        "weight" -> FormSection("Измерение") { WeightForm(fields, onChange) }
                        "steps" -> FormSection("Шаги за день") { StepsForm(fields, onChange) }
                        "sleep" -> SleepForm(fields, onChange, !saving.value)
                        "stool" -> FormSection("Самочувствие") { StoolForm(fields, onChange) }
                        "water" -> WaterForm(fields, onChange)
                        else -> {}
                    }
                    // Deletion is offered only for stored records and only opens the confirmation
                    // dialog.
                    if (existing != null) TextButton(
                        onClick = { showDelete.value = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("editor.delete"),
                        enabled = !saving.value,
                    ) { Text("Удалить запись") }
                    // The error panel is the target of the scroll request above. As a polite live
                    // region, accessibility services announce new messages.
                    error.value?.let {
                        Surface(
                            Modifier
                                .fillMaxWidth()
                                .testTag("editor.error")
                                .bringIntoViewRequester(errorBringIntoView)
                                .semantics { liveRegion = LiveRegionMode.Polite },
                            shape = MaterialTheme.shapes.medium,
                            color = MaterialTheme.colorScheme.errorContainer,
                            contentColor = MaterialTheme.colorScheme.onErrorContainer,
                        ) { Text(it, Modifier.fillMaxWidth().padding(16.dp), style = MaterialTheme.typography.bodyMedium) }
                    }
                }
                Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 4.dp) {
                    Column(Modifier.fillMaxWidth()) {
                        FlowRow(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            maxItemsInEachRow = if (LocalDensity.current.fontScale > 1.3f) 1 else 2,
                        ) {
                            OutlinedButton(
                                onClick = { requestClose(dirty, close, saving, showDiscard) },
                                modifier = Modifier.weight(1f),
                                enabled = !saving.value,
                            ) { Text("Отмена") }
                            // While saving, the button shows a spinner and is disabled; submit
                            // also returns early if saving is already under way.
                            Button(
                                onClick = {
                                    submit(scope, saving, type, fields, existing, estimate, recordId, photo, error, submitCount, save, onSaved)
                                },
                                modifier = Modifier.weight(1f),
                                enabled = !saving.value,
                            ) {
                                if (saving.value) {
                                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                                } else {
                                    Text("Сохранить")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // Shown by requestClose for a changed form. Saving from here goes through the same submit
    // path, so a failed save leaves the editor open with the error shown.
    if (showDiscard.value) AlertDialog(
        onDismissRequest = { showDiscard.value = false },
        title = { Text("Сохранить изменения?") },
        text = { Text("Несохранённые изменения могут быть потеряны.") },
        confirmButton = {
            TextButton({
                showDiscard.value = false
                submit(scope, saving, type, fields, existing, estimate, recordId, photo, error, submitCount, save, onSaved)
            }) { Text("Сохранить") }
        },
        dismissButton = {
            Column {
                TextButton({ dismissAndInvoke(close, showDiscard) }) { Text("Выйти без сохранения") }
                TextButton({ showDiscard.value = false }) { Text("Остаться") }
            }
        },
    )
    // Requires a stored record. Deletion reuses the saving flag to disable the form, and closes
    // the editor only on success.
    if (showDelete.value && existing != null) AlertDialog(
        onDismissRequest = { showDelete.value = false },
        title = { Text("Удалить запись?") },
        text = { Text("Запись исчезнет из дневника и будет удалена при следующей синхронизации.") },
        confirmButton = { TextButton({ confirmRecordAction(scope, showDelete, saving, { delete(it.id) }, existing, close, error, submitCount) }) { Text("Удалить") } },
        dismissButton = { TextButton({ showDelete.value = false }) { Text("Отмена") } },
    )
}

// Helpers of the RecordEditor screen: the meal section, the cancel/save row,
// the dialog actions and the state setters.

private fun onMealChanged(
    draftRevision: Int,
    currentMeal: EntryPayload.Meal,
    fields: SnapshotStateMap<String, String>,
    isSaving: MutableState<Boolean>,
    revision: MutableIntState,
    photoId: MutableState<String?>,
    nutritionJson: MutableState<String?>,
    newMeal: EntryPayload.Meal,
) {
    // Ignore the update while a save is running or after the form revision has moved on from
    // the one this callback was made for, so a late result cannot overwrite another meal's fields.
    if (!isSaving.value && revision.intValue == draftRevision) {
        // Nutrient fields are rewritten only when the estimate itself changed, so values the user
        // typed survive tool updates that do not touch nutrition.
        if (currentMeal.nutritionEstimate != newMeal.nutritionEstimate) {
            fields.putAll(nutritionFields(newMeal.nutritionEstimate))
        }
        fields["description"] = newMeal.description.orEmpty()
        fields["amount"] = newMeal.amount.orEmpty()
        fields["aiContext"] = newMeal.aiContext.orEmpty()
        // The photo and estimate are replaced even when null, so a tool can clear them.
        setPhotoId(photoId, newMeal.photoId)
        setNutritionJson(nutritionJson, newMeal.nutritionEstimate?.let { diaryJson.encodeToString(it) })
    }
}

@Composable
private fun ColumnScope.aiSectionContent(
    fields: SnapshotStateMap<String, String>,
    nutritionEstimate: NutritionEstimate?,
    mealForm: (@Composable (MealToolDraft, (EntryPayload.Meal) -> Unit) -> Unit)?,
    recordId: String,
    revision: MutableIntState,
    onAiContextChange: (String, String) -> Unit,
    photoId: MutableState<String?>,
    nutritionJson: MutableState<String?>,
    isSaving: MutableState<Boolean>,
) {
    val currentPhotoId = photoId.value
    // Without a stored estimate, the meal handed to the tools carries one derived from the typed
    // fields. If that derivation throws, the meal simply has no estimate.
    val parsedEstimate = nutritionEstimate ?: runCatching { manualNutrition(fields) }.getOrNull()
    val meal = mealFromFields(fields, currentPhotoId, parsedEstimate)
    // True when some nutrient field holds a value and the estimate did not come from AI or a recipe.
    val hasManualNutrition =
        nutritionEstimate?.source !in listOf(NutritionSource.AI, NutritionSource.RECIPE) &&
            nutrientKeys.any { !fields[it].isNullOrBlank() }
    // Captured once per composition; the callbacks below compare it with the live revision to detect
    // a stale draft.
    val draftRevision = revision.intValue

    if (mealForm != null) {
        // While saving, the tool is told it is disabled.
        val enabled = !isSaving.value
        // Reads the state when called, not when remembered, so the draft can see that saving
        // started or the revision changed after it was built.
        val isCurrent = remember(revision, draftRevision) {
            { !isSaving.value && revision.intValue == draftRevision }
        }
        // The tool edits the AI context through the ordinary field path. Those edits therefore
        // bump the revision and can clear an AI or recipe estimate as any text edit does.
        val aiContext = fields["aiContext"] ?: ""
        val onContextChange: (String) -> Unit = remember(onAiContextChange) {
            { value -> onAiContextChange("aiContext", value) }
        }
        val draft = MealToolDraft(
            meal,
            draftRevision,
            recordId,
            enabled,
            hasManualNutrition,
            isCurrent,
            aiContext,
            onContextChange,
        )
        // The meal captured here is the baseline for deciding whether nutrition changed; the
        // callback is rebuilt whenever that meal changes.
        val onChange: (EntryPayload.Meal) -> Unit =
            remember(revision, draftRevision, meal, fields, photoId, nutritionJson) {
                { nextMeal: EntryPayload.Meal ->
                    onMealChanged(draftRevision, meal, fields, isSaving, revision, photoId, nutritionJson, nextMeal)
                }
            }
        mealForm(draft, onChange)
    } else {
        // Without meal tools, only a photo status line and the AI context field are shown.
        Text(if (photoId.value == null) "Фотографию можно пропустить и описать еду ниже." else "Фотография прикреплена.")
        val aiContext = fields["aiContext"] ?: ""
        val onContextChange: (String) -> Unit = remember(onAiContextChange) {
            { value -> onAiContextChange("aiContext", value) }
        }
        MealAiContextField(aiContext, onContextChange)
    }
}

/**
 * Closes the dialog before leaving the editor.
 */
private fun dismissAndInvoke(onClose: () -> Unit, confirmOpen: MutableState<Boolean>) {
    confirmOpen.value = false
    onClose()
}

/**
 * Closes the dialog and disables the form before the suspending action starts, so it cannot be
 * confirmed twice. On failure the message is set and the error counter raised, which re-runs the
 * scroll-to-error effect. The saving flag is cleared after success or failure.
 */
private fun confirmRecordAction(
    scope: CoroutineScope,
    actionDialogOpen: MutableState<Boolean>,
    isSaving: MutableState<Boolean>,
    recordAction: suspend (DiaryRecord) -> Unit,
    record: DiaryRecord,
    onClose: () -> Unit,
    statusText: MutableState<String?>,
    statusVersion: MutableIntState,
) {
    actionDialogOpen.value = false
    isSaving.value = true
    scope.launch {
        runCatching { recordAction(record) }
            .onSuccess { onClose() }
            .onFailure {
                setStatusText(statusText, "Не удалось удалить запись. Попробуйте ещё раз.")
                setStatusVersion(statusVersion, statusVersion.intValue + 1)
            }
        isSaving.value = false
    }
}

private fun setPhotoId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setNutritionJson(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setSelectedIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

internal fun setStatusText(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setStatusVersion(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Field edits: ignored while saving or when unchanged. Each edit moves the form revision on, so a
 * late AI result for an older draft is dropped.
 */
private fun onFieldChanged(
    values: SnapshotStateMap<String, String>,
    kind: String,
    estimate: NutritionEstimate?,
    busy: MutableState<Boolean>,
    editCount: MutableIntState,
    estimateJson: MutableState<String?>,
    error: MutableState<String?>,
    key: String,
    value: String,
) {
    // Skipping identical values keeps the revision steady, so a pending meal-tool result is not
    // discarded by an edit that changed nothing.
    if (!busy.value && values[key] != value) {
        // Compared after trimming, so adding or removing only surrounding spaces does not count as
        // a text change and keeps the estimate.
        val textChanged = key in listOf("description", "amount", "aiContext") &&
            values[key]?.trim() != value.trim()
        values[key] = value
        // Every accepted edit advances the revision; drafts built for the earlier value then fail
        // their current-revision check.
        editCount.intValue++
        if (key in nutrientKeys) {
            // Typed nutrients replace any estimate; the fields are read on save.
            estimateJson.value = null
        } else if (kind == "meal" && textChanged &&
            estimate?.source in listOf(NutritionSource.AI, NutritionSource.RECIPE)
        ) {
            // Editing the meal text invalidates an AI or recipe based estimate.
            estimateJson.value = null
            // Clears the nutrient fields filled from that estimate as well, so the stale numbers
            // are not saved as manual values.
            values.putAll(nutritionFields(null))
        }
        // Any accepted edit hides the previous error.
        error.value = null
    }
}

/**
 * Does nothing while a save or delete is running. A changed form opens the confirmation dialog,
 * and an unchanged one closes straight away.
 */
private fun requestClose(hasChanges: Boolean, onCancel: () -> Unit, busy: MutableState<Boolean>, confirmClose: MutableState<Boolean>) {
    if (busy.value) return
    if (hasChanges) {
        confirmClose.value = true
        return
    }
    onCancel()
}

private fun submit(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    kind: String,
    values: Map<String, String>,
    record: DiaryRecord?,
    estimate: NutritionEstimate?,
    recordId: String,
    photo: MutableState<String?>,
    error: MutableState<String?>,
    errorAttempt: MutableIntState,
    onSave: suspend (DiaryRecord) -> Unit,
    onSaved: (LocalDate) -> Unit,
) {
    // Guards against a second submission while one is already saving.
    if (busy.value) return
    // The record is built and validated synchronously, so input errors appear at once without
    // starting a coroutine. copy puts the editor's id on it, so every attempt for a new record
    // carries the same id.
    runCatching {
        buildRecord(kind, values, record, photo.value, estimate, System.currentTimeMillis()).copy(recordId)
    }.fold(
        onSuccess = { built ->
            busy.value = true
            scope.launch {
                try {
                    onSave(built)
                    // Reports the date of the saved record, which for sleep is the end date.
                    onSaved(LocalDate.parse(built.localDate))
                } catch (e: Exception) {
                    error.value = "Не удалось сохранить запись. Введённые значения остаются в форме. Попробуйте ещё раз."
                    errorAttempt.intValue++
                } finally {
                    busy.value = false
                }
            }
        },
        onFailure = { e ->
            error.value = e.message ?: "Проверьте поля"
            errorAttempt.intValue++
        },
    )
}

/**
 * Both pickers are disabled while saving; their callbacks go through the shared change handler, so
 * date and time edits also bump the revision and clear errors.
 */
@Composable
private fun ColumnScope.DateAndTimeFields(values: MutableMap<String, String>, update: (String, String) -> Unit, isSaving: Boolean) {
    DatePickerField("Дата", values.getValue("date"), "record.date", !isSaving) { update("date", it) }
    TimePickerField("Время", values.getValue("time"), "record.time", !isSaving) { update("time", it) }
}
