package app.vpn

/**
 * Построчно преобразует сырой лог и склеивает строки обратно через "\n".
 */
object LogcatFilter {

    // threadtime-строки logcat: "MM-DD HH:MM:SS.mmm  PID  TID  L  tag: message"
    val logcatLinePattern = Regex(
        """^\s*\d{2}-\d{2}\s+\d{2}:\d{2}:\d{2}\.\d+\s+(\d+)\s+\d+\s+[VDIWEF]\s""",
    )

    /**
     * [qualifier] — "logcat" либо "debug"; любое другое значение отклоняется.
     */
    fun transformLines(raw: String, qualifier: String): String {
        require(qualifier == "logcat" || qualifier == "debug")
        // lineSequence also splits on \r\n and \r, so the output always uses \n. A trailing
        // newline keeps a final empty line.
        return raw.lineSequence().joinToString("\n") { line ->
            ArchiveLineMapper.compact(line, qualifier)
        }
    }
}
