/*
 * Models each outcome of sending a report: stored with an id and URL, an update required for a
 * version, not attempted, or a failure that exposes a readable reason and, for generic errors
 * only, possibly a cause.
 */
package org.jetbrains.diogen.sdk.report

sealed interface SendResult {
    data class Stored(val reportId: Long, val url: String) : SendResult

    data class UpdateRequired(val version: String) : SendResult

    sealed interface Failed : SendResult {
        val reason: String
        val cause: Throwable?

        data class NotAccepted(val status: Int, val body: String) : Failed {
            override val reason: String get() = "HTTP $status: $body"
            override val cause: Throwable? get() = null
        }
        data object TooLarge : Failed {
            const val MAX_BODY_BYTES: Int = 100 * 1024 * 1024
            /**
             * Shifting right by 20 divides by 1024 * 1024, so the message reads 100 MiB.
             */
            override val reason: String get() = "the report is larger than ${MAX_BODY_BYTES shr 20} MiB compressed"
            override val cause: Throwable? get() = null
        }
        data class Invalid(override val reason: String) : Failed {
            override val cause: Throwable? get() = null
        }
        data class GenericError(override val reason: String, override val cause: Throwable? = null): Failed
    }

    data object NotAttempted : SendResult
}
