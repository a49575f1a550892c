package ru.calrabex.diary

import androidx.test.core.app.ApplicationProvider
import java.nio.file.Files
import org.junit.rules.ExternalResource
import ru.calrabex.diary.stubs.AiServerStandIn
import ru.calrabex.diary.stubs.HealthConnectStandIn
import ru.calrabex.diary.stubs.UpdateServerStub

/** Starts the stand-ins of stubs/ for a run of the whole app (AI server, update server, Health Connect) and points the app at them. */
class StandIns : ExternalResource() {
    lateinit var ai: AiServerStandIn
    lateinit var updates: UpdateServerStub
    lateinit var health: HealthConnectStandIn
    val updateFolder = Files.createTempDirectory("updates").toFile()

    override fun before() {
        ai = AiServerStandIn()
        updates = UpdateServerStub(updateFolder)
        // Set before the activity rule starts the app, since this rule runs at the earlier order.
        System.setProperty("ru.calrabex.diary.ai.server", ai.url)
        System.setProperty("diary.updates.server", updates.address)
        health = HealthConnectStandIn.install(ApplicationProvider.getApplicationContext())
    }

    override fun after() {
        ai.close()
        updates.close()
    }
}
