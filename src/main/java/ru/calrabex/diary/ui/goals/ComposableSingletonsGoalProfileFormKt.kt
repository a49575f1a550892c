package ru.calrabex.diary.ui.goals

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button content shared by GoalProfileForm.
object `ComposableSingletons$GoalProfileFormKt` {
    private val `lambda$-1584024483`: @Composable RowScope.() -> Unit = {
        Text("Использовать этот вес")
    }

    /**
     * Returns the one stored instance on every call; the label text is fixed.
     */
    fun `getLambda$_1584024483$app_release`(): @Composable RowScope.() -> Unit {
        return `lambda$-1584024483`
    }
}
