package org.jetbrains.diogen.analysis.oom

/**
 * The columns of a root-path line in an OOM report: size, instance count and description.
 */
object OomRootPathFormat {

  private val sizeRegex = Regex("""([\d.]+)([KMGT]?)B""")

  /** "1.5MB" gives 1572864 and "512B" gives 512: K, M, G and T are powers of 1024. */
  fun parseSize(size: String): Long {
    val (number, unit) = sizeRegex.matchEntire(size.trim())?.destructured
      ?: throw IllegalArgumentException("not a size: '$size'")
    val power = if (unit.isEmpty()) 0 else "KMGT".indexOf(unit) + 1
    return (number.toDouble() * (1L shl 10 * power)).toLong()
  }

  /** One root-path line: [prefix], then the size, instances and description columns separated by single spaces. */
  fun formatPath(size: String, instances: String, prefix: String, description: String): String =
    "$prefix$size $instances $description"
}
