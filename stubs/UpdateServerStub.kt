// Stand-in for the app's update server, which can't be had here. It serves, on localhost, the files
// of the folder it is given: GET /update.json is the folder's update.json (the update's description,
// naming the package file in "apkUrl") with "sizeBytes" and "sha256" computed from that package file
// at each request; any other GET /<name> is that file of the folder. Tests start it in-process on a
// free port; main(folder, port = 8080) runs it alone.
package ru.calrabex.diary.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class UpdateServerStub(private val folder: File, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The value for the app's "diary.updates.server" setting. */
    val address: String get() = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val name = it.requestURI.path.removePrefix("/")
                val file = File(folder, name).takeIf { file -> '/' !in name && file.isFile }
                val body = when {
                    file == null -> null
                    name == "update.json" -> manifest(file)
                    else -> file.readBytes()
                }
                if (body == null) it.sendResponseHeaders(404, -1)
                else {
                    it.sendResponseHeaders(200, body.size.toLong())
                    it.responseBody.write(body)
                }
            }
        }
        server.start()
    }

    private fun manifest(description: File): ByteArray {
        val fields = Json.parseToJsonElement(description.readText()).jsonObject
        val apk = File(folder, fields.getValue("apkUrl").jsonPrimitive.content).readBytes()
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        return JsonObject(fields + mapOf("sizeBytes" to JsonPrimitive(apk.size), "sha256" to JsonPrimitive(sha256)))
            .toString().toByteArray()
    }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    val stub = UpdateServerStub(File(args[0]), args.getOrNull(1)?.toInt() ?: 8080)
    println("Update server stand-in at ${stub.address} serving ${args[0]}")
}
