/*
 * Sends JSON POST and plain GET requests over OkHttp and suspends the caller until a status code
 * and UTF-8 body come back. Both public methods go through execute, which adds a bearer header
 * when a token is given, enqueues the call asynchronously and bridges the callback to a
 * cancellable coroutine. The default client fails fast: no redirects, no retry on connection
 * failure, and a 45-second cap on the whole call. Failures reach the caller as IOException, and
 * errors of any other type are replaced by a generic one.
 */
package ru.calrabex.diary.ai

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal class HttpsJsonTransport(private val client: OkHttpClient) : JsonTransport {
    /**
     * Redirects are not followed, so a 3xx reply comes back to the caller with its own status code
     * instead of being chased.
     */
    constructor() : this(
        OkHttpClient.Builder()
            .callTimeout(45, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .build(),
    )

    override suspend fun post(endpoint: String, body: String, deviceToken: String?): HttpReply =
        execute(
            Request.Builder()
                .url(endpoint)
                .post(body.toRequestBody("application/json".toMediaType())),
            deviceToken,
        )

    override suspend fun get(url: String, token: String?): HttpReply =
        execute(Request.Builder().url(url).get(), token)

    private suspend fun execute(builder: Request.Builder, token: String?): HttpReply =
        suspendCancellableCoroutine { continuation ->
            token?.let { builder.header("Authorization", "Bearer $it") }
            val call = client.newCall(builder.build())
            // Cancelling the coroutine cancels the in-flight call, which then reports onFailure;
            // the isActive checks keep that late callback from resuming an already-cancelled
            // continuation.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (continuation.isActive) {
                        continuation.resumeWithException(safeTransportFailure(e))
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        response.use { current ->
                            val source = current.body?.source()
                                ?: throw IOException("Пустой ответ сервера")
                            // More than 256 KiB buffered means the reply is over the limit.
                            if (source.request(262_145L)) {
                                throw IOException("Ответ сервера слишком большой")
                            }
                            // A body of exactly 262,144 bytes passes the size check and is read in
                            // full here; one more byte is rejected before any decoding.
                            val reply = HttpReply(current.code, source.readUtf8())
                            if (continuation.isActive) continuation.resume(reply)
                        }
                    } catch (error: Exception) {
                        // Any exception that is not an IOException is replaced by a plain
                        // IOException with no cause, so callers only ever see one exception type.
                        if (continuation.isActive) {
                            continuation.resumeWithException(
                                if (error is IOException) {
                                    safeTransportFailure(error, "Не удалось прочитать ответ сервера")
                                } else {
                                    IOException("Не удалось прочитать ответ сервера")
                                },
                            )
                        }
                    }
                }
            })
        }
}
