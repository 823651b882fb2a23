package org.jetbrains.diogen.sdk.report

import java.nio.file.Path

/** A log or any auxiliary file sent with a [DiogenReport] under [name]. */
public sealed interface Attachment {
    public val name: String

    /** [content] is sent as UTF-8. */
    public class Text(override val name: String, public val content: String) : Attachment

    public class Bytes(override val name: String, public val content: ByteArray) : Attachment

    /** [path] is read when the report is written. */
    public class File(override val name: String, public val path: Path) : Attachment
}
