package org.jetbrains.diogen.sdk.sender

import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeoutException
import org.jetbrains.diogen.sdk.report.SendResult

/**
 * These texts become GenericError messages and repeat the wording in the toSendResult
 * documentation, so change both together.
 */
private const val TIMED_OUT = "no response within the timeout"
private const val CANCELLED = "the send was cancelled or the sender is closed"

/**
 * Maps request-path `Throwable`s to the SDK's own [SendResult] vocabulary:
 * - [EncodingStopped] → [SendResult.NotAttempted];
 * - [ReportTooLarge] → [SendResult.Failed.TooLarge];
 * - [TimeoutException] → [SendResult.Failed.GenericError] (no response within the timeout);
 * - [InterruptedException] → [SendResult.Failed.GenericError] (the send was cancelled or the sender is closed);
 * - any other [Throwable] → [SendResult.Failed.GenericError].
 */
internal fun Throwable.toSendResult(): SendResult = when (this) {
    is EncodingStopped -> SendResult.NotAttempted
    is ReportTooLarge -> SendResult.Failed.TooLarge
    is TimeoutException -> SendResult.Failed.GenericError(TIMED_OUT, this)
    is InterruptedException -> SendResult.Failed.GenericError(CANCELLED, this)
    else -> SendResult.Failed.GenericError("request failed: $this", this)
}

/**
 * The chunk size for reading and writing streams.
 */
private const val CHUNK_SIZE = 65536

/**
 * Milliseconds remaining until [end]; negative once it has passed.
 */
internal fun millisUntil(end: Instant): Long = Duration.between(Instant.now(), end).toMillis()

/**
 * [Duration.toMillis], clamped to [Long.MAX_VALUE] when the duration is too large to represent in milliseconds.
 */
internal fun Duration.toMillisOrMax(): Long = try {
    // Duration.toMillis throws ArithmeticException when the millisecond count overflows a Long,
    // for example with Duration.ofSeconds(Long.MAX_VALUE).
    toMillis()
} catch (e: ArithmeticException) {
    // An oversized duration still yields a usable Long millisecond count instead of an exception.
    Long.MAX_VALUE
}
