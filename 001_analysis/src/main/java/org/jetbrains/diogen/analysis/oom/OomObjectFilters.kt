package org.jetbrains.diogen.analysis.oom

/**
 * Names that can't be the culprit retaining a disposed object.
 */
object OomObjectFilters {
  // The JDK's and Kotlin's own packages, generic collection libraries and the disposer's bookkeeping.
  private val EXCLUDED_PREFIXES = listOf(
    "java.",
    "javax.",
    "jdk.",
    "sun.",
    "com.sun.",
    "kotlin.",
    "kotlinx.",
    "it.unimi.dsi.fastutil.",
    "gnu.trove.",
    "com.google.common.collect.",
    "org.jetbrains.kotlin.utils.",
    "com.intellij.util.containers.",
    "com.intellij.openapi.util.Disposer",
    "com.intellij.openapi.util.ObjectTree",
    "com.intellij.openapi.util.ObjectNode",
  )

  fun isExcluded(name: String): Boolean = EXCLUDED_PREFIXES.any { name.startsWith(it) }
}
