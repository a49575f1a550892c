/*
 * Manages this device's access to the managed AI service. It keeps one device connection, which is
 * loaded from the credential store, checked, or newly generated and saved. It then registers that
 * connection or queries its access through the client. The result is published as UI state and as
 * a current binding. Every path that touches the connection, the flags or the client runs under
 * one mutex. When a binding gains or loses its presence or its shared value, accessRevision is
 * incremented.
 */
package ru.calrabex.diary.ai

import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AiAccessCoordinator(
    private val credentials: ManagedCredentialStore,
    private val client: AiClient,
    private val scope: CoroutineScope,
    private val migrateLegacySettings: () -> Unit = {},
    private val newToken: () -> String = {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    },
) {
    // Serializes update and redeem, so credential loading, registration and flag changes run one
    // at a time.
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow(AiAccessUiState())
    val state: StateFlow<AiAccessUiState> = mutableState.asStateFlow()
    private val mutableRevision = MutableStateFlow(0)
    val accessRevision: StateFlow<Int> = mutableRevision.asStateFlow()
    private var preparation: Job? = null
    private var connection: DeviceConnection? = null
    // Set only after update succeeds and reset when it fails, so prepare keeps retrying until one
    // check works.
    private var prepared = false
    // Set by publish and used to choose between the access query and the register call.
    private var registered = false
    private var migrated = false

    // Read by currentAccess without the mutex, so it is volatile.
    @Volatile private var binding: AiAccess? = null

    @Synchronized
    fun prepare() {
        // The synchronized check stops overlapping prepare calls from launching a second job while
        // one is running.
        if (!prepared && preparation?.isActive != true) preparation = scope.launch { update(force = false) }
    }

    fun refresh() { scope.launch { update(force = true) } }

    fun recover() { scope.launch { update(force = true, allowRecovery = true) } }

    fun redeem(code: String) {
        scope.launch {
            mutex.withLock {
                mutableState.value = mutableState.value.copy(redeeming = true, error = null, message = null)
                try {
                    val device = ensureConnection(allowRecovery = false)
                    // An unregistered device is registered before the code is redeemed.
                    if (!registered) publish(client.register(device), device)
                    publish(client.redeem(device, code), device)
                    mutableState.value = mutableState.value.copy(message = "Промокод принят. Доступ к ИИ активен.")
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown so that it is not shown as an error.
                    throw cancelled
                } catch (exception: Exception) {
                    mutableState.value = mutableState.value.copy(error = exception.safeFailure())
                } finally {
                    mutableState.value = mutableState.value.copy(loading = false, redeeming = false)
                }
            }
        }
    }

    // A failed check throws AiServiceException. A successful check that yields no binding, such as
    // an inactive status or a missing modelId, throws AiAccessRequiredException.
    suspend fun requireAccess(): AiAccess =
        update(force = true).getOrThrow() ?: throw AiAccessRequiredException()

    fun currentAccess(): AiAccess? = binding

    fun rejected(error: Exception) {
        // Only these two errors clear the binding. An unauthorized device also lets update discard
        // unreadable credentials.
        if (error is AiAccessRequiredException || error is AiDeviceUnauthorizedException) {
            setBinding(null)
            scope.launch { update(force = true, allowRecovery = error is AiDeviceUnauthorizedException) }
        }
    }

    private suspend fun update(force: Boolean, allowRecovery: Boolean = false): Result<AiAccess?> =
        mutex.withLock {
            // Once prepared, a non-forced call returns the cached binding without contacting the
            // client.
            if (prepared && !force) return@withLock Result.success(binding)
            mutableState.value = mutableState.value.copy(loading = true, error = null, message = null)
            try {
                var device = ensureConnection(allowRecovery)
                val statusResult = try {
                    if (registered) client.access(device) else client.register(device)
                } catch (rejected: AiDeviceUnauthorizedException) {
                    // The stored device was revoked; start over with a freshly registered one.
                    credentials.clear()
                    connection = null
                    registered = false
                    device = ensureConnection(allowRecovery = false)
                    // Only one retry is made. If this registration also fails, the outer catch
                    // reports the failure.
                    client.register(device)
                }
                publish(statusResult, device)
                prepared = true
                Result.success(binding)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (exception: Exception) {
                prepared = false
                mutableState.value = mutableState.value.copy(error = exception.safeFailure())
                Result.failure(AiServiceException(exception.safeFailure()))
            } finally {
                mutableState.value = mutableState.value.copy(loading = false)
            }
        }

    private fun ensureConnection(allowRecovery: Boolean): DeviceConnection {
        if (!migrated) {
            migrateLegacySettings()
            migrated = true
        }
        // The cached connection is returned before the store is read again.
        connection?.let { return it }
        val stored = try {
            credentials.load()
        } catch (exception: Exception) {
            // Without recovery, error() throws an IllegalStateException whose message becomes the
            // UI error. With recovery, the store is cleared and a new token is generated.
            if (!allowRecovery) error("Не удалось открыть защищённый доступ к ИИ. Нажмите «Обновить статус», чтобы восстановить подключение.")
            credentials.clear()
            null
        }
        // A stored connection is reused only if it points at the managed server and its token has the
        // expected form; anything else is replaced by a newly generated and saved one.
        val reusable = stored?.takeIf {
            it.serverUrl == MANAGED_AI_SERVER &&
                Regex("[A-Za-z0-9_-]{43}").matches(it.deviceToken)
        }
        if (reusable != null) {
            connection = reusable
            return reusable
        }
        val generated = DeviceConnection(MANAGED_AI_SERVER, newToken())
        // Guards against an injected newToken that produces a token the reuse check would reject.
        require(Regex("[A-Za-z0-9_-]{43}").matches(generated.deviceToken))
        // The token is saved before it is cached, so if save throws, connection stays null.
        credentials.save(generated)
        connection = generated
        return generated
    }

    private fun publish(value: AiAccessStatus, device: DeviceConnection) {
        registered = true
        setBinding(
            if (value.status == "active" && value.modelId != null) {
                AiAccess(AiMode.SHARED, value.modelId, device)
            } else {
                null
            }
        )
        mutableState.value = mutableState.value.copy(access = value, error = null)
    }

    @Synchronized
    private fun setBinding(value: AiAccess?) {
        val previous = binding
        // Going from null to a non-null binding counts as a change. Two non-null bindings with
        // equal shared values but different modelIds do not count.
        val changed =
            previous?.shared != value?.shared ||
            (previous == null) != (value == null)
        binding = value
        if (changed) mutableRevision.value = mutableRevision.value + 1
    }

    private fun Exception.safeFailure(): String =
        message ?: "Не удалось проверить доступ к ИИ. Повторите позже."
}
