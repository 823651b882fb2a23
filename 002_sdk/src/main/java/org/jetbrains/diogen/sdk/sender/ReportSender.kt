package org.jetbrains.diogen.sdk.sender

import java.net.URI
import java.net.URISyntaxException
import java.net.http.HttpClient
import java.time.Duration
import java.time.Instant
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.comparisons.minOf
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import kotlin.jvm.Throws
import kotlin.jvm.Volatile
import org.jetbrains.diogen.sdk.report.DiogenReport
import org.jetbrains.diogen.sdk.report.ResponseParser
import org.jetbrains.diogen.sdk.report.SendResult

/**
 * Uploads [DiogenReport]s to the Diogen API.
 *
 * Each report is gzip-compressed and streamed into a bounded in-memory buffer, then posted
 * as a form-urlencoded body. Concurrency is capped to bound memory: only
 * `maxConcurrentReports` reports are encoded and uploaded at once.
 *
 * Create via [newBuilder], use, then [close] (or try-with-resources).
 */
class ReportSender private constructor(
    private val client: HttpClient,
    private val ownsClient: Boolean,
    private val endpoint: URI,
    private val headers: Map<String, String>,
    private val diogenUrl: String,
    private val requestTimeout: Duration,
    private val maxBodyBytes: Int,
    maxConcurrentReports: Int,
) : AutoCloseable {

    /**
     * Single executor: every report runs as a task here.
     * Virtual threads, so reports waiting for a slot cost almost no memory;
     * the fair [slots] semaphore bounds concurrent work.
     */
    private val tasks: ExecutorService = Executors.newVirtualThreadPerTaskExecutor()

    /**
     * Fair permits bounding how many reports encode and upload at once,
     * handed out in arrival order.
     */
    private val slots = Semaphore(maxConcurrentReports, true)

    /**
     * Send each report, block for all results, and return them in a list.
     *
     * Per-report failures, interruption and a closed sender become [SendResult] entries.
     *
     * A report whose metadata is unusable is reported as [SendResult.Failed.Invalid] and sent nothing.
     * After timeout or interruption, pending reports complete with [SendResult.Failed.GenericError]
     * (or [SendResult.NotAttempted] if they never reached sending).
     *
     * @param timeout overall deadline for the batch, including waiting for a slot;
     *  defaults to the configured `requestTimeout`.
     */
    @JvmOverloads
    fun send(reports: Iterable<DiogenReport>, timeout: Duration = requestTimeout): List<SendResult> {
        // A negative timeout is clamped to zero, so the deadline becomes now and no report waits
        // for a slot. For example, a 90 s timeout sets end to now plus 90,000 ms.
        val end = Instant.now().plusMillis(timeout.toMillisOrMax().coerceAtLeast(0))
        val cancelled = AtomicBoolean() // set when a task is interrupted; queued reports then skip encoding
        // map keeps input order, so the returned list lines up index for index with the reports
        // passed in.
        val reportTaskList = reports.map { ReportTask(it, end, cancelled) } // one per report, in order
        // Pre-resolved tasks never start; don't submit them. State is read from tasks directly.
        val valid = reportTaskList.filter { it.state is TaskState.Running }

        var callerInterrupted = false
        try {
            // The timed invokeAll cancels, and so interrupts, tasks still unfinished at the
            // deadline. Its futures are ignored because each result is read from the task state
            // instead.
            tasks.invokeAll(valid, millisUntil(end).coerceAtLeast(0), TimeUnit.MILLISECONDS)
        } catch (e: RejectedExecutionException) {
            // Sender closed: return what completed, the rest as cancelled.
            return reportTaskList.map { task ->
                (task.state as? TaskState.Done)?.result
                    ?: SendResult.Failed.GenericError(CANCELLED, e)
            }
        } catch (e: InterruptedException) {
            // Restore the interrupt flag; unfinished reports are reported below.
            Thread.currentThread().interrupt()
            // This flag only changes the error text for reports that were still sending.
            callerInterrupted = true
        }
        // Phase is compared by declaration order, so WAITING and ENCODING must stay declared
        // before SENDING for the NotAttempted split to hold.
        return reportTaskList.map { task ->
            when (val state = task.state) {
                is TaskState.Done -> state.result
                // Still running when the batch ended: encoding was cancelled, or its upload
                // didn't come back before the deadline.
                is TaskState.Running -> if (state.phase < Phase.SENDING) SendResult.NotAttempted
                else SendResult.Failed.GenericError(
                    if (callerInterrupted) CANCELLED
                    else TIMED_OUT,
                )
            }
        }
    }

    /** Vararg convenience for [send] with the configured request timeout. */
    fun send(vararg reports: DiogenReport): List<SendResult> = send(reports.asList())

    /**
     * Stop running sends and shut down the executor; the HTTP client too if the sender built it itself.
     */
    override fun close() {
        // This interrupts running reports. Any later send is rejected and returns every report as
        // cancelled.
        tasks.shutdownNow()
        // A client supplied through the builder is left open for its owner.
        if (ownsClient) client.shutdownNow()
    }

    /**
     * One report moving through encode → send.
     */
    private inner class ReportTask(
        val report: DiogenReport,
        private val end: Instant,
        /** Shared by the batch; set on interrupt so queued encodes stop instead of writing then waiting. */
        private val batchCancelled: AtomicBoolean,
    ) : Callable<SendResult> {
        /**
         * Metadata-invalid reports start [TaskState.Done]; the rest start [TaskState.Running]/[Phase.WAITING].
         */
        @Volatile
        var state: TaskState =
            report.validationError?.let { TaskState.Done(SendResult.Failed.Invalid(it)) }
                ?: TaskState.Running(Phase.WAITING)
            private set

        /** Record that the per-report send has entered [phase]. */
        private fun setPhase(phase: Phase) {
            state = TaskState.Running(phase)
        }

        /** Record [result] as the final state and return it. */
        private fun finish(result: SendResult): SendResult {
            state = TaskState.Done(result)
            return result
        }

        /**
         * Never throws: every failure becomes a [SendResult].
         */
        override fun call(): SendResult = try {
            // The deadline check comes first so an expired batch never waits. The timed tryAcquire
            // honours the semaphore's fairness, so reports get slots in arrival order.
            if (millisUntil(end) > 0 && slots.tryAcquire(millisUntil(end), TimeUnit.MILLISECONDS)) {
                try {
                    // This is checked after the slot is taken so a report queued behind an
                    // interrupted one skips encoding.
                    if (batchCancelled.get()) throw EncodingStopped()
                    setPhase(Phase.ENCODING)
                    val buffer = LimitedBuffer(end, maxBodyBytes)
                    report.writeTo(buffer) // streams into the buffer
                    val body = buffer.chunks()
                    // SENDING is recorded before the interrupt check, so from here on an
                    // interruption is reported as a failed send rather than as not attempted.
                    setPhase(Phase.SENDING)
                    if (Thread.currentThread().isInterrupted) throw EncodingStopped()
                    // Never let the attempt outlive the batch's end.
                    val response = client.post(
                        endpoint, headers, body,
                        minOf(Instant.now().plusMillis(requestTimeout.toMillisOrMax()), end),
                    )
                    // This is set before parsing so an interrupt during parsing is not counted as
                    // an upload that never happened.
                    setPhase(Phase.PARSE_RESPONSE)
                    finish(ResponseParser.parse(response.statusCode(), response.body(), diogenUrl))
                } catch (e: Throwable) {
                    // An interrupted report marks the whole batch cancelled before the exception
                    // is rethrown for classification.
                    if (e is InterruptedException || Thread.currentThread().isInterrupted) {
                        batchCancelled.set(true) // stop queued reports encoding before they take a slot
                    }
                    throw e
                } finally {
                    // This is reached only after a successful tryAcquire, so permits stay balanced
                    // on success, failure and interrupt alike.
                    slots.release()
                }
            } else {
                // No slot was free before the deadline, so nothing was encoded or sent.
                finish(SendResult.NotAttempted)
            }
        } catch (e: Throwable) {
            // EncodingStopped is excluded here, so a cancellation check that fired goes through
            // toSendResult like any other work error.
            when {
                // Distinguish work stopped after interrupt from an independently thrown work error.
                (e is InterruptedException || Thread.currentThread().isInterrupted) &&
                        e !is EncodingStopped -> {
                    when (val current = state) {
                        // Never reached sending: report it as not attempted (the batch timeout may be why).
                        is TaskState.Running -> if (current.phase < Phase.SENDING) {
                            finish(SendResult.NotAttempted)
                        } else {
                            // Was sending — likely cancelled, give a meaningful cause.
                            finish(SendResult.Failed.GenericError(CANCELLED, e))
                        }
                        else -> finish(SendResult.Failed.GenericError(CANCELLED, e))
                    }
                }

                else -> finish(e.toSendResult())
            }
        }
    }

    /**
     * Configures and builds a [ReportSender]. Construct via [newBuilder]
     */
    class Builder @Throws(URISyntaxException::class) internal constructor() {
        private var endpoint = URI("https://reports.example/trackerRpc/idea/createScr")
        private var userAgent: String? = null
        private var diogenUrl: String = "https://viewer.example"
        private var maxConcurrentReports = 2
        private var requestTimeout = Duration.ofSeconds(90)

        /**
         * Preconfigured HTTP client to use.
         *
         * If not set, a fresh client is built at build().
         */
        private var httpClient: HttpClient? = null

        /**
         * Maximum size in bytes of an encoded report body.
         */
        internal var maxBodyBytes: Int = SendResult.Failed.TooLarge.MAX_BODY_BYTES

        fun endpoint(uri: URI): Builder = apply { endpoint = uri }

        /** Sets User-Agent header. */
        fun userAgent(userAgent: String): Builder = apply { this.userAgent = userAgent }

        /**
         * Base URL passed to [ResponseParser] with each response.
         */
        fun diogenUrl(url: String): Builder = apply { diogenUrl = url }

        /**
         * Max reports encoded and uploaded at once. Defaults to 2.
         */
        fun maxConcurrentReports(n: Int): Builder = apply { maxConcurrentReports = n }

        /**
         * Per-request HTTP timeout, capped by the batch deadline; also the default timeout of [send].
         * Defaults to 90 seconds.
         */
        fun requestTimeout(timeout: Duration): Builder = apply { requestTimeout = timeout }

        /**
         * Supply your own [HttpClient] rather than letting the sender build one. The sender will NOT
         * [close][ReportSender.close] a supplied client (it assumes you own it); leave this unset
         * and close the sender to have it release the internally-built client.
         */
        fun httpClient(client: HttpClient): Builder = apply { httpClient = client }

        fun build(): ReportSender {
            // A semaphore with zero permits would never grant a slot, so every report would end
            // NotAttempted.
            require(maxConcurrentReports > 0) { "maxConcurrentReports must be positive: $maxConcurrentReports" }
            // requestTimeout is also the default batch deadline, so a non-positive value would
            // leave no time to send anything.
            require(requestTimeout > Duration.ZERO) { "requestTimeout must be positive: $requestTimeout" }
            val ownsClient = httpClient == null
            // The 10 s connect timeout applies only to a client built here. A supplied client
            // keeps its own settings.
            val client = httpClient
                ?: HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
            val headers = buildMap {
                put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                // This header declares the body gzip-compressed, matching how reports are encoded
                // before upload.
                put("Content-Encoding", "gzip")
                userAgent?.let { put("User-Agent", it) }
            }
            return ReportSender(
                client, ownsClient, endpoint, headers, diogenUrl,
                requestTimeout, maxBodyBytes, maxConcurrentReports,
            )
        }
    }

    companion object {
        @JvmStatic
        @Throws(URISyntaxException::class)
        fun newBuilder(): Builder = Builder()
    }
}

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
