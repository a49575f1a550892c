/*
 * Provides shared HTTP access to the update server. updateServer reads the base address from a
 * system property. fetchUpdate resolves a path against that address, runs a blocking OkHttp GET on
 * the IO dispatcher and hands the body to a reader. PublicUpdateMetadataClient uses fetchUpdate to
 * decode the manifest.
 */
package ru.calrabex.diary.updates

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

/**
 * The update server's address, the one setting of updates: the system property
 * "diary.updates.server", by default the stand-in update server (stubs/) on this machine.
 */
internal fun updateServer(): HttpUrl =
    System.getProperty("diary.updates.server", "http://localhost:8080/").toHttpUrl()

/**
 * One client serves all update requests so connections are pooled: 10 s to connect and 30 s
 * between reads, with no limit on the whole call.
 */
private val updateHttp = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .build()

/** GETs path (absolute or relative to the update server) and reads the body on the IO dispatcher. */
internal suspend fun <T> fetchUpdate(path: String, read: CoroutineScope.(ResponseBody) -> T): T =
    withContext(Dispatchers.IO) {
        // resolve returns null for a path it cannot turn into a URL. An absolute URL in path
        // replaces the server address entirely.
        val url = updateServer().resolve(path) ?: throw IOException("Неверный адрес обновления: $path")
        // use closes the response and its body once read returns, so read must consume the body
        // inside the block rather than keep it.
        updateHttp.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Сервер обновлений ответил ${response.code}")
            read(response.body ?: throw IOException("Пустой ответ сервера обновлений"))
        }
    }

/** Reads the published manifest; needs no account or token. */
class PublicUpdateMetadataClient {
    suspend fun latest(): UpdateManifest = fetchUpdate("update.json") { parseUpdateManifest(it.bytes()) }
}
