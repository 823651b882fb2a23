package org.jetbrains.diogen.sdk.report

import java.io.OutputStream

/**
 * A diagnostic report: the stack trace and context of one failure plus optional [attachments].
 * Build one with [newBuilder].
 *
 * Property keys may contain only ASCII letters, digits, `.`, `_` and `-`, and must not be one of the
 * keys set by the SDK itself.
 */
public class DiogenReport private constructor(
    private val productCode: String,
    private val build: String,
    internal val productName: String,
    private val integrationTests: Boolean,
    /** The report's properties, in the order they were added. */
    public val properties: List<Pair<String, String>>,
    /** The error message, if any. */
    public val message: String?,
    /** The full stack trace of the error. */
    public val stacktrace: String,
    public val attachments: List<Attachment>,
    internal val validationError: String?,
) {
    /** The derived `app.build`; [INT_TESTS_APP_BUILD_PREFIX] is prepended for integration-test builds. */
    public val appBuild: String =
        (if (integrationTests) INT_TESTS_APP_BUILD_PREFIX else "") + "$productCode-$build"

    /** The report itself if it is valid, otherwise throws [IllegalArgumentException] with the details. */
    public fun validated(): DiogenReport = also { validationError?.let { require(false) { it } } }

    /** Validates this report and writes it to [out]. */
    public fun writeTo(out: OutputStream) {
        // validated() runs before encoding, so an invalid report throws IllegalArgumentException
        // before any byte reaches out.
        ReportEncoder.encode(validated(), out)
    }

    /**
     * The constructor is internal, so callers get a builder through newBuilder or diogenReport.
     */
    public class Builder internal constructor(
        private val productCode: String,
        private val build: String,
        private val productName: String,
        private val stacktrace: String,
        message: String?,
        private val integrationTests: Boolean,
    ) {
        /**
         * An empty message becomes null, so message is either null or non-empty; a whitespace-only
         * message is kept.
         */
        private val message: String? = message?.takeIf { it.isNotEmpty() }
        private val properties = mutableListOf<Pair<String, String>>()
        private val attachments = mutableListOf<Attachment>()

        /** Adds a property; null and empty values are ignored. Keys must be valid - see [DiogenReport]. */
        public fun property(key: String, value: String?): Builder = apply {
            // Keys are not checked here. Invalid or reserved ones are recorded by build and
            // surface only in validated(). Repeated keys are all kept, in order.
            if (!value.isNullOrEmpty()) properties += key to value
        }

        /** Adds several properties at once; null and empty values are ignored. */
        public fun properties(values: Iterable<Pair<String, String>>): Builder = apply {
            values.forEach { (key, value) -> property(key, value) }
        }

        /** Adds an attachment - logs or any auxiliary file. */
        public fun attach(attachment: Attachment): Builder = apply { attachments += attachment }

        /** Builds a [DiogenReport]. Check [DiogenReport.validated] before sending it. */
        public fun build(): DiogenReport {
            // build never throws. Every problem is collected and joined with "; ", e.g. "product
            // name is empty; no error stacktrace", and a valid report stores null.
            val errors = buildList {
                appBuildError(productCode, build)?.let(::add)
                if (productName.isBlank()) add("product name is empty")
                if (stacktrace.isBlank()) add("no error stacktrace")
                // distinct reports a reserved key once, however often it was added.
                properties.map(Pair<String, String>::first)
                    .filter(RESERVED_KEYS::contains).distinct()
                    .forEach { add("property '$it' is set by the SDK, use the Builder for it") }
                // Every reserved key matches VALID_PROPERTY_KEY, so no key is reported by both
                // checks.
                properties.map(Pair<String, String>::first)
                    .filterNot(VALID_PROPERTY_KEY::matches).distinct()
                    .forEach { add("property key '$it' may contain only ASCII letters, digits, '.', '_' and '-'") }
                // Only an empty name is flagged; a blank one passes.
                if (attachments.any { it.name.isEmpty() }) add("attachment with an empty name")
            }
            // The lists are copied, so later builder calls leave this report unchanged.
            return DiogenReport(
                productCode, build, productName, integrationTests,
                properties.toList(), message, stacktrace, attachments.toList(),
                errors.joinToString("; ").takeIf { errors.isNotEmpty() },
            )
        }
    }

    public companion object {
        /** Prefix of `app.build` for integration-test builds. */
        public const val INT_TESTS_APP_BUILD_PREFIX: String = "INT_TESTS_"

        /**
         * Starts building a [DiogenReport].
         *
         * @param productCode identifies the product; the first part of `app.build`
         * @param build the product's build; the second part of `app.build`
         * @param productName human-readable product name
         * @param stacktrace the full stack trace of the error
         * @param message the error message; an empty one is ignored
         * @param integrationTests whether the build is a special one for integration tests
         */
        @JvmOverloads
        @JvmStatic
        public fun newBuilder(
            productCode: String,
            build: String,
            productName: String,
            stacktrace: String,
            message: String? = null,
            integrationTests: Boolean = false,
        ): Builder =
            Builder(productCode, build, productName, stacktrace, message, integrationTests)

        /** Same as above, with [stacktrace] taken from [throwable]. */
        @JvmOverloads
        @JvmStatic
        public fun newBuilder(
            productCode: String,
            build: String,
            productName: String,
            throwable: Throwable,
            message: String? = null,
            integrationTests: Boolean = false,
        ): Builder = newBuilder(
            productCode, build, productName,
            throwable.stackTraceToString(), message, integrationTests,
        )
    }
}
