/*
 * Rewrites each archived log line, acting as a function object whose mode picks how the archive
 * source is attached.
 */
package app.vpn

class ArchiveLineMapper(
    private val mode: Int,
    private val archiveSource: String,
) : (String) -> String {
    override fun invoke(line: String): String =
        when (mode) {
            0 -> {
                // Строки, где уже есть и source_pid=, и source_version=, не дополняются
                if (line.isBlank() || (line.contains("source_pid=") && line.contains("source_version="))) {
                    line
                } else {
                    // In mode 0, a line that LogcatFilter cannot parse still gets
                    // archive_pid=unknown; any other mode just appends the source after a space.
                    val pid = LogcatFilter.parseLine(line)?.groupValues?.get(1) ?: "unknown"
                    "$line archive_source=$archiveSource archive_pid=$pid archive_version=unknown"
                }
            }
            else -> "$line $archiveSource"
        }
}
