/*
 * Draws a busy overlay over a meal photo while it is being recognised: a faint rectangle fitted to
 * the photo's aspect ratio, a gradient band that sweeps up and down inside it, and a bottom chip
 * with a spinner and a status text. A LaunchedEffect reads the coroutine's MotionDurationScale and
 * updates one shared flag, and that flag chooses both the sweeping band and the spinner. When
 * motion is scaled to zero, the band stays at a fixed position and the spinner becomes a static
 * dot. Semantics merge the whole box into one polite live region reported as indeterminate
 * progress.
 */
package ru.calrabex.diary.ui.forms

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun MealRecognitionOverlay(
    photoAspectRatio: Float?,
    modifier: Modifier = Modifier,
) {
    // Starts false, so the first frames draw the parked band and the static dot until the effect
    // below has run.
    val animationsEnabled = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // With no MotionDurationScale in the context, animations count as on. Otherwise the flow
        // emits again each time the scale factor crosses zero, for example when system animations
        // are switched off while the overlay is shown.
        coroutineContext[MotionDurationScale]
            ?.let { motionDurationScale ->
                snapshotFlow { motionDurationScale.scaleFactor > 0f }
                    .collect { animationsEnabled.value = it }
            } ?: run { animationsEnabled.value = true }
    }
    val band = if (animationsEnabled.value) {
        // The infinite transition exists only while this branch is taken. Its value is a fraction
        // of the free vertical space, going from 0.22 to 0.72 and back, 2.2 s each way.
        rememberInfiniteTransition(label = "meal photo scan").animateFloat(
            initialValue = 0.22f,
            targetValue = 0.72f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 2_200, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "scan band position",
        ).value
    } else {
        // Fixed fraction used when motion is off, so the band stays near the middle of the image.
        0.48f
    }
    val accentColor = MaterialTheme.colorScheme.primary
    Box(
        modifier = modifier
            .testTag("meal.recognition")
            .semantics(mergeDescendants = true) {
                liveRegion = LiveRegionMode.Polite
                progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
            },
    ) {
        Canvas(Modifier.matchParentSize()) {
            // Ratios that are NaN, infinite, zero or negative are dropped, and the rectangle then
            // fills the whole canvas.
            val aspectRatio = photoAspectRatio?.takeIf { it.isFinite() && it > 0f }
            // Fits the photo inside the canvas. For a 400x300 canvas with ratio 2, width =
            // min(400, 600) = 400, height = 200 and top = 50. With ratio 1, width = min(400, 300)
            // = 300 and left = 50.
            val imageWidth = aspectRatio?.let { size.width.coerceAtMost(size.height * it) }
                ?: size.width
            val imageHeight = aspectRatio?.let { imageWidth / it } ?: size.height
            val left = (size.width - imageWidth) / 2f
            val top = (size.height - imageHeight) / 2f
            drawRect(
                color = Color.Black.copy(alpha = 0.12f),
                topLeft = Offset(left, top),
                size = Size(imageWidth, imageHeight),
            )
            // Capping the band at the image height keeps it inside the image. For an image 200 px
            // tall, a 72 px band and band 0.5, bandTop = top + 64.
            val bandHeight = 72.dp.toPx().coerceAtMost(imageHeight)
            val bandTop = top + (imageHeight - bandHeight) * band
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        accentColor.copy(alpha = 0f),
                        accentColor.copy(alpha = 0.24f),
                        accentColor.copy(alpha = 0f),
                    ),
                    startY = bandTop,
                    endY = bandTop + bandHeight,
                ),
                topLeft = Offset(left, bandTop),
                size = Size(imageWidth, bandHeight),
            )
            // Capping the inset at a quarter of the width keeps the line's start left of its end,
            // so at least half the image width stays drawn.
            val lineInset = 12.dp.toPx().coerceAtMost(imageWidth / 4f)
            drawLine(
                color = accentColor.copy(alpha = 0.7f),
                start = Offset(left + lineInset, bandTop + bandHeight / 2f),
                end = Offset(left + imageWidth - lineInset, bandTop + bandHeight / 2f),
                strokeWidth = 1.dp.toPx(),
            )
        }
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(12.dp),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
            contentColor = MaterialTheme.colorScheme.onSurface,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (animationsEnabled.value) {
                    // Its own semantics are cleared because the merged parent already reports
                    // indeterminate progress.
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(18.dp)
                            .clearAndSetSemantics {},
                        strokeWidth = 2.dp,
                        color = accentColor,
                    )
                } else {
                    // Same 18 dp box as the spinner, so the chip keeps its size when motion is
                    // off.
                    Canvas(Modifier.size(18.dp)) {
                        drawCircle(color = accentColor, radius = 4.dp.toPx())
                    }
                }
                Text(
                    text = "Распознаём фото",
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
