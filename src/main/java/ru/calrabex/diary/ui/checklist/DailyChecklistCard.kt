/*
 * Draws one day's checklist card and the dialogs that manage it, using Compose state only for what
 * is open and leaving all item data to the caller. Rows, busy and error come in as parameters, and
 * every user action leaves only through the callbacks, so a checkbox or an archive shows its new
 * state only after the caller supplies new rows. Which dialog or menu is open lives in date-keyed
 * state holding an item id, and each dialog looks its row up again in the current rows before it
 * draws. Whether any dialog is open is reported to the caller through a DisposableEffect whose
 * result object, EditingCallbackDisposableEffect, sends false on disposal. AddChecklistItemDialog
 * validates the new title, and checklistDate formats the day shown in dialog text.
 */
package ru.calrabex.diary.ui.checklist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.calrabex.diary.domain.DailyChecklistRow
import ru.calrabex.diary.domain.DailyItemSchedule
import ru.calrabex.diary.ui.theme.LocalDiaryPalette

/**
 * The "Мои пункты" card for one day. Shows a checkbox row per checklist item, a per-item menu
 * (schedule when [onSchedule] is supplied, archive with confirmation) and an add button.
 * - populated list -> one checkbox row per item and a "N из M отмечено" counter;
 * - empty          -> instruction text ("Добавь то, что хочешь отмечать каждый день.") plus the add button;
 * - busy           -> controls are disabled and the callbacks are not invoked;
 * - error          -> the [error] message in an `error`-colored text.
 *
 * @param date day this checklist applies to — used in the add/archive dialogs.
 * @param rows the day's checklist items joined with their completion status.
 * @param busy the day has a mutation in flight; disables checkboxes, menus, add, confirm actions.
 * @param error a message to show beneath the list, or null when there is no error.
 * @param onToggle called with `(itemId, done)` on a checkbox click.
 * @param onAdd called with the trimmed title when the add dialog is confirmed.
 * @param onArchive called with the item id after the archive confirm tap.
 * @param onSchedule optional; called with `(itemId, schedule)` when a schedule is saved.
 * @param onEditingChange optional; called when any dialog opens or closes.
 */
@Composable
fun DailyChecklistCard(
    date: LocalDate,
    rows: List<DailyChecklistRow>,
    busy: Boolean = false,
    error: String? = null,
    onToggle: (itemId: String, done: Boolean) -> Unit,
    onAdd: (title: String) -> Unit,
    onArchive: (itemId: String) -> Unit,
    onSchedule: ((itemId: String, schedule: DailyItemSchedule) -> Unit)? = null,
    onEditingChange: ((Boolean) -> Unit)? = null,
) {
    // All dialog state is keyed on date, so switching to another day drops any open dialog or menu
    // instead of carrying an item id into a day where it may not exist.
    var addOpen by rememberSaveable(date) { mutableStateOf(false) }
    // Plain remember rather than rememberSaveable: an open menu closes on recreation, while the
    // dialog ids below survive it.
    var menuRowId by remember(date) { mutableStateOf<String?>(null) }
    // Non-null means the archive confirmation was requested for this id. Only the menu's archive
    // entry sets it, and confirm, cancel or an allowed dismiss clear it.
    var archiveRowId by rememberSaveable(date) { mutableStateOf<String?>(null) }
    // Non-null means the schedule dialog was requested for this id. Only the menu's schedule entry
    // sets it, and dismiss or save clear it.
    var scheduleRowId by rememberSaveable(date) { mutableStateOf<String?>(null) }

    // The dropdown menu is not counted, so opening a menu reports nothing to the caller. The flag
    // reads the ids directly rather than the row lookups below, so an id whose row has left rows
    // still counts as editing while it stays set.
    val editing = addOpen || archiveRowId != null || scheduleRowId != null
    // Read through rememberUpdatedState so a new lambda from the caller is used without restarting
    // the effect and sending a spurious false/true pair.
    val currentOnEditingChange = rememberUpdatedState(onEditingChange)
    // Keyed on editing, so every change first runs the old effect's onDispose (reports false) and
    // then the new effect. Opening a dialog therefore reports false then true, and closing one
    // reports false twice. Leaving composition always reports false, so the caller is never left
    // in editing mode.
    DisposableEffect(editing) {
        // Runs on entry and after each change of editing. On first composition with nothing open
        // it reports false, and when a dialog opens it reports true right after the previous
        // effect's false.
        currentOnEditingChange.value?.invoke(editing)
        // The returned object holds the State rather than a captured lambda, so its dispose
        // reaches whichever callback is current at that moment.
        EditingCallbackDisposableEffect(currentOnEditingChange)
    }

    // Read once per composition. Its panelTint colors both the header badge and the rows that are
    // done.
    val palette = LocalDiaryPalette.current
    // The test tag names the whole card for UI tests. The per-item tags below append the item id
    // to a fixed prefix.
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("checklist.card"),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Header: a badge plus a title column, with the counter placed under the title.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Decorative badge. The icon has no content description, so screen readers move
                // straight on to the heading text.
                Surface(
                    shape = CircleShape,
                    color = palette.panelTint,
                    contentColor = MaterialTheme.colorScheme.primary,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.padding(8.dp),
                    )
                }
                // weight(1f) gives the title column all the width left after the badge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Marked as a heading so accessibility services can navigate to the card by
                    // its title.
                    Text(
                        "Мои пункты",
                        modifier = Modifier.semantics { heading() },
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // The counter is hidden for an empty list rather than showing "0 из 0". For
                    // example, 2 done out of 5 rows reads "2 из 5 отмечено".
                    if (rows.isNotEmpty()) {
                        // The count walks every row on each recomposition and reflects only the
                        // done flags in rows, not a toggle the caller has not yet applied.
                        Text(
                            "${rows.count { it.done }} из ${rows.size} отмечено",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // The empty-state hint appears only with no rows. The add button below is always
            // present.
            if (rows.isEmpty()) {
                Text(
                    "Добавь то, что хочешь отмечать каждый день.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // key ties each row's composition, including its menu Box, to the item id, so removing
            // or reordering items does not shift state onto a neighbouring row.
            rows.forEach { row ->
                key(row.item.id) {
                    // Done rows take the palette tint and undone rows the plain container color,
                    // so the state shows beyond the checkbox itself.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("checklist.item.${row.item.id}"),
                        shape = MaterialTheme.shapes.medium,
                        color = if (row.done) palette.panelTint else MaterialTheme.colorScheme.surfaceContainer,
                        contentColor = MaterialTheme.colorScheme.onSurface,
                    ) {
                        // The outer row splits each item into the toggle area and the trailing
                        // menu button or spacer.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // One toggleable row with a minimum height of 64dp gives the whole
                            // title area a single tap target.
                            Row(
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 64.dp)
                                    .testTag("checklist.toggle.${row.item.id}")
                                    .toggleable(
                                        value = row.done,
                                        enabled = !busy,
                                        role = Role.Checkbox,
                                        onValueChange = { done -> if (!busy) onToggle(row.item.id, done) },
                                    )
                                    .padding(start = 4.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The 48dp size keeps the visual box at the usual touch-target
                                // size, even though taps are handled by the surrounding row.
                                Checkbox(
                                    checked = row.done,
                                    // onValueChange is null on the icon: the row's toggleable above
                                    // exposes the whole row as one semantics node
                                    // (role = Role.Checkbox + state), so the Checkbox here is purely
                                    // visual and does not compete in the tree — one node per row.
                                    onCheckedChange = null,
                                    modifier = Modifier.size(48.dp),
                                    enabled = !busy,
                                )
                                Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(3.dp),
                                ) {
                                    // Long titles wrap inside the weighted column, so the menu
                                    // button keeps its place at the row's end.
                                    Text(
                                        text = row.item.title,
                                        modifier = Modifier.fillMaxWidth(),
                                        style = MaterialTheme.typography.bodyLarge,
                                    )
                                    // The status line states done or not in words, so the state
                                    // does not rely on color alone.
                                    Text(
                                        text = if (row.done) "Отмечено" else "Не отмечено",
                                        color = if (row.done) {
                                            MaterialTheme.colorScheme.primary
                                        } else {
                                            MaterialTheme.colorScheme.onSurfaceVariant
                                        },
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                            // Only items with a null archivedFrom get the manage menu. Both
                            // dialogs apply the same check again.
                            if (row.item.archivedFrom == null) {
                                // The Box anchors the DropdownMenu to the button's position.
                                Box {
                                    // The busy check repeats enabled, so the click handler itself
                                    // never opens a menu while a mutation is in flight.
                                    IconButton(
                                        onClick = { if (!busy) menuRowId = row.item.id },
                                        modifier = Modifier
                                            .size(48.dp)
                                            .testTag("checklist.manage.${row.item.id}")
                                            .semantics { contentDescription = "Действия: ${row.item.title}" },
                                        enabled = !busy,
                                    ) {
                                        Icon(
                                            imageVector = Icons.Outlined.MoreVert,
                                            contentDescription = null,
                                        )
                                    }
                                    // Only the row whose id equals menuRowId expands, so at most
                                    // one menu is open at a time. Dismissing clears the shared id.
                                    DropdownMenu(
                                        expanded = menuRowId == row.item.id,
                                        onDismissRequest = { menuRowId = null },
                                    ) {
                                        // The schedule entry exists only when the caller supplied
                                        // onSchedule. The schedule dialog also requires it.
                                        if (onSchedule != null) {
                                            // Disabled and guarded while busy, like every other
                                            // action in this menu.
                                            DropdownMenuItem(
                                                text = { Text("Запланировать…") },
                                                onClick = {
                                                    if (!busy) {
                                                        // The menu is closed before the dialog id is set, so
                                                        // the menu and the dialog are never open together.
                                                        menuRowId = null
                                                        scheduleRowId = row.item.id
                                                    }
                                                },
                                                enabled = !busy,
                                            )
                                        }
                                        // Shown for every non-archived item, whether or not
                                        // onSchedule was supplied.
                                        DropdownMenuItem(
                                            text = { Text("В архив") },
                                            onClick = {
                                                if (!busy) {
                                                    // Same order as the schedule entry: the menu id is
                                                    // cleared before the dialog id is set.
                                                    menuRowId = null
                                                    archiveRowId = row.item.id
                                                }
                                            },
                                            enabled = !busy,
                                        )
                                    }
                                }
                            } else {
                                // Archived items have no manage menu; keep a small gap at the row's end.
                                Spacer(Modifier.width(12.dp))
                            }
                        }
                    }
                }
            }
            // The error sits between the list and the add button. The polite live region makes
            // screen readers announce a new message without interrupting current speech.
            if (error != null) {
                Text(
                    text = error,
                    modifier = Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // Only opens the dialog. Nothing reaches the caller until the dialog's confirm button.
            OutlinedButton(
                onClick = { if (!busy) addOpen = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("checklist.add"),
                enabled = !busy,
                shape = MaterialTheme.shapes.medium,
            ) {
                Text("Добавить пункт")
            }
        }
    }

    // Dialogs are composed after the card and outside its Surface, so their visibility depends
    // only on state, not on which row is composing.
    if (addOpen) {
        // The dialog receives busy as well, so its field and buttons lock during the same mutation
        // that locks the card.
        AddChecklistItemDialog(
            date = date,
            busy = busy,
            onDismiss = { addOpen = false },
            onAdd = { title ->
                if (!busy) {
                    addOpen = false
                    // The dialog closes before onAdd runs, so the same title cannot be submitted
                    // twice from one dialog.
                    onAdd(title)
                }
            },
        )
    }

    // The dialog is shown only while the selected id still matches a non-archived row in the
    // current rows. If the item disappears or gets archived, the dialog stops rendering.
    val scheduleRow = rows.firstOrNull { it.item.id == scheduleRowId && it.item.archivedFrom == null }
    // onSchedule is checked here as well, because scheduleRowId is saved across recreation and the
    // caller may pass null on a later composition.
    if (scheduleRow != null && onSchedule != null) {
        ChecklistScheduleDialog(
            date = date,
            item = scheduleRow.item,
            busy = busy,
            onDismiss = { scheduleRowId = null },
            onSave = { schedule ->
                if (!busy) {
                    // The id is cleared before the callback, and the id passed on comes from the
                    // row captured when the dialog was composed.
                    scheduleRowId = null
                    // scheduleRowId has just been cleared, so the id comes from the captured row
                    // that the dialog was showing.
                    onSchedule(scheduleRow.item.id, schedule)
                }
            },
        )
    }

    // Same lookup rule as the schedule dialog: only a current, non-archived row can be confirmed
    // for archiving.
    val archiveRow = rows.firstOrNull { it.item.id == archiveRowId && it.item.archivedFrom == null }
    // The dialog text uses the title from the current rows, so a title change from the caller
    // shows here on the next recomposition.
    if (archiveRow != null) {
        // A back press or outside tap is ignored while busy, and the cancel button is disabled
        // then too, so the dialog stays open until the mutation finishes.
        AlertDialog(
            onDismissRequest = { if (!busy) archiveRowId = null },
            title = { Text("Убрать из ежедневных пунктов?") },
            text = {
                Text(
                    "«${archiveRow.item.title}» перестанет повторяться с ${checklistDate(date)}. " +
                        "Уже сделанные отметки останутся в дневнике.",
                    modifier = Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (!busy) {
                            // The dialog closes before onArchive runs, so a second tap cannot fire
                            // it twice for the same item.
                            archiveRowId = null
                            // The id comes from the captured row, because archiveRowId is already
                            // null at this point.
                            onArchive(archiveRow.item.id)
                        }
                    },
                    modifier = Modifier.heightIn(min = 48.dp).testTag("checklist.confirm"),
                    enabled = !busy,
                ) { Text("Убрать") }
            },
            dismissButton = {
                TextButton(
                    onClick = { archiveRowId = null },
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = !busy,
                ) { Text("Отмена") }
            },
        )
    }
}

/**
 * The "add daily item" dialog. The confirm button stays disabled until the trimmed title
 * is non-blank, at most 120 characters and a single line.
 */
@Composable
private fun AddChecklistItemDialog(
    date: LocalDate,
    busy: Boolean,
    onDismiss: () -> Unit,
    onAdd: (title: String) -> Unit,
) {
    // Keyed on date and saved across recreation. Closing the dialog removes it from composition,
    // so reopening starts with an empty field.
    var text by rememberSaveable(date) { mutableStateOf("") }
    // The trimmed form is what gets validated and what onAdd receives. The field itself keeps the
    // raw text as typed.
    val name = text.trim()
    // Checked on the untrimmed text, so a trailing tab or newline that trim() would strip still
    // blocks confirmation. U+2028 and U+2029 are listed separately because isISOControl() does not
    // cover them.
    val hasControl = text.any { it.isISOControl() || it == '\u2028' || it == '\u2029' }
    // The length limit counts UTF-16 chars of the trimmed title. For example, "  чай  " trims to
    // "чай", which has length 3 and is valid.
    val valid = name.isNotBlank() && name.length <= 120 && !hasControl
    // Remembered so the same requester is attached to the field and used by the focus effect.
    val focusRequester = remember { FocusRequester() }
    // Runs once when the dialog enters composition, so the keyboard opens straight onto the field.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // A back press or outside tap is ignored while busy, matching the disabled cancel button.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Новый ежедневный пункт") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Tells the user that the item starts on the card's day, as written out by
                // checklistDate.
                Text("Пункт появится с ${checklistDate(date)} и будет повторяться каждый день.")
                // No keyboardActions are set, so the Done key never calls onAdd. Only the confirm
                // button submits the title.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester).testTag("checklist.name"),
                    singleLine = true,
                    enabled = !busy,
                    label = { Text("Что отметить") },
                    placeholder = { Text("например: таблетка утром") },
                    supportingText = {
                        Text(
                            when {
                                // The control-character message wins over the length message when
                                // both apply.
                                hasControl -> "Введите название одной строкой"
                                // For example, 125 letters wrapped in spaces trim to 125 chars and
                                // show this message, while exactly 120 chars pass.
                                name.length > 120 -> "Не больше 120 символов"
                                else -> "Например: таблетка утром или прогулка"
                            },
                        )
                    },
                    isError = name.length > 120 || hasControl,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        imeAction = ImeAction.Done,
                    ),
                    shape = MaterialTheme.shapes.small,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { if (valid && !busy) onAdd(name) },
                modifier = Modifier.heightIn(min = 48.dp).testTag("checklist.confirm"),
                enabled = valid && !busy,
            ) { Text("Добавить") }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = !busy,
            ) { Text("Отмена") }
        },
    )
}

/**
 * Formats with a full Russian month name and a four-digit year, with no leading zero on the day. A
 * new formatter is built on each call.
 */
private fun checklistDate(date: LocalDate): String =
    date.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("ru")))

/**
 * The dispose result returned from the card's DisposableEffect. Compose calls dispose when editing
 * changes and when the card leaves composition, and each call reports false to the caller.
 */
private class EditingCallbackDisposableEffect(
    private val editingCallbackDelegate: State<((Boolean) -> Unit)?>
) : DisposableEffectResult {
    // Compose calls this once per effect run, before the replacement effect's setup, so every true
    // the card reports is later followed by a false.
    override fun dispose() {
        // The State is read at dispose time, so the latest callback receives false; a null
        // callback is skipped.
        editingCallbackDelegate.value?.invoke(false)
    }
}
