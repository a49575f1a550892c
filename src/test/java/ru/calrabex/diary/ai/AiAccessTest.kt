package ru.calrabex.diary.ai

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.calrabex.diary.stubs.AiServerStandIn

/** The AI access jobs against the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner::class)
class AiAccessTest {
    /**
     * A new server for each test, since JUnit makes a new instance for every test method.
     */
    private val server = AiServerStandIn()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    // Unconfined runs each launched update up to its first network call before the call returns.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)

    @Before fun pointAtStandIn() { System.setProperty("ru.calrabex.diary.ai.server", server.url) }

    /**
     * Cancelling the scope first stops pending updates before the server they call is closed.
     */
    @After fun stop() {
        scope.cancel()
        server.close()
        System.clearProperty("ru.calrabex.diary.ai.server")
    }

    private fun coordinator() = AiAccessCoordinator(DeviceConnectionStore(context), AiClient(), scope)

    private fun AiAccessCoordinator.settled() =
        runBlocking { withTimeout(10_000) { state.first { !it.loading && !it.redeeming } } }

    private fun activeCoordinator(dailyLimit: Int) = coordinator().apply {
        prepare()
        server.activate(settled().access!!.deviceId, "vision-1", dailyLimit)
    }

    private fun meal(portion: String): AnalysisRequest {
        val jpeg = byteArrayOf(-1, -40, 1, 2, 3, -1, -39)
        // Lowercase hex SHA-256 of the seven bytes, sent with their Base64 form and a fresh
        // request id.
        val sha = MessageDigest.getInstance("SHA-256").digest(jpeg).joinToString("") { "%02x".format(it) }
        return AnalysisRequest(UUID.randomUUID().toString(), AnalysisPhoto("image/jpeg", Base64.getEncoder().encodeToString(jpeg), sha), portion)
    }

    @Test fun restartReusesTheStoredDeviceAndKeepsItsTokenEncrypted() {
        val status = coordinator().apply { prepare() }.settled().access!!
        // Registering again names the same device.
        assertEquals(status.deviceId, coordinator().apply { prepare() }.settled().access!!.deviceId)
        // The token read back must not appear in the file; ISO-8859-1 maps each byte to one char,
        // so any plain copy would show.
        val token = DeviceConnectionStore(context).load()!!.deviceToken
        assertFalse(File(context.noBackupFilesDir, "ai-connection.bin").readText(Charsets.ISO_8859_1).contains(token))
    }

    @Test fun photoIsAnalyzedOnlyBehindTheGate() = runBlocking {
        // Without activation requireAccess throws AiAccessRequiredException.
        assertTrue(runCatching { coordinator().requireAccess() }.exceptionOrNull() is AiAccessRequiredException)
        val access = activeCoordinator(dailyLimit = 5).requireAccess()
        val result = AiClient().analyze(access, meal("200 г гречки и 50 г котлеты"))
        assertEquals("Блюдо на фото 7 байт, порция «200 г гречки и 50 г котлеты»", result.description)
        val estimate = result.estimate("200 г гречки и 50 г котлеты")!!
        assertEquals(listOf(300.0, 400.0, "vision-1"), listOf(estimate.caloriesKcalMin, estimate.caloriesKcalMax, estimate.modelId))
    }

    @Test fun dailyLimitAndAccessRefusalShowTheirMessages() = runBlocking {
        val coordinator = activeCoordinator(dailyLimit = 1)
        val access = coordinator.requireAccess()
        // The first analysis uses the single daily request, so the second fails with the limit
        // message.
        AiClient().analyze(access, meal("100 г"))
        val limit = runCatching { AiClient().analyze(access, meal("100 г")) }.exceptionOrNull()
        assertEquals("Дневной лимит ИИ исчерпан. Доступ восстановится завтра.", limit?.message)
        server.expire(coordinator.state.value.access!!.deviceId)
        val refused = runCatching { AiClient().analyze(access, meal("100 г")) }.exceptionOrNull() as AiAccessRequiredException
        // Passing the refusal to rejected drops the cached access, and the refreshed status reads
        // expired.
        coordinator.rejected(refused)
        assertNull(coordinator.currentAccess())
        assertEquals("expired", coordinator.settled().access!!.status)
    }

    @Test fun unreadableCredentialsFailUntilRecovered() {
        // Forty bytes the store cannot open make the credentials unreadable.
        val stored = File(context.noBackupFilesDir, "ai-connection.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(40)) }
        val coordinator = coordinator().apply { prepare() }
        assertTrue(coordinator.settled().error!!.startsWith("Не удалось открыть защищённый доступ к ИИ"))
        // The failed open leaves the file in place until recover is called.
        assertTrue(stored.exists())
        coordinator.recover()
        assertEquals("inactive", coordinator.settled().access!!.status)
        // Recovery registers anew with the managed server as an inactive device.
        assertEquals(MANAGED_AI_SERVER, DeviceConnectionStore(context).load()!!.serverUrl)
    }
}
