package ru.calrabex.diary.ui.forms

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.calrabex.diary.media.PhotoStore

/** Режим миниатюры: фото заполняет весь контейнер и обрезается ([ContentScale.Crop]). */
val LocalMealThumbnail = staticCompositionLocalOf { false }

private fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}

/**
 * Отображает фото блюда [id] из [photos]. Если [recognizing], поверх фото показывается
 * анимация распознавания.
 */
@Composable
fun PhotoPreview(id: String, photos: PhotoStore, recognizing: Boolean = false) {
    // Both states are keyed on id, so a new id starts empty and never shows the previous photo or
    // its error.
    var bitmap by remember(id) { mutableStateOf<Bitmap?>(null) }
    var unavailable by remember(id) { mutableStateOf(false) }

    // A new id cancels the running load and starts another one.
    LaunchedEffect(id) {
        try {
            bitmap = withContext(Dispatchers.IO) { loadPhotoBitmap(photos, id) }
            // A null result counts as unavailable, so the error text shows instead of an empty
            // frame.
            unavailable = bitmap == null
        } catch (e: Exception) {
            // Any load failure shows the same error text.
            unavailable = true
        }
    }
    // Recycle the decoded bitmap when this photo is replaced or the composable leaves composition.
    DisposableEffect(bitmap) {
        // Copy the bitmap into a local so that onDispose recycles the bitmap this effect was keyed
        // on, not the one that replaced it.
        val current = bitmap
        onDispose { current?.recycle() }
    }

    val thumbnail = LocalMealThumbnail.current
    // Thumbnails fill their parent and crop. The full view is 240 dp tall and fits the whole photo
    // inside.
    val frameModifier = if (thumbnail) {
        Modifier.fillMaxSize()
    } else {
        Modifier.fillMaxWidth().height(240.dp)
    }
    Box(
        modifier = frameModifier
            .clip(MaterialTheme.shapes.large)
            .background(MaterialTheme.colorScheme.surfaceContainer),
        contentAlignment = Alignment.Center,
    ) {
        bitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = "Фотография еды",
                modifier = Modifier.fillMaxSize(),
                contentScale = if (thumbnail) ContentScale.Crop else ContentScale.Fit,
            )
        }
        if (unavailable) {
            Text("Не удалось открыть фотографию", Modifier.padding(16.dp))
        }
        if (recognizing) {
            // Передаём соотношение сторон фото (null, пока фото не загружено).
            MealRecognitionOverlay(
                imageAspect = bitmap?.let { it.width.toFloat() / it.height.toFloat() },
                modifier = Modifier.matchParentSize(),
            )
        }
    }
}
