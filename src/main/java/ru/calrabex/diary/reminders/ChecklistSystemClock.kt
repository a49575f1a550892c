package ru.calrabex.diary.reminders

import java.time.Clock
import java.time.Instant
import java.time.ZoneId

/**
 * The system clock in the zone the device is in at each call, so a time-zone change is seen
 * without a new clock.
 */
object ChecklistSystemClock : Clock() {
    override fun getZone(): ZoneId = ZoneId.systemDefault()
    override fun withZone(zone: ZoneId): Clock = system(zone)
    override fun instant(): Instant = Instant.now()
}
