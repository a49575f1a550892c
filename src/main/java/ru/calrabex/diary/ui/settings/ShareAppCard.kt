/*
 * Lets the user hand this app's own installed package to someone else. Tapping the card's button
 * starts a coroutine that runs prepareApkShare on the IO dispatcher. prepareApkShare rejects split
 * installs, has copyInstalledApk copy the base APK into an exports folder in the cache, exposes
 * that copy through FileProvider and wraps a send intent in a chooser. copyInstalledApk also
 * deletes its own week-old copies before writing a new one. A busy flag read by both the click
 * handler and the button's enabled state allows one preparation at a time, and an error line
 * appears under the button when any step throws.
 */
package ru.calrabex.diary.ui.settings

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ShareAppCard() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Reset in finally, so a failed attempt re-enables the button just like a successful one.
    var busy by remember { mutableStateOf(false) }
    // Null hides the message, and each new attempt clears it.
    var error by remember { mutableStateOf<String?>(null) }
    Surface(
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Для близких", style = MaterialTheme.typography.titleMedium)
            Text(
                "Передайте APK приложения. Ваш дневник и ключи в него не входят.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedButton(
                onClick = {
                    if (!busy) {
                        busy = true
                        error = null
                        scope.launch {
                            try {
                                // The copy runs off the main thread, and startActivity then runs
                                // back on the scope's own dispatcher.
                                val chooser = withContext(Dispatchers.IO) { prepareApkShare(context) }
                                context.startActivity(chooser)
                            } catch (cancelled: CancellationException) {
                                // Rethrown so that cancelling the coroutine, for example when the
                                // card leaves composition, is not shown as a share failure.
                                throw cancelled
                            } catch (failure: Exception) {
                                // Every other exception, including the split-install and copy
                                // checks, maps to one generic message, and its own text is
                                // dropped.
                                error = "Не удалось передать APK. Попробуйте ещё раз."
                            } finally {
                                busy = false
                            }
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("settings.shareApp"),
                enabled = !busy,
                shape = MaterialTheme.shapes.medium,
            ) {
                Text(if (busy) "Готовим APK…" else "Поделиться приложением")
            }
            error?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

fun prepareApkShare(context: Context): Intent {
    val applicationInfo = context.applicationInfo
    // A split install spreads code over several files, so sharing sourceDir alone would give an
    // incomplete package. error() throws IllegalStateException here.
    if (applicationInfo.splitSourceDirs?.isNotEmpty() == true) {
        error("Эта установка состоит из нескольких APK. Передайте исходный установочный файл.")
    }
    val sourceApk = File(applicationInfo.sourceDir)
    val exportDir = File(context.cacheDir, "exports")
    val stableApk = copyInstalledApk(source = sourceApk, exports = exportDir)
    // getUriForFile throws IllegalArgumentException if the provider with this authority is not set
    // up to serve files in the exports directory.
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.files",
        stableApk,
    )
    return Intent(Intent.ACTION_SEND).apply {
        type = "application/vnd.android.package-archive"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Putting the URI in clipData as well lets FLAG_GRANT_READ_URI_PERMISSION grant the
        // receiving app read access to it.
        clipData = ClipData.newRawUri("Ладени APK", uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }.let { Intent.createChooser(it, "Поделиться приложением") }
}

fun copyInstalledApk(
    source: File,
    exports: File,
    now: Long = System.currentTimeMillis(),
): File {
    // A missing or zero-length file fails with IllegalArgumentException before anything is
    // created.
    require(source.isFile && source.length() > 0L) {
        "Не удалось найти установленный APK"
    }
    check(exports.isDirectory || exports.mkdirs()) {
        "Не удалось подготовить APK"
    }
    // Remove copies left over from shares older than a week
    exports.listFiles()?.forEach { file ->
        if (
            file.isFile &&
            file.name.startsWith("calrabex-apk-share-") &&
            file.extension == "apk" &&
            now - file.lastModified() > 7L * 24 * 60 * 60 * 1_000
        ) {
            // The limit is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, so a copy last modified
            // 604,800,001 ms before now is removed. A failed delete is ignored.
            file.delete()
        }
    }
    // createTempFile inserts a unique middle part, so repeated shares never overwrite each other,
    // and the prefix matches the cleanup filter above.
    val stableApk = File.createTempFile("calrabex-apk-share-", ".apk", exports)
    try {
        FileInputStream(source).use { input ->
            FileOutputStream(stableApk).use { output -> input.copyTo(output) }
        }
        // Comparing lengths catches a copy that stopped short without throwing.
        check(stableApk.length() == source.length()) {
            "Не удалось скопировать APK полностью"
        }
        return stableApk
    } catch (error: Exception) {
        // The partial copy is removed at once instead of waiting a week for cleanup, and the
        // original exception is passed on.
        stableApk.delete()
        throw error
    }
}

/**
 * Shares only a text link, so no file copy or URI permission is needed.
 */
fun prepareStoreShare(): Intent {
    return Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(
            Intent.EXTRA_TEXT,
            "https://play.google.com/store/apps/details?id=ru.calrabex.diary",
        )
    }.let { Intent.createChooser(it, "Поделиться приложением") }
}
