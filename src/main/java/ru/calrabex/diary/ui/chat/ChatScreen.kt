/*
 * Runs the chat screen from a ChatFeature's controller state and photo store. Photos come from the
 * camera or the gallery through activity-result launchers. Each launch takes a ticket from
 * ChatAttachmentGate, and the result is imported on the IO dispatcher. The photo is attached only
 * if the gate still accepts that ticket and the screen is alive; otherwise it is discarded. The
 * camera writes to a cache file whose name is kept in saveable state, so it can be deleted after
 * the result or on teardown. Disposal cancels the controller and discards the attached photo.
 * Pending results are dropped unless the activity is only being recreated.
 */
package ru.calrabex.diary.ui.chat

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.calrabex.diary.chat.ChatFeature
import ru.calrabex.diary.chat.ChatMessage
import ru.calrabex.diary.chat.ChatPhotoStore
import ru.calrabex.diary.chat.ChatRole
import ru.calrabex.diary.chat.ChatStatus
import ru.calrabex.diary.ui.components.DiaryIcon
import ru.calrabex.diary.ui.components.DiarySymbol

/**
 * The AI chat: the history, the question field with an optional photo (camera or gallery) and the
 * drafts offered from elsewhere in the app. [attachments] decides whether a picker's result may
 * still be taken; [accessCard], when given, heads the list.
 */
@Composable
fun ChatScreen(
    feature: ChatFeature,
    attachments: ChatAttachmentGate,
    accessCard: (@Composable () -> Unit)?,
    onOpenAiSettings: () -> Unit,
) {
    val context = LocalContext.current
    val controller = feature.controller
    val photos = feature.photos
    // Every chat element is drawn from this state: messages, loading, busy, blocked, error and the
    // reset and connection flags.
    val state by controller.state.collectAsState()
    // A draft offered by another screen waits here until it is taken or declined.
    val seed by feature.drafts.pending.collectAsState()
    val scope = rememberCoroutineScope()
    var draft by rememberSaveable { mutableStateOf("") }
    // The attached photo is not saved across recreation: dispose discards it.
    val photo = remember { mutableStateOf<String?>(null) }
    // Saveable, so a camera result that arrives after recreation can still find and delete its
    // file.
    val cameraName = rememberSaveable { mutableStateOf<String?>(null) }
    // Saveable for the same reason: the ticket of a launch still pending must reach the result
    // callback.
    val resultTicket = rememberSaveable { mutableStateOf<Long?>(null) }
    // Set false on dispose, so an import that finishes later discards its photo instead of
    // attaching it.
    val alive = remember { mutableStateOf(true) }
    var photoError by remember { mutableStateOf<String?>(null) }
    var confirmClear by remember { mutableStateOf(false) }
    // Camera, gallery and send are enabled only when the chat is initialized and nothing is
    // loading, sending, blocked or preparing access.
    val enabled = state.initialized && !state.loading && !state.busy && !state.blocked && !state.accessPreparing
    // Keyed on the controller, so initialize runs once per controller, not on every recomposition.
    LaunchedEffect(controller) { controller.initialize() }

    // Handles both launchers' results. uri is the taken or picked image and is null when
    // cancelled. file is the camera file and is null for the gallery. The saved ticket is handed
    // to the gate and cleared at once, so it is used for this one result only.
    fun receive(uri: Uri?, file: File?) {
        val ticket = attachments.completeExternal(resultTicket.value)
        resultTicket.value = null
        // The name is forgotten here because this call deletes the file below, so a later teardown
        // does not look for it.
        if (file != null) cameraName.value = null
        scope.launch {
            var imported: String? = null
            val failure = runCatching {
                withContext(Dispatchers.IO) {
                    try {
                        // Imports only while the gate still accepts this ticket.
                        if (ticket != null && uri != null && attachments.accepts(ticket)) imported = photos.import(uri)
                    } finally {
                        // Cleans the camera file even when the import fails, is skipped or is
                        // cancelled.
                        cleanChatCamera(photos, file)
                    }
                }
            }.exceptionOrNull()
            // The import result is copied to a val so it can be read after the IO block.
            val id = imported
            // The gate is asked again after the IO hop, because it may have been invalidated while
            // the import ran. A photo that was already attached is discarded first, so only one
            // stays attached.
            if (id != null && alive.value && ticket != null && attachments.accepts(ticket)) {
                photo.value?.let { old -> withContext(Dispatchers.IO) { runCatching { photos.discard(old) } } }
                photo.value = id
            } else if (id != null) {
                // Discard failures are ignored; an unreferenced photo is removed on the next load.
                withContext(Dispatchers.IO) { runCatching { photos.discard(id) } }
            }
            // Shows the import's failure message, or clears an earlier error after a run with no
            // failure.
            photoError = failure?.message
        }
    }

    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val file = cameraName.chatPendingCameraFile(context)
        // A cancelled capture still passes the file, so the empty camera file is deleted too.
        receive(if (taken && file != null) Uri.fromFile(file) else null, file)
    }
    // A cancelled pick gives a null uri, which only clears the ticket.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { receive(it, null) }
    val actions = ChatActions(
        onDraft = { draft = it },
        onSend = {
            controller.send(draft, photo.value)
            // A started request owns the text and the photo now.
            if (controller.state.value.busy) {
                // When send did not start a request, the text and photo stay so the user can try
                // again.
                draft = ""
                photo.value = null
            }
        },
        onRetry = controller::retry,
        onCancel = controller::cancel,
        onClear = {
            confirmClear = false
            // Clearing removes every chat photo, the attached one too.
            photo.value = null
            controller.requestClear()
        },
        onSettings = onOpenAiSettings,
        onRemove = {
            val id = photo.value
            photo.value = null
            if (id != null) scope.launch(Dispatchers.IO) { runCatching { photos.discard(id) } }
        },
        onCamera = {
            photoError = runCatching {
                // The file is created and its name saved before launch, so the result callback can
                // find it.
                val file = photos.createCameraFile()
                cameraName.value = file.name
                // getUriForFile throws when no provider with this authority covers the file. The
                // failure path below then runs.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                // The ticket is taken only after the uri exists, just before launch.
                resultTicket.value = attachments.beginExternal()
                camera.launch(uri)
            }.exceptionOrNull()?.let {
                // On any failure, the named camera file is deleted and forgotten, and the user
                // sees a camera-unavailable message. A successful launch leaves photoError null.
                cleanChatCamera(photos, cameraName.chatPendingCameraFile(context))
                cameraName.value = null
                "Камера недоступна."
            }
        },
        onGallery = {
            resultTicket.value = attachments.beginExternal()
            gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
    )

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        // The gate is told each time the screen stops, for example while the camera or gallery
        // activity is in front.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) attachments.onStop() }
        lifecycle.addObserver(observer)
        // Set again on each entry, so a recreated screen accepts imports once more.
        alive.value = true
        onDispose {
            val activity = context.chatActivity()
            // A null activity counts as a real teardown, not a configuration change.
            val configurationChange = activity != null && activity.isChangingConfigurations
            // Pending attachment results survive an activity recreation.
            val preserveResults = configurationChange &&
                attachments.retainExternalForRecreation(resultTicket.value)
            // alive goes false before the controller is cancelled, so anything finishing
            // afterwards sees a dead screen.
            alive.value = false
            // Stops a reply in progress. The screen is leaving either way.
            controller.cancel()
            lifecycle.removeObserver(observer)
            // On a real teardown, drop pending results and delete the pending camera file.
            if (!preserveResults) {
                // Without a recreation, pending results are dropped and the camera file is
                // deleted.
                attachments.invalidate()
                cleanChatCamera(photos, cameraName.chatPendingCameraFile(context))
            }
            // The photo is discarded whether or not results are preserved.
            val id = photo.value
            if (id != null) {
                // dispose cannot suspend, so the discard runs on a detached IO scope; its failures
                // are ignored.
                CoroutineScope(Dispatchers.IO).launch {
                    // Deleted even on a configuration change, because the attached photo is only
                    // remembered, not saved.
                    runCatching { photos.discard(id) }
                }
            }
        }
    }

    // imePadding keeps the input row above the on-screen keyboard.
    Column(Modifier.fillMaxSize().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.End) {
            IconButton(actions.onSettings) {
                // The description string is the only label a screen reader gets for this icon-only
                // control.
                DiaryIcon(DiarySymbol.Settings, "ИИ и подписка")
            }
            // A new chat can be started only once the chat is initialized and has messages. The
            // dialog below confirms it.
            IconButton({ confirmClear = true }, enabled = state.initialized && state.messages.isNotEmpty()) {
                DiaryIcon(DiarySymbol.Plus, "Новый чат")
            }
        }
        // weight(1f) gives the list all the height left between the top row and the input row.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // When given, the access card is always the first item.
            accessCard?.let { card -> item { card() } }
            if (state.accessPreparing) item {
                Text("Подключаем ИИ…", modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.bodyMedium)
            }
            // While loading, the progress row takes the place of the empty-chat card, which shows
            // only after loading ends with no messages.
            if (state.loading) item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(Modifier.size(24.dp))
                    // Only the text carries weight(1f), so it takes the width left after the
                    // indicator and the gap and wraps instead of pushing the indicator off the row.
                    Text("Загружаем переписку…", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                }
            } else if (state.messages.isEmpty()) item {
                // The Column's 20.dp padding keeps the text clear of the extraLarge rounded
                // corners.
                Surface(shape = MaterialTheme.shapes.extraLarge, color = MaterialTheme.colorScheme.primaryContainer) {
                    Column(
                        modifier = Modifier.padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text("О чём поговорим?", modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.titleLarge)
                        Text(
                            "Идеи для еды и движения. Можно спросить и по фото.",
                            modifier = Modifier.fillMaxWidth(),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            "Переписка хранится на этом телефоне отдельно от дневника и не входит в его резервную копию.",
                            modifier = Modifier.fillMaxWidth(),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // The data-sharing notice is always shown, before the messages.
            item {
                Text(
                    "Выбранные сообщения и фото отправляются на сервер Ладени и в ИИ Beget по вашему действию. Записи дневника автоматически не передаются.",
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Messages are keyed by id, so each item keeps its state when messages are added.
            items(state.messages, key = { it.id }) { message ->
                // Only the most recent message can be retried.
                val canRetry = state.messages.lastOrNull()?.id == message.id && enabled
                // Photos in bubbles are decoded by ChatPhoto from the same store as the attachment
                // preview.
                ChatBubble(message, canRetry, actions.onRetry) { ChatPhoto(it, photos) }
            }
            if (state.busy) item {
                // A polite live region lets screen readers announce this row when it appears,
                // without cutting off speech already in progress.
                Row(
                    modifier = Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    Text("Помощник отвечает…", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                }
            }
            // The paused notice is hidden when a reset is offered, because the reset button below
            // explains the state instead.
            if (state.blocked && !state.canReset && state.initialized) item {
                Text("Отправка временно приостановлена.", style = MaterialTheme.typography.bodyMedium)
            }
            state.error?.let { error -> item { Text(error, color = MaterialTheme.colorScheme.error) } }
            // Shown when the controller needs a connection. It opens the same AI settings as the
            // top-right button.
            if (state.needsConnection) item {
                OutlinedButton(actions.onSettings) { Text("Открыть «ИИ и подписка»") }
            }
            if (state.canReset) item {
                OutlinedButton(actions.onClear) { Text("Очистить повреждённый чат") }
            }
        }
        photoError?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
        // Preview of the attached photo, with a button that removes and discards it.
        photo.value?.let { id ->
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                ChatPhoto(id, photos)
                IconButton(actions.onRemove) { DiaryIcon(DiarySymbol.Close, "Удалить фото") }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(actions.onCamera, enabled = enabled) { DiaryIcon(DiarySymbol.Camera, "Снять фото") }
            IconButton(actions.onGallery, enabled = enabled) { DiaryIcon(DiarySymbol.Gallery, "Выбрать фото") }
            OutlinedTextField(
                draft,
                actions.onDraft,
                Modifier.weight(1f),
                placeholder = { Text("Напишите вопрос…") },
                maxLines = 5,
            )
            // While a reply is pending, Stop replaces Send. Send needs either non-blank text or an
            // attached photo.
            if (state.busy) TextButton(actions.onCancel) { Text("Стоп") }
            else Button(actions.onSend, enabled = enabled && (draft.isNotBlank() || photo.value != null)) {
                DiaryIcon(DiarySymbol.Send, "Отправить")
            }
        }
    }

    // Confirming runs the same clear action as resetting a damaged chat, which also closes this
    // dialog.
    if (confirmClear) AlertDialog(
        onDismissRequest = { confirmClear = false },
        confirmButton = { TextButton(actions.onClear) { Text("Очистить чат") } },
        dismissButton = { TextButton({ confirmClear = false }) { Text("Отмена") } },
        title = { Text("Начать новый чат?") },
        text = { Text("Переписка и её фотографии будут удалены с телефона.") },
    )
    // An offered draft fills an empty field; a field with text asks whether to add or replace.
    seed?.let { offered ->
        if (draft.isBlank()) LaunchedEffect(offered) {
            // Keyed on the offered draft, so it fills the empty field once per offer and then
            // clears the pending draft.
            draft = offered.text
            feature.drafts.clear()
        } else AlertDialog(
            onDismissRequest = feature.drafts::clear,
            confirmButton = {
                TextButton({ draft = draft.trimEnd() + "\n\n" + offered.text; feature.drafts.clear() }) { Text("Добавить") }
            },
            dismissButton = {
                Row {
                    // Add, above, trims trailing space from the current text and appends a blank
                    // line and the offer: "hello  " with "X" becomes "hello", a blank line, then
                    // "X". Replace drops the current text. Cancel, like dismissing, keeps the
                    // field as it is.
                    TextButton({ draft = offered.text; feature.drafts.clear() }) { Text("Заменить текст") }
                    TextButton(feature.drafts::clear) { Text("Отмена") }
                }
            },
            text = { Text(offered.text, maxLines = 8, overflow = TextOverflow.Ellipsis) },
        )
    }
}

/** One message: the user's question (with its photo) on the right, the assistant's reply on the left. */
@Composable
private fun ChatBubble(
    message: ChatMessage,
    canRetry: Boolean,
    onRetry: (String) -> Unit,
    preview: @Composable (String) -> Unit,
) {
    // USER messages sit on the right in the secondary container, and all other roles sit on the
    // left.
    val user = message.role == ChatRole.USER
    val clipboard = LocalClipboardManager.current
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (user) Alignment.End else Alignment.Start) {
        Surface(
            shape = MaterialTheme.shapes.large,
            color = if (user) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.widthIn(max = 320.dp),
        ) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                message.photoId?.let { preview(it) }
                // Only assistant replies go through formatChatReply. User text is shown as typed.
                if (user) Text(message.text) else Text(formatChatReply(message.text))
            }
        }
        // Copying takes the raw message text, not the formatted one.
        if (!user) TextButton({ clipboard.setText(AnnotatedString(message.text)) }) {
            // The icon passes no description, because the "Копировать" text beside it already
            // labels the action for accessibility.
            DiaryIcon(DiarySymbol.Copy)
            Spacer(Modifier.width(8.dp))
            Text("Копировать")
        }
        // Retry is offered only for a failed or interrupted message, and only when the caller
        // allows it.
        if (canRetry && message.status in setOf(ChatStatus.FAILED, ChatStatus.INTERRUPTED)) {
            TextButton({ onRetry(message.id) }) { Text("Повторить запрос") }
        }
    }
}

/** A stored chat photo, decoded off the main thread; the bitmap is recycled when it leaves. */
@Composable
private fun ChatPhoto(id: String, photos: ChatPhotoStore) {
    // Keyed on the id, so a new photo starts empty instead of showing the previous bitmap.
    val bitmap = remember(id) { mutableStateOf<Bitmap?>(null) }
    // A failed decode leaves null, and nothing is drawn.
    LaunchedEffect(id) { bitmap.value = runCatching { withContext(Dispatchers.IO) { photos.bitmap(id) } }.getOrNull() }
    // Runs its dispose when the id changes or the photo leaves the composition.
    DisposableEffect(id) {
        onDispose {
            // Recycle first, then clear the state so nothing draws a recycled bitmap.
            bitmap.value?.recycle()
            bitmap.value = null
        }
    }
    // The image is at most 160dp high.
    bitmap.value?.let { Image(it.asImageBitmap(), "Фото", Modifier.heightIn(max = 160.dp)) }
}

/**
 * Follows the chain of base contexts until it finds an Activity. A context that is not a
 * ContextWrapper ends the search with null.
 */
internal fun Context.chatActivity(): Activity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/** The camera file whose name the screen keeps, or null when none is pending. */
internal fun MutableState<String?>.chatPendingCameraFile(context: Context): File? =
    value?.let { File(File(context.cacheDir, "camera"), it) }

/** Deletes a camera file of the chat; a missing or foreign file is left alone. */
internal fun cleanChatCamera(photos: ChatPhotoStore, file: File?) {
    // Any exception from the delete is swallowed, so cleanup never interrupts the caller.
    if (file != null) runCatching { photos.deleteCameraFile(file) }
}
