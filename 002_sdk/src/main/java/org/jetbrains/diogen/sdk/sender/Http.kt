/*
 * POSTs pre-split byte chunks with the JDK HttpClient under one absolute deadline: the deadline is
 * checked before building the request and again before blocking, and the async exchange is
 * cancelled on every exit, including timeout.
 */
package org.jetbrains.diogen.sdk.sender

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpRequest.BodyPublishers.ofByteArrays
import java.net.http.HttpResponse
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeoutException

/**
 * POSTs [body] with [headers] and waits for the whole response until [deadline].
 * The pending exchange is cancelled when this returns or throws.
 */
internal fun HttpClient.post(
    uri: URI,
    headers: Map<String, String>,
    body: List<ByteArray>,
    deadline: Instant,
): HttpResponse<String> {
    if (!deadline.isAfter(Instant.now())) throw TimeoutException("request deadline exceeded")

    val request = HttpRequest
        .newBuilder(uri)
        .POST(ofByteArrays(body).let { BodyPublishers.fromPublisher(it, body.sumOf { chunk -> chunk.size.toLong() }) })
        .apply {
            for ((k, v) in headers) {
                header(k, v)
            }
        }
        .build()

    val exchange = this.sendAsync(request, HttpResponse.BodyHandlers.ofString())
    try {
        val remaining = Duration.between(Instant.now(), deadline).toMillis()
        // A deadline that passes while the request is being built still ends as TimeoutException.
        if (remaining <= 0) throw TimeoutException("request deadline exceeded")
        return exchange.get(remaining, MILLISECONDS)
    } catch (e: ExecutionException) {
        // Rethrows the underlying failure, for example an IOException, rather than the
        // ExecutionException wrapper.
        throw e.cause ?: e
    } finally {
        exchange.cancel(true)
    }
}
