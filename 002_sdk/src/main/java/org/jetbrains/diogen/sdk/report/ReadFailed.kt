/*
 * Wraps an IOException as its own exception type, keeping it as a non-null cause.
 */
package org.jetbrains.diogen.sdk.report

import java.io.IOException

internal class ReadFailed(override val cause: IOException) : Exception(cause)
