package ru.calrabex.diary

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import ru.calrabex.diary.ui.theme.DiaryTheme

/**
 * Shows only the rationale content; its close action finishes this activity without setting a
 * result.
 */
class PermissionsRationaleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            DiaryTheme {
                PermissionsRationaleContent(onClose = { finish() })
            }
        }
    }
}
