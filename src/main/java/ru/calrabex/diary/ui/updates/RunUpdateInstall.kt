package ru.calrabex.diary.ui.updates

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ru.calrabex.diary.updates.AndroidUpdateFeature

// Открывает системный установщик для уже проверенного APK или предлагает
// включить разрешение на установку. Флаг занятости сбрасывается в любом случае.
private suspend fun runUpdateInstall(
    feature: AndroidUpdateFeature,
    context: Context,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        if (!feature.installationAllowed()) {
            context.startActivity(feature.permissionIntent())
            message.value = "Разрешите установку для «Ладени», вернитесь в приложение и снова нажмите «Установить обновление»."
            // Returning here leaves the install for the next press, after the user has granted the
            // permission.
            return
        }
        // With no verified APK, nothing opens and no message is set.
        feature.controller.verifiedApk()?.let { context.startActivity(feature.installIntent(it)) }
    } catch (error: CancellationException) {
        throw error
    } catch (exception: Exception) {
        message.value = "Не удалось открыть установщик. Попробуйте ещё раз. Скачанный файл сохранён до закрытия приложения."
    } finally {
        busy.value = false
    }
}
