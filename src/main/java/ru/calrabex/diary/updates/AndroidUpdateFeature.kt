/*
 * Wires the app's self-update flow. It snapshots the installed package's version, SDK level and
 * signers, gives HttpUpdateBackend a cache directory and an APK check built on verifyApkIdentity,
 * and exposes an AppUpdateController over them. prepareInstall then returns either the
 * unknown-sources settings screen or an installer intent for a cached file that installIntent
 * accepts.
 */
package ru.calrabex.diary.updates

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import ru.calrabex.diary.BuildConfig

class AndroidUpdateFeature(context: Context) {
    private val app = context.applicationContext
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others launched on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Fetched with signerFlags so that installedInfo.signers() has signing data to read.
     */
    private val installedInfo = app.packageManager.getPackageInfo(app.packageName, signerFlags())
    private val installed = InstalledApp(
        packageName = app.packageName,
        versionCode = installedInfo.code(),
        versionName = installedInfo.versionName.orEmpty(),
        sdkInt = Build.VERSION.SDK_INT
    )
    // Скачанный APK сверяется с установленным приложением и манифестом.
    private val backend = HttpUpdateBackend(File(app.cacheDir, "updates"), { file, manifest ->
        val downloaded = app.packageManager.getPackageArchiveInfo(file.absolutePath, signerFlags())
            ?: error("APK unreadable")
        // Archive info can lack applicationInfo, and the throw then fails the check for this file.
        val application = downloaded.applicationInfo ?: error("APK application info missing")
        verifyApkIdentity(
            apk = ApkIdentity(
                packageName = downloaded.packageName,
                versionCode = downloaded.code(),
                minSdk = application.minSdkVersion,
                signerSha256 = downloaded.signers()
            ),
            installedSigners = installedInfo.signers(),
            manifest = manifest,
            installed = installed
        )
    })
    /**
     * Initializers run in declaration order, so backend exists here and cleanup runs before the
     * controller is built.
     */
    init { backend.cleanup() }
    val controller = AppUpdateController(
        installed = installed,
        backend = backend,
        preferences = AndroidUpdatePreferences(app),
        scope = scope,
        selfUpdatesAllowed = BuildConfig.SELF_UPDATES_ENABLED
    )
    /**
     * The intent to start for "Установить обновление": the settings screen that grants the install
     * permission, else the system installer for the verified package. Throws when none is ready.
     */
    suspend fun prepareInstall(): Intent =
        if (!installationAllowed()) permissionIntent()
        else installIntent(controller.verifiedApk() ?: error("Нет проверенного файла обновления"))
    fun installationAllowed() = app.packageManager.canRequestPackageInstalls()
    fun permissionIntent() = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}"))
    fun installIntent(file: File): Intent {
        val canonical = file.parentFile?.canonicalFile
        // Canonical paths resolve links and "..", so for cache/updates/../x.apk the parent
        // resolves to cacheDir and this throws; the name must be 36 lowercase hex or hyphen
        // characters plus .apk.
        require(canonical == File(app.cacheDir, "updates").canonicalFile && file.isFile && file.name.matches(Regex("[0-9a-f-]{36}\\.apk")))
        // getUriForFile throws unless this authority's FileProvider covers the file's directory.
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.files", file)
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The URI is also put in clipData so the read grant below reaches the installer.
            clipData = ClipData.newRawUri("Обновление дневника", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
