package org.jetbrains.diogen.sdk.sender

import java.io.IOException

/**
 * Thrown when a report is too large to send.
 *
 * [toSendResult] maps it to [org.jetbrains.diogen.sdk.report.SendResult.Failed.TooLarge].
 */
internal class ReportTooLarge : IOException()
