package org.jetbrains.diogen.sdk.sender

import java.io.IOException

/** Encoding stopped because the deadline passed or the thread was interrupted. */
internal class EncodingStopped : IOException()
