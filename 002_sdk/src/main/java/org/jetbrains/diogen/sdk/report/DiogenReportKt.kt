@file:JvmName("DiogenReportKt")

package org.jetbrains.diogen.sdk.report

/**
 * The whole key must match, and `+` rejects an empty key, so a property added with key "" fails
 * validation.
 */
internal val VALID_PROPERTY_KEY = Regex("[A-Za-z0-9._-]+")

/**
 * These are keys the SDK writes itself; build flags any user property with one of these names.
 */
internal val RESERVED_KEYS = setOf(
    "app.build", "app.name", "error.message",
    "error.stacktrace", "attachment.name", "attachment.value",
)

/** Builds a [DiogenReport], applying [block] to its builder - see [DiogenReport.newBuilder] for the parameters. */
public inline fun diogenReport(
    productCode: String,
    build: String,
    productName: String,
    throwable: Throwable,
    message: String? = null,
    integrationTests: Boolean = false,
    block: DiogenReport.Builder.() -> Unit = {},
): DiogenReport =
    DiogenReport.newBuilder(productCode, build, productName, throwable, message, integrationTests)
        .apply(block).build()

/** Same as above, with the stack trace given directly as [stacktrace]. */
public inline fun diogenReport(
    productCode: String,
    build: String,
    productName: String,
    stacktrace: String,
    message: String? = null,
    integrationTests: Boolean = false,
    block: DiogenReport.Builder.() -> Unit = {},
): DiogenReport =
    DiogenReport.newBuilder(productCode, build, productName, stacktrace, message, integrationTests)
        .apply(block).build()
