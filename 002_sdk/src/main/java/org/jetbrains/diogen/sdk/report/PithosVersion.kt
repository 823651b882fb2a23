/*
 * Checks a product code and a build string and returns the first problem as a message, or null
 * when both pass; the product code is checked before the build.
 */
package org.jetbrains.diogen.sdk.report

// `.` separated non-empty decimal numbers without leading zeros; the first `SNAPSHOT` counts as a number.
internal fun appBuildError(productCode: String, build: String): String? =
    when {
        productCode.isEmpty() || '-' in productCode ->
            "product code '$productCode' is empty or contains '-'"

        !isPithosVersion(build) ->
            "build '$build' is not Major.Minor[.Patch[.Hotfix]][-suffix] " +
                "with SNAPSHOT only after the major"

        else -> null
    }

/**
 * Example: 2.SNAPSHOT-rc becomes 2.999999 and passes, while 1.2.3.4.5 splits with 4.5 as the last
 * part, which fails.
 */
private fun isPithosVersion(build: String): Boolean =
    build
        .replaceFirst("SNAPSHOT", "999999")
        .substringBefore('-')
        .split('.', limit = 4)
        .let { it.size >= 2 && it.all(::isPithosNumber) }

/**
 * toUIntOrNull rejects digit runs beyond the unsigned 32-bit range.
 */
private fun isPithosNumber(value: String): Boolean =
    value.isNotEmpty() &&
        value.all { it in '0'..'9' } &&
        (value.length == 1 || value[0] != '0') &&
        value.toUIntOrNull() != null
