// A stand-in for the model server behind the AI calls, which can't be had here: an OpenAI-compatible
// chat endpoint on loopback that streams an answer computed from the request. It is not a model.
package com.altatix.stubs

import com.altatix.client.Json
import com.fasterxml.jackson.databind.JsonNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** Serves `POST /v1/chat/completions` with `stream: true` as server-sent events on [port] (0: any free one). */
class ModelServer(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The base URL to hand to the model settings. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/v1"

    init {
        server.createContext("/v1/chat/completions", ::answer)
        server.start()
    }

    private fun answer(exchange: HttpExchange) = try {
        val messages = Json.mapper.readTree(exchange.requestBody)["messages"]
        fun said(role: String) = messages.filter { it["role"].asText() == role }.joinToString("\n") { text(it["content"]) }
        val system = said("system")
        val user = said("user")
        val answer = if ("JSON" in system) merge(user) else message(user)
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        val half = answer.length / 2
        val events = listOf(chunk(answer.take(half), null), chunk(answer.drop(half), null), chunk(null, "stop"))
        exchange.responseBody.write((events.joinToString("") { "data: $it\n\n" } + "data: [DONE]\n\n").toByteArray())
    } finally {
        exchange.close()
    }

    /** The lines under `Ours:`, then those under `Theirs:` that ours lacks, as JSON. */
    private fun merge(user: String): String {
        val lines = user.lines()
        val ours = lines.indexOf("Ours:")
        val theirs = lines.indexOf("Theirs:")
        val end = (theirs + 1 until lines.size).firstOrNull { lines[it].startsWith("File around") || lines[it].startsWith("(The file") }
            ?: lines.size
        val own = lines.subList(ours + 1, theirs).dropLast(1)
        val other = lines.subList(theirs + 1, end).dropLast(1).filter { it !in own }
        val text = (own + other).joinToString("") { it + "\n" }
        return Json.mapper.writeValueAsString(mapOf("text" to text, "why" to "Ours keeps its lines and theirs adds ${other.size} more."))
    }

    /** A subject naming the digest's files, then a bullet a file. */
    private fun message(user: String): String {
        val files = user.lines().mapNotNull { HEADER.matchEntire(it)?.groupValues }
        return "Change " + files.joinToString(" and ") { it[1] } + "\n\n" + files.joinToString("\n") { "- ${it[1]} (${it[2]})" }
    }

    private fun text(content: JsonNode): String =
        if (content.isArray) content.joinToString("") { it["text"]?.asText().orEmpty() } else content.asText()

    private fun chunk(content: String?, finish: String?): String =
        Json.mapper.writeValueAsString(
            mapOf(
                "id" to "stand-in", "object" to "chat.completion.chunk", "created" to 0, "model" to "stand-in",
                "choices" to listOf(
                    mapOf<String, Any?>("index" to 0, "delta" to (content?.let { mapOf("content" to it) } ?: emptyMap()), "finish_reason" to finish),
                ),
            ),
        )

    override fun close() = server.stop(0)

    private companion object {
        val HEADER = Regex("### (.+) \\((\\w+)\\)")
    }
}

/** Starts the stand-in on the port given (0 when none) and prints its base URL. */
fun main(args: Array<String>) {
    println(ModelServer(args.firstOrNull()?.toInt() ?: 0).baseUrl)
}
