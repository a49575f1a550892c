/*
 * Tests app updates against UpdateServerStub, a local server found through the
 * diary.updates.server system property that serves files from a temporary folder. publish builds
 * and signs a real APK with aapt and apksigner and writes a matching update.json. signInstalled
 * sets the certificate the installed app appears signed with, which is checked against the
 * manifest's signer digests. show composes UpdateNotice and UpdateSettingsCard over one
 * AndroidUpdateFeature and stores its controller for checkNow, inNotice and the download waits, so
 * show must run before them. The tests cover version and manifest checks, per-version dismissal,
 * verified downloads with progress and cancel, the install hand-off and the periodic notification
 * job.
 */
package ru.calrabex.diary.updates

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.util.Collections
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.calrabex.diary.stubs.UpdateServerStub
import ru.calrabex.diary.ui.updates.UpdateNotice
import ru.calrabex.diary.ui.updates.UpdateSettingsCard
import ru.calrabex.diary.ui.updates.rememberUpdateInstallAction

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    @get:Rule
    val tmp = TemporaryFolder()
    @get:Rule
    val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var served: File
    private lateinit var server: UpdateServerStub
    /**
     * Set by show(). The helpers that read it throw an uninitialized-property error if show was
     * not called first.
     */
    private lateinit var controller: AppUpdateController

    @Before
    fun start() {
        served = tmp.newFolder()
        server = UpdateServerStub(served)
        // Set before any test creates an AndroidUpdateFeature.
        System.setProperty("diary.updates.server", server.address)
        // The installed build (29, from the manifest) is signed with the test key.
        signInstalled(cert)
    }

    @After
    fun stop() {
        server.close()
        System.clearProperty("diary.updates.server")
    }

    @Test
    fun checkNowOffersOnlyNewerBuildAndRefusesForeignOrInvalidManifest() {
        show(AndroidUpdateFeature(app))
        // Build 29 equals the installed build, so the check reports the latest known version.
        publish(29)
        checkNow("У вас последняя известная версия")
        // A manifest for another package, or one with an empty version name, must be refused as a
        // failed check. The earlier up-to-date message stays on screen.
        for (bad in listOf({ publish(30, pkg = "ru.other.app") }, { publish(30, name = "") })) {
            bad()
            checkNow("Не удалось проверить обновления. Проверьте интернет и попробуйте ещё раз.")
            rule.onNodeWithText("У вас последняя известная версия").assertExists()
        }
        // Only update.json gets minSdk 99; the APK keeps minSdkVersion 26. The build is reported
        // as needing a newer Android, and no notice appears.
        publish(30, minSdk = 99)
        checkNow("Новая версия требует более новой версии Android. Текущим дневником можно пользоваться дальше.")
        rule.onNodeWithTag("updates.notice").assertDoesNotExist()
    }

    @Test
    fun dismissHidesNoticeForThatVersionOnly() {
        publish(30)
        show(AndroidUpdateFeature(app))
        checkNow("Доступна версия 1.30")
        // Dismissing hides the notice for 1.30. A later check still reports 1.30 in the card, but
        // the notice stays hidden.
        rule.onNodeWithContentDescription("Отложить обновление").performClick()
        checkNow("Доступна версия 1.30")
        rule.onNodeWithTag("updates.notice").assertDoesNotExist()
        // A new start reads what was saved.
        assertFalse(AndroidUpdateFeature(app).controller.state.value.noticeVisible)
        // A newer build is not covered by the 1.30 dismissal, so the notice comes back.
        publish(31)
        checkNow("Доступна версия 1.31")
        rule.onNodeWithTag("updates.notice").assertExists()
    }

    @Test
    fun downloadShowsProgressCancelsAndRemovesFilesThatDoNotMatch() {
        publish(30)
        val dir = File(app.cacheDir, "updates")
        // Size and hash match, but the installed app has another signer.
        signInstalled(byteArrayOf(1))
        // This runs through the controller without UI. The download finishes, but ready stays
        // false and the updates cache folder is left empty.
        AndroidUpdateFeature(app).controller.run {
            checked()
            download()
            eventually { !state.value.downloading }
            assertFalse(state.value.ready)
        }
        assertTrue(dir.list().isNullOrEmpty())
        // Restores the test certificate so the rest of the test can download successfully.
        signInstalled(cert)
        show(AndroidUpdateFeature(app))
        checkNow("Доступна версия 1.30")
        // Holding the controller's lock stops the download at its first progress report.
        synchronized(controller) {
            inNotice(hasText("Скачать обновление")).performClick()
            inNotice(hasTestTag("updates.progress")).assertExists()
            inNotice(hasText("Скачано 0%")).assertExists()
            // Cancelling while the download is held at 0% must bring back the download button.
            // Once the lock is released, the folder must be emptied.
            inNotice(hasText("Отменить скачивание")).performClick()
        }
        inNotice(hasText("Скачать обновление")).assertExists()
        eventually { dir.list().isNullOrEmpty() }
        // The served file changes after the manifest was read: longer, then same size other bytes.
        val apk = File(served, "diary.apk")
        val good = apk.readBytes()
        // good + 0 appends one zero byte, so the length no longer matches.
        val longer = good + 0
        // Adding 1 to the middle byte keeps the length but changes the content; toByte wraps 127
        // to -128.
        val altered = good.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        for (bad in listOf(longer, altered)) {
            apk.writeBytes(bad)
            inNotice(hasText("Скачать обновление")).performClick()
            // Each variant must end in the download error message and leave no file behind.
            rule.waitUntil(10_000) { !controller.state.value.downloading }
            inNotice(hasText("Не удалось скачать и проверить обновление. Попробуйте ещё раз.")).assertExists()
            eventually { dir.list().isNullOrEmpty() }
        }
        apk.writeBytes(good)
        val seen = Collections.synchronizedList(mutableListOf<Long>())
        val watcher = CoroutineScope(Dispatchers.Unconfined)
        // Records every downloadedBytes value the state emits. Unconfined collects on the emitting
        // thread without dispatching.
        watcher.launch { controller.state.collect { seen += it.downloadedBytes } }
        inNotice(hasText("Скачать обновление")).performClick()
        rule.waitUntil(10_000) { controller.state.value.ready }
        watcher.cancel()
        inNotice(hasText("Установить обновление")).assertExists()
        // A value strictly between 0 and the full size shows progress was reported mid-download.
        // Exactly one verified file must remain.
        assertTrue(seen.any { it in 1 until good.size.toLong() })
        assertEquals(1, dir.list()!!.size)
    }

    @Test
    fun installAsksForPermissionThenHandsVerifiedPackageToInstaller() {
        publish(30)
        show(AndroidUpdateFeature(app))
        checkNow("Доступна версия 1.30")
        inNotice(hasText("Скачать обновление")).performClick()
        // Wait for the card itself: the state may turn ready a frame before the button shows.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Установить обновление")).fetchSemanticsNodes().isNotEmpty() }
        inNotice(hasText("Установить обновление")).performClick()
        // Without install permission, the first tap explains what is needed and opens the
        // unknown-sources settings screen.
        rule.onNodeWithText("Разрешите установку", substring = true).assertExists()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        rule.onNodeWithText("Понятно").performClick()
        // Granting the permission lets the second tap start the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        inNotice(hasText("Установить обновление")).performClick()
        rule.waitForIdle()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // Dropping the last path segment compares only the directory, so the APK must be offered
        // from the provider's updates path.
        assertEquals("content://ru.calrabex.diary.files/updates/", install.data.toString().substringBeforeLast('/') + "/")
        // The installer can open the content URI only with the read grant, and the bytes read
        // through it must equal the served APK.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(File(served, "diary.apk").readBytes(), app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun periodicJobNotifiesOncePerNewVersionWhileEnabled() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = app.getSystemService(NotificationManager::class.java)
        // versionName 0.17.0 shows that the notification title uses the manifest's name rather
        // than the version code.
        publish(30, name = "0.17.0")
        runJob()
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("Доступна версия 0.17.0", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("ru.calrabex.diary.action.OPEN_UPDATES", shadowOf(posted.contentIntent).savedIntent.action)
        // After the notification is cleared, a second run for the same version posts nothing.
        manager.cancelAll()
        runJob()
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        publish(31)
        runJob()
        assertEquals(1, shadowOf(manager).allNotifications.size)
        manager.cancelAll()
        // With update notifications turned off, even a newer build posts nothing.
        UpdateNotifications(app).setEnabled(false)
        publish(32)
        runJob()
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }

    /** Shows the notice and the settings card as the app does, with the install action the app passes them. */
    private fun show(feature: AndroidUpdateFeature) {
        // Stored for checkNow, inNotice and the download waits, which all read this controller.
        controller = feature.controller
        rule.setContent {
            val install = rememberUpdateInstallAction(feature)
            Column {
                UpdateNotice(feature.controller, install)
                UpdateSettingsCard(feature.controller, UpdateNotifications(app), install)
            }
        }
    }

    private fun checkNow(shown: String) {
        rule.onNodeWithText("Проверить сейчас").performClick()
        // The card shows the answer a frame after the check ends, so wait for the text as well.
        rule.waitUntil(10_000) { !controller.state.value.checking && rule.onAllNodes(hasText(shown)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Restricts the matcher to nodes under the updates.notice node, so a node with the same text
     * elsewhere neither matches nor makes onNode ambiguous.
     */
    private fun inNotice(matcher: SemanticsMatcher) = rule.onNode(matcher and hasAnyAncestor(hasTestTag("updates.notice")))

    /** Serves build [code]: its description and a signed APK built with aapt and apksigner. */
    private fun publish(code: Long, name: String = "1.$code", notes: String = "", pkg: String = app.packageName, minSdk: Int = 26) {
        // Each call uses a new temporary folder but writes the same served diary.apk and
        // update.json, replacing the previous build.
        val dir = tmp.newFolder()
        // The APK's own manifest always uses the app's package and minSdkVersion 26; pkg and
        // minSdk change only update.json.
        File(dir, "AndroidManifest.xml").writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="${app.packageName}"
              android:versionCode="$code"><uses-sdk android:minSdkVersion="26"/><application/></manifest>"""
        )
        // Incompressible filler makes the download long enough to report progress.
        File(dir, "assets").mkdir()
        // The filler is regenerated on every publish, so two publishes never serve identical
        // bytes.
        File(dir, "assets/filler").writeBytes(Random.nextBytes(300_000))
        val apk = File(served, "diary.apk")
        // aapt packages the manifest and assets against the framework resources at that path. Both
        // aapt and apksigner must be runnable from the PATH.
        run("aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml", "-A", "$dir/assets",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
        // Signs with the test keystore; v4 signing is off so that only the APK file is written.
        run("apksigner", "sign", "--ks", keystore.path, "--ks-pass", "pass:$PASS", "--v4-signing-enabled", "false", apk.path)
        // signerSha256 lists the digest of the test certificate, the same bytes
        // signInstalled(cert) installs, so only that signer passes verification.
        File(served, "update.json").writeText(
            """{"packageName":"$pkg","versionCode":$code,"versionName":"$name","releaseNotes":"$notes",
              "apkUrl":"diary.apk","minSdk":$minSdk,"signerSha256":["${sha256(cert)}"]}"""
        )
    }

    private fun signInstalled(certificate: ByteArray) {
        // Replaces the signing info Robolectric reports for the installed package with one whose
        // signer is the given certificate bytes.
        val signer = Signature(certificate)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo(3, listOf(signer), emptyList(), listOf(signer))
    }

    /**
     * Forces a check regardless of earlier ones, runs the main looper until the check ends, and
     * returns the resulting state.
     */
    private fun AppUpdateController.checked(): UpdateUiState {
        check(force = true)
        eventually { !state.value.checking }
        return state.value
    }

    private fun runJob() {
        val service = Robolectric.buildService(UpdateNotificationJob::class.java).create()
        val job = service.get()
        // JobParameters offers no public constructor here, so its longest constructor is called by
        // reflection with 0 for ints, false for booleans and null for everything else.
        val params = JobParameters::class.java.constructors.maxBy { it.parameterCount }.run {
            newInstance(*parameterTypes.map { if (it == Int::class.java) 0 else if (it == Boolean::class.java) false else null }.toTypedArray())
        } as JobParameters
        // When onStartJob returns true the work continues in the background, so the test waits for
        // jobFinished before destroying the service.
        if (job.onStartJob(params)) eventually { shadowOf(job).isJobFinished }
        service.destroy()
    }

    /** Waits up to 10 s for [done], running the main looper meanwhile. */
    private fun eventually(done: () -> Boolean) {
        // Each round idles the main looper so that work posted there runs, then sleeps 5 ms. After
        // 10 s, check throws IllegalStateException.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private companion object {
        const val PASS = "update-test"
        /**
         * Created lazily, once per test process: keytool makes a PKCS12 store with a 2048-bit RSA
         * key under alias diary, protected by PASS.
         */
        val keystore: File by lazy {
            File(Files.createTempDirectory("update-keys").toFile(), "test.p12").also {
                run("keytool", "-genkeypair", "-keystore", it.path, "-storetype", "pkcs12", "-storepass", PASS, "-alias", "diary",
                    "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=diary", "-validity", "1000")
            }
        }
        /**
         * The DER-encoded certificate of that key, used both as the installed signer and for the
         * manifest digest.
         */
        val cert: ByteArray by lazy {
            KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, PASS.toCharArray()) } }
                .getCertificate("diary").encoded
        }

        fun run(vararg command: String) {
            // Merges stderr into stdout and reads all output before waitFor, so a chatty tool
            // cannot block on a full pipe. A non-zero exit fails with that output.
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().decodeToString()
            check(process.waitFor() == 0) { "${command.first()} failed: $output" }
        }
    }
}
