package org.jetbrains.diogen.sdk.sender

/** Stage of the sending process. */
internal enum class Phase { WAITING, ENCODING, SENDING, PARSE_RESPONSE }
