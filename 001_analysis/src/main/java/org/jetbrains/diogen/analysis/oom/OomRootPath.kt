package org.jetbrains.diogen.analysis.oom

/**
 * The description of one element of a root path in an OOM report:
 * `<reference>: <class>[@<objectId>][ <note>]`.
 *
 * The reference is `(root)` for the object at a GC root, a field name, `[<n>]` for an array slot,
 * or `static <Owner>.<field>` for a static field.
 */
object OomRootPath {

  /** A class generated for a lambda or an anonymous class inside a function: `<Owner>$<function>$<n>`. */
  private val functionClassRegex = Regex("""(.+)\$([a-z]\w*)\$\d+""")

  class Entry(
    val reference: String,
    val className: String,
    val objectId: String?,
  ) {
    /** `<Owner>.<field>` for a static field, `<Owner>.<function>` for a class generated inside a function, else the class. */
    fun fqnClassOrStaticFieldOrFun(): String {
      if (reference.startsWith("static ")) return reference.removePrefix("static ")
      val function = functionClassRegex.matchEntire(className) ?: return className
      return "${function.groupValues[1]}.${function.groupValues[2]}"
    }
  }

  /** @param keepObjectId whether the `@<objectId>` stays on the entry */
  fun parseEntry(description: String, keepObjectId: Boolean): Entry {
    val reference = description.substringBefore(": ")
    val classAndId = description.substringAfter(": ").substringBefore(' ')
    return Entry(
      reference = reference,
      className = classAndId.substringBefore('@'),
      objectId = if (keepObjectId && '@' in classAndId) classAndId.substringAfter('@') else null,
    )
  }
}
