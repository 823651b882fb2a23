/*
 * Runs ReportSender against a JDK HttpServer on the loopback address. It checks the result
 * returned for each report, the form and headers that reach the server, and the behavior with a
 * body limit, a silent peer, a huge timeout and a closed sender. ResponseParser is also tested
 * directly on status codes and bodies.
 */
package org.jetbrains.diogen.sdk.sender

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.jetbrains.diogen.sdk.report.DiogenReport
import org.jetbrains.diogen.sdk.report.ResponseParser
import org.jetbrains.diogen.sdk.report.SendResult
import org.jetbrains.diogen.sdk.report.decodeForm
import org.jetbrains.diogen.sdk.report.diogenReport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ReportSenderTest {
    /**
     * The message doubles as the id the test service answers with, and the one-part build "1"
     * makes a report invalid.
     */
    private fun report(message: String, build: String = "1.0") = diogenReport("EX", build, "Example", "trace", message)

    private fun sender(endpoint: URI, configure: ReportSender.Builder.() -> Unit = {}) =
        ReportSender.newBuilder().endpoint(endpoint).diogenUrl("http://viewer/").apply(configure).build()

    /** Answers each report with the id its message names, and keeps the form and headers it received. */
    private fun <T> withService(block: (URI, List<Pair<Map<String, String>, List<Pair<String, String>>>>) -> T): T {
        // The server's handler thread appends while the test thread reads, so the list must
        // tolerate concurrent access.
        val received = CopyOnWriteArrayList<Pair<Map<String, String>, List<Pair<String, String>>>>()
        // Port 0 lets the system pick a free port, which server.address.port reads back.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val form = decodeForm(exchange.requestBody.readBytes())
            // single() expects exactly one value per header name.
            received += exchange.requestHeaders.mapValues { it.value.single() } to form
            // The body is the decoded error.message, so report("7") is answered "7" and stored as
            // id 7.
            val answer = form.toMap().getValue("error.message").toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
        try {
            // The endpoint path /submit is handled because the context "/" matches every path.
            return block(URI("http://127.0.0.1:${server.address.port}/submit"), received)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `each report gets its result in order and an invalid one is never sent`() = withService { endpoint, received ->
        val results = sender(endpoint) { userAgent("test-agent") }.use {
            // The results follow argument order. The received messages are sorted because requests
            // may arrive in any order, and the invalid report never arrives.
            it.send(report("7"), report("8", build = "1"), report("9"))
        }

        // The URL is diogenUrl followed by "report/" and the id.
        assertEquals(SendResult.Stored(7, "http://viewer/report/7"), results[0])
        assertEquals(SendResult.Failed.Invalid::class, results[1]::class)
        assertEquals(SendResult.Stored(9, "http://viewer/report/9"), results[2])
        assertEquals(listOf("7", "9"), received.map { it.second.toMap()["error.message"] }.sortedBy { it })
        val headers = received.first().first
        // The JDK server stores header names with only the first letter upper case, hence
        // "Content-encoding".
        assertEquals("gzip", headers["Content-encoding"])
        assertEquals("test-agent", headers["User-agent"])
    }

    @Test
    fun `responses map to results`() {
        // A 200 body is trimmed and read as the id, and "update <v>" asks for version v. A 413 is
        // TooLarge, other statuses keep the status and the trimmed body, and an id of 0 is not
        // accepted.
        assertEquals(SendResult.Stored(42, "http://d/report/42"), ResponseParser.parse(200, " 42\n", "http://d/"))
        assertEquals(SendResult.UpdateRequired("2.0"), ResponseParser.parse(200, "update 2.0"))
        assertEquals(SendResult.Failed.TooLarge, ResponseParser.parse(413, ""))
        assertEquals(SendResult.Failed.NotAccepted(500, "oops"), ResponseParser.parse(500, "oops\n"))
        assertEquals(SendResult.Failed.NotAccepted(200, "0"), ResponseParser.parse(200, "0"))
    }

    @Test
    fun `a body past the sender's limit is too large and not sent`() = withService { endpoint, received ->
        val results = sender(endpoint) { maxBodyBytes = 10 }.use { it.send(report("1")) }

        // A gzip stream alone has 18 bytes of header and trailer, so any body exceeds 10 bytes and
        // nothing is sent.
        assertEquals(listOf(SendResult.Failed.TooLarge), results)
        assertEquals(0, received.size)
    }

    @Test
    fun `a silent service gives a generic error and a report without a slot is not attempted`() {
        // Nobody accepts from this socket, so a connection waits in its backlog without an answer
        // until the 500 ms timeout. With one slot, the other report gets NotAttempted; results are
        // sorted by class name because either report may take the slot.
        ServerSocket(0, 10, InetAddress.getLoopbackAddress()).use { silent ->
            val results = sender(URI("http://127.0.0.1:${silent.localPort}/")) {
                maxConcurrentReports(1)
                requestTimeout(Duration.ofMillis(500))
            }.use { it.send(report("1"), report("2")) }

            assertEquals(
                listOf(SendResult.Failed.GenericError::class, SendResult.NotAttempted::class),
                results.map { it::class }.sortedBy { it.simpleName },
            )
        }
    }

    @Test
    fun `a request timeout too long for an instant still sends`() = withService { endpoint, _ ->
        val results = sender(endpoint) { requestTimeout(Duration.ofSeconds(Long.MAX_VALUE)) }.use { it.send(report("3")) }

        // A timeout of Long.MAX_VALUE seconds can't be added to an Instant, yet the send still
        // gets its stored result.
        assertEquals(listOf(SendResult.Stored(3, "http://viewer/report/3")), results)
    }

    @Test
    fun `a closed sender sends nothing`() = withService { endpoint, received ->
        val sender = sender(endpoint)
        sender.close()

        val result = sender.send(report("1")).single()

        // Closing before send gives a Failed result with this reason, and no request reaches the
        // server.
        assertEquals("the send was cancelled or the sender is closed", (result as SendResult.Failed).reason)
        assertEquals(0, received.size)
    }
}
