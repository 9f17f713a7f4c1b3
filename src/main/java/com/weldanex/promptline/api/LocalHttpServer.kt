/*
 * Runs a small HTTP/1.x server on a bound socket that serves up to 16 connections at once, parses
 * one request per connection into an ApiRequest, and writes the dispatcher's JSON result back with
 * Connection: close. The accept coroutine takes a semaphore permit before each accept and hands
 * the socket to a child coroutine, which releases the permit and removes the socket from the
 * tracked set when it finishes. respond reads the request through line and copy and turns any
 * non-cancellation failure into a JSON error. close shuts the listening socket first so a blocked
 * accept throws and the loop ends, then closes live connections.
 */
package com.weldanex.promptline.api

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class LocalHttpServer(
    private val scope: CoroutineScope,
    host: String,
    port: Int,
    private val dispatch: suspend (ApiRequest) -> JsonElement,
) : AutoCloseable {
    private val server = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getByName(host), port))
    }
    /**
     * The permit is taken before accept, so a seventeenth client waits unaccepted until a
     * connection finishes.
     */
    private val clients = Semaphore(16)
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    private val accept = scope.launch(Dispatchers.IO) {
        while (isActive) {
            if (server.isClosed) return@launch
            // Each permit is returned exactly once: in the catch below if accept fails, otherwise
            // in the child's finally.
            clients.acquire()
            val socket = try {
                server.accept()
            } catch (_: IOException) {
                // accept throws once the listening socket is closed, so the permit taken for this
                // pass is given back before leaving the loop.
                clients.release()
                break
            }
            sockets += socket
            launch {
                try {
                    socket.use { respond(it) }
                } catch (_: IOException) {
                    // I/O failures just end this connection
                } finally {
                    sockets -= socket
                    clients.release()
                }
            }.invokeOnCompletion { socket.close() }
        }
    }

    /**
     * Reports the port actually bound, which is the system-chosen one when 0 was passed.
     */
    val port: Int get() = server.localPort

    private suspend fun respond(socket: Socket) {
        // A stalled read throws a timeout exception, which the catch below turns into a 400 reply.
        socket.soTimeout = 30_000
        val response = try {
            val input = BufferedInputStream(socket.getInputStream())
            val parts = line(input).split(' ')
            // The request line must be exactly three tokens, as in "GET /items?a=1 HTTP/1.1".
            require(parts.size == 3 && parts[2].startsWith("HTTP/1.")) { "Invalid request" }
            var headerBytes = 0
            val headers = buildMap {
                while (true) {
                    val header = line(input)
                    if (header.isEmpty()) break
                    headerBytes += header.length
                    // Only header characters count toward the 32 KB cap.
                    require(headerBytes <= 32 * 1024 && ':' in header) { "Invalid headers" }
                    val name = header.substringBefore(':').lowercase()
                    // Names are lowercased first, so "Host" and "host" count as duplicates.
                    require(name !in this) { "Duplicate header" }
                    put(name, header.substringAfter(':').trim())
                }
            }
            val bodyBuffer = ByteArrayOutputStream()
            val chunked = headers["transfer-encoding"]?.lowercase() == "chunked"
            require(!headers.containsKey("transfer-encoding") || chunked) { "Unsupported transfer encoding" }
            // Rejecting both headers leaves one unambiguous body length.
            require(!chunked || !headers.containsKey("content-length")) { "Ambiguous request length" }
            if (chunked) {
                while (true) {
                    // Chunk extensions are dropped, so "1a;x=y" gives 26; a non-hex size throws
                    // and becomes a 400.
                    val size = line(input).substringBefore(';').toInt(16)
                    // The running total is checked before each chunk is read, so the buffer never
                    // passes 40 MB.
                    require(size >= 0 && bodyBuffer.size().toLong() + size <= MAX_BODY) { "Request exceeds 40 MB" }
                    if (size == 0) break
                    input.copy(bodyBuffer, size)
                    require(line(input).isEmpty()) { "Invalid chunk" }
                }
                // After the zero-size chunk the next line must be empty, since trailers are
                // rejected.
                require(line(input).isEmpty()) { "Trailers are unsupported" }
            } else {
                // A missing Content-Length means an empty body.
                val length = headers["content-length"]?.toLong() ?: 0L
                require(length in 0..MAX_BODY) { "Request exceeds 40 MB" }
                input.copy(bodyBuffer, length.toInt())
            }
            val body = bodyBuffer.toString("UTF-8")
            // "a=1&b" maps a to "1" and b to ""; a repeated key keeps its last value.
            val query = parts[1].substringAfter('?', "").split('&').filter(String::isNotEmpty)
                .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
            // Trailing slashes are trimmed, so "/items/" becomes "/items" and "/" stays "/".
            val path = parts[1].substringBefore('?').trimEnd('/').ifBlank { "/" }
            // A JSON body that is not an object throws and becomes a 400.
            val json = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
            200 to dispatch(ApiRequest(parts[0], path, query, json, socket.inetAddress.isLoopbackAddress))
        } catch (exception: CancellationException) {
            // Cancellation propagates so shutdown is not reported to the client as a request
            // error.
            throw exception
        } catch (exception: Exception) {
            ((exception as? ApiError)?.status ?: 400) to buildJsonObject {
                put("error", exception.message ?: "Request failed")
            }
        }
        val body = response.second.toString().toByteArray()
        val reason = when (response.first) {
            200 -> ""
            403 -> "Forbidden"
            404 -> "Not Found"
            else -> "Bad Request"
        }
        val output = socket.getOutputStream()
        output.write(
            (
                "HTTP/1.1 ${response.first} $reason\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " +
                    "${body.size}\r\nConnection: close\r\n\r\n"
                ).toByteArray(),
        )
        output.write(body)
        output.flush()
    }

    /**
     * Reads bytes up to LF, drops every CR, and fails past 8192 bytes or at end of stream.
     */
    private fun line(input: BufferedInputStream): String {
        val bytes = ByteArrayOutputStream()
        while (true) {
            val byte = input.read()
            require(byte >= 0) { "Unexpected end of request" }
            if (byte == '\n'.code) return bytes.toString("US-ASCII")
            require(bytes.size() < 8192) { "Header is too long" }
            if (byte != '\r'.code) bytes.write(byte)
        }
    }

    /**
     * Reads exactly length bytes in pieces of at most 8 KB and fails if the stream ends first.
     */
    private fun BufferedInputStream.copy(output: ByteArrayOutputStream, length: Int) {
        var remaining = length
        val buffer = ByteArray(8192)
        while (remaining > 0) {
            val count = read(buffer, 0, minOf(buffer.size, remaining))
            require(count > 0) { "Unexpected end of body" }
            output.write(buffer, 0, count)
            remaining -= count
        }
    }

    companion object {
        private const val MAX_BODY = 40L * 1024 * 1024

        fun decode(value: String): String = URLDecoder.decode(value, "UTF-8")
    }

    override fun close() {
        server.close()
        accept.cancel()
        // Each close is wrapped so one failing socket does not stop the rest from closing.
        sockets.forEach { socket -> runCatching { socket.close() } }
    }
}
