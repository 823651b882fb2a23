/*
 * Stand-in for the report service, which can't be had here: a small local server that takes the
 * reports ReportSender uploads, keeps them in memory and shows them as plain text.
 *
 * Usage: ReportServiceStub <port> [--max-body-bytes <n>] [--min-build <build>]
 *
 * POST (any path): 413 when the body as received is larger than --max-body-bytes (default 100 MiB);
 * 400 naming what is missing when app.build or error.stacktrace is absent; "update <min>" when the
 * build part of app.build is older than --min-build; otherwise the report's new id (1, 2, ...).
 * GET /report/<id>: the stored report as plain text; 404 for an unknown id.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.GZIPInputStream

private class StoredReport(val fields: List<Pair<String, String>>, val attachments: List<Pair<String, ByteArray>>)

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull()
        ?: error("usage: ReportServiceStub <port> [--max-body-bytes <n>] [--min-build <build>]")
    val options = args.drop(1).chunked(2).associate { (name, value) -> name to value }
    val maxBodyBytes = options["--max-body-bytes"]?.toInt() ?: (100 * 1024 * 1024)
    val minBuild = options["--min-build"]
    val reports = ConcurrentHashMap<Long, StoredReport>()
    val lastId = AtomicLong()

    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/") { exchange ->
        exchange.use {
            when (exchange.requestMethod) {
                "POST" -> {
                    val received = exchange.requestBody.readNBytes(maxBodyBytes + 1)
                    if (received.size > maxBodyBytes) {
                        exchange.requestBody.transferTo(OutputStream.nullOutputStream())
                        return@use exchange.reply(413, "the report is larger than $maxBodyBytes bytes")
                    }
                    val gzip = exchange.requestHeaders.getFirst("Content-Encoding") == "gzip"
                    val report = parseForm(if (gzip) GZIPInputStream(received.inputStream()).readBytes() else received)
                    val fields = report.fields.toMap()
                    val missing = listOf("app.build", "error.stacktrace").filter { it !in fields }
                    val build = fields["app.build"]?.substringAfter('-')
                    when {
                        missing.isNotEmpty() -> exchange.reply(400, "missing ${missing.joinToString()}")
                        minBuild != null && isOlder(build!!, minBuild) -> exchange.reply(200, "update $minBuild")
                        else -> lastId.incrementAndGet().let { reports[it] = report; exchange.reply(200, "$it") }
                    }
                }
                "GET" -> {
                    val report = exchange.requestURI.path.removePrefix("/report/").toLongOrNull()?.let(reports::get)
                        ?: return@use exchange.reply(404, "no such report")
                    exchange.reply(200, buildString {
                        report.fields.forEach { (key, value) -> append("$key: $value\n") }
                        report.attachments.forEach { (name, bytes) ->
                            append("\nattachment $name (${bytes.size} bytes):\n${bytes.toString(Charsets.UTF_8)}\n")
                        }
                    })
                }
                else -> exchange.reply(405, "POST a report or GET /report/<id>")
            }
        }
    }
    server.start()
    println("report service stub listening on http://127.0.0.1:${server.address.port}/")
}

private fun HttpExchange.reply(status: Int, text: String) {
    val bytes = text.toByteArray()
    responseHeaders["Content-Type"] = "text/plain; charset=utf-8"
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.write(bytes)
}

/** Form fields in order; each attachment.name is paired with the Base64 attachment.value after it. */
private fun parseForm(body: ByteArray): StoredReport {
    val fields = mutableListOf<Pair<String, String>>()
    val attachments = mutableListOf<Pair<String, ByteArray>>()
    var attachmentName: String? = null
    for (pair in body.toString(Charsets.US_ASCII).split('&').filter { it.isNotEmpty() }) {
        val key = URLDecoder.decode(pair.substringBefore('='), Charsets.UTF_8)
        val value = URLDecoder.decode(pair.substringAfter('=', ""), Charsets.UTF_8)
        when (key) {
            "attachment.name" -> attachmentName = value
            "attachment.value" -> attachments += (attachmentName ?: "") to Base64.getDecoder().decode(value)
            else -> fields += key to value
        }
    }
    return StoredReport(fields, attachments)
}

/** Compares the dot-separated numbers before any '-' suffix; a part that isn't a number, such as SNAPSHOT, is newest. */
private fun isOlder(build: String, minBuild: String): Boolean {
    fun parts(version: String) = version.substringBefore('-').split('.').map { it.toLongOrNull() ?: Long.MAX_VALUE }
    val (have, want) = parts(build) to parts(minBuild)
    for (i in 0 until maxOf(have.size, want.size)) {
        val (a, b) = have.getOrElse(i) { 0 } to want.getOrElse(i) { 0 }
        if (a != b) return a < b
    }
    return false
}
