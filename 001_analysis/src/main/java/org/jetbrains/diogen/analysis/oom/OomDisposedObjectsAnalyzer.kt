package org.jetbrains.diogen.analysis.oom

import java.nio.CharBuffer

/**
 * Extracts paths of disposed-but-still-strong-referenced objects from an OOM report.
 */
object OomDisposedObjectsAnalyzer {

  /**
   * @param reportText the text of the OOM report
   * @param className the fully-qualified name of the disposable type
   */
  fun analyze(reportText: CharBuffer, className: String): List<DisposedObjectPath> {
    val result = mutableListOf<DisposedObjectPath>()
    var inSection = false
    var skipToNextRoot = false
    var pathStack = emptyList<PathLine>()

    reportText.forEachLine { rawLine ->
      val line = rawLine.trim().toString()
      // A header for any class ends the current section, and matches only when the class equals
      // className.
      val sectionHeader = sectionHeaderRegex.matchEntire(line)
      when {
        sectionHeader != null -> {
          inSection = sectionHeader.groupValues[1] == className
          pathStack = emptyList()
        }
        !inSection -> Unit
        // An empty line or a "===" separator ends the section.
        line.isEmpty() || "===" in line -> inSection = false
        // Each "Root" line starts a new path and ends any skipping.
        line.startsWith("Root") -> {
          skipToNextRoot = false
          pathStack = emptyList()
        }
        skipToNextRoot -> Unit
        // The path is truncated, so its lines are ignored up to the next Root.
        line.startsWith("[...removed ") -> skipToNextRoot = true
        else -> {
          // Lines not matching the path format are skipped.
          val match = lineRegex.matchEntire(line) ?: return@forEachLine true
          val pathLine = PathLine.parse(match)
          // Keep only the path elements to the left of the current one
          pathStack = (pathStack.filter { if (pathLine.startsBranch) it.depth < pathLine.depth else it.depth <= pathLine.depth } + pathLine)

          // Only '*'-marked lines of the target class produce a result, carrying the whole stack
          // as their path.
          if (pathLine.isTarget && pathLine.entry.className == className) {
            result.add(pathStack.disposedObjectPath(className))
          }
        }
      }
      true
    }
    return result
  }

  // Disposed but still strong-referenced objects: <count> <class name>, most common paths from GC-roots:
  private val sectionHeaderRegex = Regex("Disposed but still strong-referenced objects: \\d+ (\\S+), most common paths from GC-roots:")

  // Path line: [...] size, instance count, marker, tree structure, description
  private val lineRegex = Regex("""\[.*]\s+([\d.]+[KMGT]?B)\s+(\d+)\s([*!\s])\s([+\-\\| ]*)(.+)""")

  private class PathLine(
    val size: String,
    val instances: String,
    val description: String,
    val depth: Int, // describes the "leftness" of the line, i.e. the left margin
    val startsBranch: Boolean,
    val isTarget: Boolean, // the path element is marked with '*', so it equals the disposed object
    val entry: OomRootPath.Entry,
  ) {
    companion object {
      fun parse(match: MatchResult): PathLine {
        val (size, instances, target, treePrefix, description) = match.destructured
        // Depth is prefix length / 2: "| +-" gives 2. Size and count are padded to 6 and 10
        // columns.
        return PathLine(
          size = size.padStart(6),
          instances = instances.padStart(10),
          description = description,
          depth = treePrefix.length / 2,
          startsBranch = treePrefix.endsWith("+-") || treePrefix.endsWith("\\-"),
          isTarget = target == "*",
          entry = OomRootPath.parseEntry(description, keepObjectId = true),
        )
      }
    }
  }

  private fun List<PathLine>.disposedObjectPath(className: String): DisposedObjectPath {
    // The stack runs from the root to the target, which comes last.
    val target = last()
    val referrers = dropLast(1)
    // The candidate nearest the root wins.
    val culprit = referrers.firstNotNullOfOrNull { it.culpritCandidate(className) }
    // This is null when the path holds only the target.
    val referrer = referrers.lastOrNull()?.entry?.fqnClassOrStaticFieldOrFun()
    return DisposedObjectPath(
      culprit = culprit,
      referrer = referrer,
      instances = target.instances.trim().toInt(),
      sizeInBytes = OomRootPathFormat.parseSize(target.size),
      rootPath = map {
        OomRootPathFormat.formatPath(size = it.size, instances = it.instances, prefix = "", description = it.description)
      },
    )
  }

  private fun PathLine.culpritCandidate(targetClassName: String): String? {
    // A root, or an instance of the target class, is never a culprit.
    if (entry.reference == "(root)" || entry.className == targetClassName) return null
    val candidate = entry.fqnClassOrStaticFieldOrFun() ?: return null
    return candidate.takeIf { !OomObjectFilters.isExcluded(it) }
  }
}
