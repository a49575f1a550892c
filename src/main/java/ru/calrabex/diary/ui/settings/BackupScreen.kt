/*
 * Compose screen for exporting a PDF report, sharing it, previewing charts, and saving or
 * restoring a ZIP backup, all carried out by an ExportOperationCoordinator whose state flow it
 * renders. System document pickers go through launchPicker, which raises a local picker-busy flag;
 * each picker callback lowers it and hands the chosen URI to the coordinator. The screen's busy
 * value combines coordinator state with that flag, disables the main controls and is reported to
 * the host. Restore takes two steps: prepareRestore produces a preview shown in a dialog, which
 * confirmRestore or cancelPreview then resolves.
 */
package ru.calrabex.diary.ui.settings

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.LocalDate
import ru.calrabex.diary.backup.ExportOperationCoordinator
import ru.calrabex.diary.domain.DateRange
import ru.calrabex.diary.ui.ReportPeriod
import ru.calrabex.diary.ui.history.MetricCharts
import ru.calrabex.diary.ui.reportDateFormat

/**
 * When selectedRange is non-null it overrides the locally saved from/to text, and onRangeChange
 * lets the caller keep it in step with period edits.
 */
@Composable
fun ExportBackupScreen(
    coordinator: ExportOperationCoordinator,
    onBusyChange: (Boolean) -> Unit = {},
    onRestored: (Long) -> Unit = {},
    selectedRange: DateRange? = null,
    onRangeChange: (DateRange) -> Unit = {},
) {
    val state by coordinator.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val busyHandler by rememberUpdatedState(onBusyChange)
    val restoredHandler by rememberUpdatedState(onRestored)
    // Kept saveable so the flag survives recreation while a picker is open; the matching launcher
    // callback resets it.
    var pickerBusy by rememberSaveable { mutableStateOf(false) }
    // The default period is the last seven days inclusive: if today is the 10th, it runs from the
    // 4th to the 10th.
    var fromText by rememberSaveable { mutableStateOf(LocalDate.now().minusDays(6).toString()) }
    var toText by rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    val busy = state.busy || pickerBusy
    // The saved texts are ISO dates produced by LocalDate.toString, so LocalDate.parse reads them
    // back.
    val range = selectedRange ?: DateRange(LocalDate.parse(fromText), LocalDate.parse(toText))
    // The launcher callback is registered once, so it reads the latest range through this updated
    // state instead of a value captured at first composition.
    val currentRange by rememberUpdatedState(range)
    // Range of the pending PDF export, kept as "from/to".
    var pendingRangeKey by rememberSaveable { mutableStateOf<String?>(null) }
    // The export uses the range saved at click time, falling back to the current range only when
    // no key is stored. A cancelled picker (null uri) exports nothing but still clears the key.
    val pdfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        pickerBusy = false
        if (uri != null) coordinator.createPdf(uri, pendingRange(pendingRangeKey, currentRange))
        pendingRangeKey = null
    }
    val zipLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        pickerBusy = false
        if (uri != null) coordinator.exportZip(uri)
    }
    // Picking an archive only prepares a preview; nothing is replaced until the dialog below is
    // confirmed.
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        pickerBusy = false
        if (uri != null) coordinator.prepareRestore(uri)
    }

    // This runs on first composition and on every change of the combined flag, so the host always
    // learns the current value.
    LaunchedEffect(busy) { busyHandler(busy) }
    // The effect is keyed on the revision, and only positive values are forwarded, so the initial
    // 0 never triggers onRestored.
    LaunchedEffect(state.restoreRevision) {
        if (state.restoreRevision > 0) restoredHandler(state.restoreRevision)
    }
    // Keyed on the share token, so each new share request opens the chooser once; a null share
    // returns early.
    LaunchedEffect(state.share?.token) {
        val share = state.share ?: return@LaunchedEffect
        try {
            val intent = Intent(Intent.ACTION_SEND)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, share.uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Attaching the URI as ClipData as well as EXTRA_STREAM lets the read-permission flag
            // cover it through the chooser.
            intent.clipData = ClipData.newRawUri("Отчёт дневника", share.uri)
            context.startActivity(Intent.createChooser(intent, "Поделиться отчётом"))
            // The share is acknowledged as started only after startActivity returns. Any exception
            // acknowledges it as failed and suggests saving to a file instead.
            coordinator.acknowledgeShare(share.token, true)
        } catch (_: Exception) {
            coordinator.acknowledgeShare(share.token, false)
            coordinator.showMessage("Не удалось открыть меню отправки. Сохраните PDF в файл.")
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Отчёт для врача", style = MaterialTheme.typography.titleLarge)
        Text(
            "Еда, напитки, давление, сон, стул, шаги, вес и заметки. ИИ-оценки подписаны как приблизительные.",
        )
        // A new period is written into the saved texts and passed to onRangeChange; the picker is
        // disabled while busy.
        ReportPeriod(
            range,
            { value: DateRange ->
                fromText = value.from.toString()
                toText = value.to.toString()
                onRangeChange(value)
            },
            !busy,
        )
        // The range key is stored before the picker opens, so the callback exports the period
        // shown at click time. The suggested file name embeds both ISO dates.
        Button(
            onClick = {
                pendingRangeKey = "${range.from}/${range.to}"
                launchPicker(
                    onBusyChange = { pickerBusy = it },
                    coordinator = coordinator,
                    unavailableMessage = "Не удалось открыть выбор места для PDF. Проверьте, что системное приложение «Файлы» включено, и повторите попытку.",
                    clearPendingRange = { pendingRangeKey = null },
                    openPicker = {
                        pdfLauncher.launch("diary-${range.from}-${range.to}.pdf")
                    },
                )
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("report.pdf"),
            enabled = !busy,
            shape = MaterialTheme.shapes.medium,
        ) { Text("Создать PDF") }
        // Sharing needs no picker: the coordinator prepares the file, and the share effect above
        // opens the chooser.
        OutlinedButton(
            onClick = { coordinator.sharePdf(range) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("report.share"),
            enabled = !busy,
            shape = MaterialTheme.shapes.medium,
        ) { Text("Поделиться PDF") }
        TextButton(
            onClick = { coordinator.loadCharts(range) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("report.charts"),
            enabled = !busy,
        ) { Text("Показать графики") }
        // Charts appear only when the coordinator's chartsRange equals the current range, so
        // changing the period hides stale charts until they are loaded again.
        val snapshot = state.charts.takeIf { state.chartsRange == range }
        if (snapshot != null) {
            Text(
                "${range.from.format(reportDateFormat)} — ${range.to.format(reportDateFormat)}",
                style = MaterialTheme.typography.labelLarge,
            )
            MetricCharts(snapshot)
        }
        HorizontalDivider()
        Text("Резервная копия", style = MaterialTheme.typography.titleLarge)
        Text(
            "ZIP содержит записи дневника, цели, свои пункты, избранные блюда и оригиналы фото. " +
                "История чата и его фотографии в архив не входят. Сохраните его в " +
                "надёжном месте: файл содержит личные записи. " +
                "Доступ к ИИ в архив не входит и при восстановлении на этом телефоне сохраняется.",
        )
        // The backup name carries today's ISO date. clearPendingRange here discards any PDF range
        // key if the picker fails to open.
        OutlinedButton(
            onClick = {
                launchPicker(
                    onBusyChange = { pickerBusy = it },
                    coordinator = coordinator,
                    unavailableMessage = "Не удалось открыть выбор места для резервной копии. Проверьте, что системное приложение «Файлы» включено, и повторите попытку.",
                    clearPendingRange = { pendingRangeKey = null },
                    openPicker = {
                        zipLauncher.launch("diary-backup-${LocalDate.now()}.zip")
                    },
                )
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("backup.save"),
            enabled = !busy,
            shape = MaterialTheme.shapes.medium,
        ) { Text("Сохранить резервную копию") }
        // Several MIME types are accepted because a ZIP archive may be typed under any of them.
        TextButton(
            onClick = {
                launchPicker(
                    onBusyChange = { pickerBusy = it },
                    coordinator = coordinator,
                    unavailableMessage = "Не удалось открыть выбор архива. Проверьте, что системное приложение «Файлы» включено, и повторите попытку.",
                    clearPendingRange = { pendingRangeKey = null },
                    openPicker = {
                        restoreLauncher.launch(
                            arrayOf(
                                "application/zip",
                                "application/octet-stream",
                                "application/x-zip-compressed",
                            ),
                        )
                    },
                )
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("backup.restore"),
            enabled = !busy,
        ) { Text("Восстановить из копии") }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // A polite live region makes accessibility services announce new messages without
        // interrupting.
        state.message?.let {
            Text(
                it,
                Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
    }

    // The dialog stays up while a preview exists. Its buttons and dismissal check state.busy
    // rather than the combined flag, so only coordinator work blocks them.
    state.preview?.let { preview ->
        AlertDialog(
            onDismissRequest = { if (!state.busy) coordinator.cancelPreview() },
            confirmButton = {
                TextButton(onClick = { coordinator.confirmRestore() }, enabled = !state.busy) {
                    Text("Заменить данные")
                }
            },
            dismissButton = {
                TextButton(onClick = { coordinator.cancelPreview() }, enabled = !state.busy) { Text("Отмена") }
            },
            title = { Text("Восстановить из копии?") },
            text = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 360.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Preview dates are nullable ISO strings; a missing date shows a placeholder
                    // instead of being parsed.
                    val firstDate = preview.fromDate?.let { LocalDate.parse(it).format(reportDateFormat) } ?: "Без дат"
                    val lastDate = preview.toDate?.let { LocalDate.parse(it).format(reportDateFormat) } ?: "без дат"
                    Text(
                        "$firstDate — $lastDate\n" +
                            "Записей: ${preview.recordCount}, фото: ${preview.photoCount}.\n" +
                            "Своих пунктов: ${preview.dailyItemCount}, отметок: ${preview.dailyMarkCount}.\n" +
                            "Блюд в избранном: ${preview.savedMealCount}.\n" +
                            "Версий целей питания: ${preview.goalRevisionCount}.\n\n" +
                            "Все текущие записи, профиль и история целей будут заменены. " +
                            "Подключение общего ИИ сохранится.",
                        Modifier.fillMaxWidth(),
                    )
                }
            },
        )
    }
}

/**
 * The key has the form "from/to". ISO dates contain hyphens but no slash, so splitting yields
 * exactly the two parts read by index. A null key returns the fallback.
 */
private fun pendingRange(key: String?, fallback: DateRange): DateRange =
    key?.split("/")?.let { DateRange(LocalDate.parse(it[0]), LocalDate.parse(it[1])) } ?: fallback

/**
 * The busy flag is set before the picker opens because the launcher callback is what clears it. If
 * the launch throws ActivityNotFoundException or SecurityException, no callback will come, so the
 * flag is reset here, the pending PDF range is dropped and the given message is shown.
 */
private fun launchPicker(
    onBusyChange: (Boolean) -> Unit,
    coordinator: ExportOperationCoordinator,
    unavailableMessage: String,
    clearPendingRange: () -> Unit,
    openPicker: () -> Unit,
) {
    onBusyChange(true)
    try {
        openPicker()
    } catch (_: ActivityNotFoundException) {
        onBusyChange(false)
        clearPendingRange()
        coordinator.showMessage(unavailableMessage)
    } catch (_: SecurityException) {
        onBusyChange(false)
        clearPendingRange()
        coordinator.showMessage(unavailableMessage)
    }
}
