/*
 * Keeps a size-capped, newline-terminated UTF-8 journal file and builds a text report from it.
 * Each append rewrites the whole file: the existing text and the new line pass through a
 * LogBuffer, are written to a sibling temp file, synced, then moved over the journal. Appends and
 * reports share one lock on this object and read through the same strict reader. So a journal that
 * is oversized, lacks a final newline or holds malformed UTF-8 makes every append fail and makes
 * reports show read_failed.
 */
package app.vpn

import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicLong

internal object JournalLogger {
    // Size cap of the persisted journal in bytes
    private const val MAX_BYTES = 24576
    /**
     * Counts appends that threw for any reason, including a rejected existing journal or an
     * oversized result.
     */
    private val writeFailures = AtomicLong()
    private val oversizedCount = AtomicLong()

    @JvmStatic
    fun appendJournalLine(file: File, line: String) {
        try {
            if (!AppState.shouldPersist(line)) return
            synchronized(this) {
                val buffer = LogBuffer(false)
                readJournalFile(file).lineSequence().forEach { buffer.append(it) }
                line.lineSequence().forEach { buffer.append(it) }
                val bytes = buffer.dump().toByteArray(Charsets.UTF_8)
                // A result over MAX_BYTES throws here, is counted as a write failure, and leaves
                // the old journal untouched.
                check(bytes.size <= MAX_BYTES)
                val tmp = File(file.path + ".tmp")
                try {
                    tmp.outputStream().use {
                        it.write(bytes)
                        it.fd.sync()
                    }
                    // The journal is replaced only after the new bytes are synced, and the move is
                    // requested as atomic, so a reader sees the old file or the complete new one.
                    Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                } finally {
                    // After a successful move the temp file no longer exists, so this only removes
                    // leftovers from a failed write or move.
                    runCatching { if (tmp.isFile) tmp.delete() }
                }
            }
        } catch (_: Throwable) {
            writeFailures.incrementAndGet()
        }
    }

    @JvmStatic
    fun buildJournalReport(file: File, raw: String): String {
        val report = synchronized(this) {
            var status = "ok"
            val bounded = try {
                // A missing file is not an error: the reader returns empty text and the status
                // becomes missing.
                if (!file.exists()) status = "missing"
                readJournalFile(file)
            } catch (_: Throwable) {
                status = "read_failed"
                ""
            }
            val lines = bounded.lineSequence().filter { it.isNotBlank() }.toList()
            val ref = if (lines.any { it.contains("REF_HINT site=app_start ") }) 1 else 0
            val standby = if (lines.any { it.contains("HYSTERIA_STANDBY_DECISION ") }) 1 else 0
            // Each anchor is 1 if any non-blank line contains its marker, else 0. The bytes field
            // is the UTF-8 size of the decoded text.
            bounded + "LOG_LIFECYCLE_JOURNAL status=$status lines=${lines.size} bytes=${bounded.toByteArray(Charsets.UTF_8).size} max_bytes=$MAX_BYTES ref_anchor=$ref standby_anchor=$standby write_failures=${writeFailures.get()} oversized=${oversizedCount.get()}\n"
        }
        return raw + "\n=== PERSISTED CAUSAL JOURNAL ===\n" + report
    }

    @JvmStatic
    fun isFailureLine(line: String): Boolean {
        if (line.contains(" E: ")) return true
        return listOf("UnknownHostException", "SocketTimeoutException", "SSLHandshakeException", "ConnectException", "SocketException", "API_FAILURE ", "AUTH_REJECTED", "LOCAL_FAILURE", "result=sdk_error", "result=parse_error", "result=network_error", "result=finalize_http").any { line.contains(it) }
    }

    private fun readJournalFile(file: File): String {
        if (!file.exists()) return ""
        return file.inputStream().use {
            // Reading one byte past the cap reveals an oversized file: a 24577-byte journal fills
            // this buffer and fails the size check.
            val out = ByteArray(MAX_BYTES + 1)
            var count = 0
            while (count < out.size) {
                val read = it.read(out, count, out.size - count)
                if (read < 0) break
                count += read
            }
            check(count <= MAX_BYTES) { "oversized journal" }
            // A non-empty journal must end with a newline. Otherwise it is rejected as incomplete.
            check(count == 0 || out[count - 1] == '\n'.code.toByte()) { "incomplete journal" }
            // Strict UTF-8 decoding: malformed content is reported as an error
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(out, 0, count))
                .toString()
        }
    }
}
