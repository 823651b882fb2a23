package org.jetbrains.diogen.sdk.report

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/** Maps the diogen response (`(status, body)`) to a [SendResult]. */
internal object ResponseParser {
  private const val UPDATE_PREFIX = "update "

  @JvmStatic
  @JvmOverloads
  fun parse(status: Int, body: String, diogenUrl: String = Endpoints.DIOGEN): SendResult {
    val text = body.trim()
    return parseKnown(status, text, diogenUrl) ?: SendResult.Failed.NotAccepted(status, text)
  }

  private fun parseKnown(
    status: Int,
    text: String,
    diogenUrl: String,
  ): SendResult? = when (status) {
    // A 200 with a positive id is Stored; otherwise "update <version>" asks for an update, and
    // anything else becomes NotAccepted.
    200 -> text.toLongOrNull()?.takeIf { it > 0 }?.let {
      // The link points WEB (human-facing), derived from the diogen endpoint.
      SendResult.Stored(it, "${diogenUrl.trimEnd('/')}/report/$it")
    } ?: text.takeIf { it.startsWith(UPDATE_PREFIX) }?.removePrefix(UPDATE_PREFIX)?.trim()?.takeIf { it.isNotEmpty() }?.let {
      SendResult.UpdateRequired(it)
    }

    413 -> SendResult.Failed.TooLarge
    else -> null
  }
}
