/*
 * Loads, saves and clears a single optional DeviceConnection.
 */
package ru.calrabex.diary.ai

interface ManagedCredentialStore {
    fun load(): DeviceConnection?
    fun save(connection: DeviceConnection)
    fun clear()
}
