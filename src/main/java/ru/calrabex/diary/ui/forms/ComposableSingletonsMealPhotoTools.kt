/*
 * Shared composable label lambdas, each emitting one Text with a fixed string. Their RowScope
 * receiver type lets them go straight into any content slot that takes a RowScope.() -> Unit, such
 * as Material3 button content. As top-level vals, each lambda is created once and reused by every
 * caller rather than rebuilt on each recomposition.
 */
package ru.calrabex.diary.ui.forms

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The string is written inline, not read from resources, so this label does not change with the
 * device locale.
 */
internal val takePhotoText: @Composable RowScope.() -> Unit = {
    Text("\u0421\u043d\u044f\u0442\u044c \u0444\u043e\u0442\u043e")
}

internal val choosePhotoText: @Composable RowScope.() -> Unit = {
    Text("\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u0444\u043e\u0442\u043e")
}

internal val removePhotoText: @Composable RowScope.() -> Unit = {
    Text("\u0423\u0431\u0440\u0430\u0442\u044c \u0444\u043e\u0442\u043e")
}

internal val aiAndSubscriptionText: @Composable RowScope.() -> Unit = {
    Text("\u0418\u0418 \u0438 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0430")
}

internal val cancelRecognitionText: @Composable RowScope.() -> Unit = {
    Text("\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0440\u0430\u0441\u043f\u043e\u0437\u043d\u0430\u0432\u0430\u043d\u0438\u0435")
}

internal val replaceWithAiEstimateText: @Composable RowScope.() -> Unit = {
    Text("\u0417\u0430\u043c\u0435\u043d\u0438\u0442\u044c \u041a\u0411\u0416\u0423 \u043e\u0446\u0435\u043d\u043a\u043e\u0439 \u0418\u0418")
}

internal val deleteEstimateText: @Composable RowScope.() -> Unit = {
    Text("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u043e\u0446\u0435\u043d\u043a\u0443")
}
