/*
 * Runs a BackgroundResultTask by kind against its host. Kind 0 builds a diagnostics upload body as
 * UTF-8 bytes, kind 1 asks the host for VPN permission, kind 4 executes a request built from the
 * host's hwid, and any other kind throws IllegalArgumentException. For kind 0, a log of at most
 * 98304 bytes is sent whole, apart from repeated process-identity lines. A larger log is split
 * into sections, each filled within its own byte budget, together with a merged causal journal,
 * and the result is checked against the same 98304-byte cap.
 */
package app.vpn

import com.soltanex.MainActivity
import java.util.ArrayDeque

// The kinds of BackgroundResultTask whose names no file in the build defines: ArmBase and CausalJournal (kind 0, the
// bounded log payload), MainActivity.requestVpnPermission (kind 1), ArmBase.buildRequest (kind 4).
// Called for kinds 0, 1 and 4 only.
internal fun BackgroundResultTask.invokeWaiting(): Any? = when (kind) {
  0 -> {
    val raw = host.collectDiagnostics(ReadLogRequest(0), false)
    // The cap is measured in UTF-8 bytes, not characters, so multibyte text such as Cyrillic
    // reaches it sooner.
    val rawUtf8Bytes = raw.toByteArray(Charsets.UTF_8).size
    val payload =
      if (rawUtf8Bytes > 98304) {
        // Each section keeps its lines within its own byte budget so the upload stays bounded.
        val session = ArrayList<RetainedLine>()
        val firsts = LinkedHashMap<String, RetainedLine>()
        val lifecycles = ArrayDeque<RetainedLine>()
        val priority = ArrayDeque<RetainedLine>()
        val general = ArrayDeque<RetainedLine>()
        val current = LinkedHashMap<String, RetainedLine>()
        val events = ArrayDeque<RetainedLine>()
        val seenEvents = HashSet<String>()
        var eventBytes = 0
        var priorityBytes = 0
        var generalBytes = 0
        var lifecycleCount = 0
        var sessionBytes = 0
        var firstBytes = 0
        for (rawLine in raw.lines()) {
          // Each line's cost includes its newline, so a 99-byte line costs 100.
          val item = RetainedLine(rawLine, rawLine.toByteArray(Charsets.UTF_8).size + 1)
          // Per prefix, only the latest DATAPLANE_STATE or CONFIG_EFFECTIVE line of at most 1024
          // bytes is kept, because each later line overwrites the map entry.
          listOf("DATAPLANE_STATE ", "CONFIG_EFFECTIVE ").firstOrNull { rawLine.startsWith(it) }?.takeIf { item.bytes <= 1024 }?.let { current[it] = item }
          // Event lines are deduplicated by exact text before being offered to the 6144-byte event
          // budget.
          if (listOf("DLRESUME ", "HEALTH_RESULT ", "VPNR_ENV_BRIDGE ", "VPNR_ENV_BRIDGE_REQUEST ").any { rawLine.contains(it) } && seenEvents.add(rawLine))
            eventBytes = ArmBase.addBudgeted(events, eventBytes, 6144, item)
          // The opening lines of the log are kept in order up to 9830 bytes. A line that does not
          // fit is skipped, but a later, shorter line can still be added.
          if (firstBytes + item.bytes <= 9830) {
            session.add(item)
            firstBytes += item.bytes
          }
          ArmBase.LIFECYCLE_PREFIXES.firstOrNull { rawLine.contains(it) }?.let { marker ->
            if (firsts[marker] == null && sessionBytes + item.bytes <= 2048) {
              firsts[marker] = item
              sessionBytes += item.bytes
            }
          }
          if (ArmBase.isLifecycleLine(rawLine)) ++lifecycleCount
          if (ArmBase.PRIORITY_PREFIXES.any { rawLine.contains(it) })
            priorityBytes = ArmBase.addBudgeted(priority, priorityBytes, 45114, item)
          // Every line, including lines kept by other sections, is offered to the general tail
          // with a 7520-byte budget.
          generalBytes = ArmBase.addBudgeted(general, generalBytes, 7520, item)
        }
        // Merge the journal persisted in the log into the live one, keeping at most four chains.
        val journal = CausalJournal(true)
        val chains = journal.chains
        for (line in raw.lineSequence()) journal.accept(line)
        // The persisted journal is everything after the marker line. Without the marker this is
        // empty and the merge is skipped.
        val persisted = raw.substringAfter("\n=== PERSISTED CAUSAL JOURNAL ===\n", "")
        if (persisted.isNotEmpty()) {
          val restored = CausalJournal(false)
          for (line in persisted.lineSequence()) restored.accept(line)
          for ((key, restoredChain) in restored.chains) {
            var chain = restoredChain
            val liveChain = chains[key]
            // The live chain is kept only if it ends on the same label and counts at least as many
            // events. Otherwise the restored chain replaces it.
            if (liveChain != null && liveChain.lastOrNull()?.label == restoredChain.lastOrNull()?.label &&
              liveChain.sumOf { it.count } >= restoredChain.sumOf { it.count }
            ) chain = liveChain
            // Removing the key and then reinserting it re-adds the chain. When exactly four chains
            // remain, the first key in iteration order is dropped to make room.
            chains.remove(key)
            if (chains.size == 4) chains.remove(chains.keys.first())
            chains[key] = chain
          }
        }
        // Keep the newest journal lines that fit the lifecycle budget, in their original order.
        val journalLines = journal.render().lineSequence().filter { it.isNotBlank() }.toList()
        val newest = ArrayList<String>()
        var newestBytes = 0
        // Walks back from the newest line and stops at the first line that would push the total
        // past 24576 bytes, so everything older than that line is dropped.
        for (line in journalLines.asReversed()) {
          newestBytes += line.toByteArray(Charsets.UTF_8).size + 1
          if (newestBytes > 24576) break
          newest.add(line)
        }
        var lifecycleBytes = 0
        // Reversing again restores log order. lifecycleBytes totals the kept lines, which come to
        // at most 24576 bytes.
        for (line in newest.asReversed()) {
          val size = line.toByteArray(Charsets.UTF_8).size + 1
          lifecycles.addLast(RetainedLine(line, size))
          lifecycleBytes += size
        }
        val pinned = HashSet<String>()
        // Lines held by a pinned section are filtered out of the leading session block below, so
        // they are printed under their own heading.
        for (item in firsts.values + current.values + events + lifecycles) pinned.add(item.text)
        buildString(98304) {
          // The same seen set is passed to every appendUnique call, so all sections share it.
          val seen = HashSet<String>()
          ArmBase.appendUnique(seen, this, session.filter { !pinned.contains(it.text) })
          append("=== PINNED SESSION CONFIG (FIRST) ===").append('\n')
          ArmBase.appendUnique(seen, this, firsts.values)
          append("=== CURRENT SESSION AND TRANSPORT EVENTS ===").append('\n')
          ArmBase.appendUnique(seen, this, current.values)
          ArmBase.appendUnique(seen, this, events)
          append("=== CAUSAL LIFECYCLE (LATEST) ===").append('\n')
          ArmBase.appendUnique(seen, this, lifecycles)
          append("=== PRIORITY CALL DIAGNOSTICS (LATEST) ===").append('\n')
          ArmBase.appendUnique(seen, this, priority)
          append("=== GENERAL LOG TAIL (LATEST) ===").append('\n')
          ArmBase.appendUnique(seen, this, general)
          append("LOG_UPLOAD_SESSION session_budget=8192 session_events=").append(events.size).append(" current_lines=").append(current.size).append('\n')
          append("LOG_UPLOAD_PAYLOAD total_max_bytes=98304 raw_bytes=").append(rawUtf8Bytes).append(" lifecycle_seen=").append(lifecycleCount).append(" lifecycle_kept=").append(lifecycles.size).append(" lifecycle_bytes=").append(lifecycleBytes).append(" lifecycle_budget=24576 priority_kept=").append(priority.size).append('\n')
          append("=== CLIENT_BOUNDED_UPLOAD raw_utf8_bytes=").append(rawUtf8Bytes).append(" max_utf8_bytes=98304 ===").append('\n')
          // The check runs after the summary lines are appended, so the cap covers the whole
          // payload; exceeding it throws IllegalStateException.
          if (toString().toByteArray(Charsets.UTF_8).size > 98304) error("bounded log payload exceeded budget")
        }
      } else {
        // Repeated process identity lines are kept only once.
        val seen = HashSet<String>()
        // A line with both source_pid= and source_version=, or both archive_pid= and
        // archive_version=, is dropped when the same text was seen before. Other lines pass
        // through even when they repeat.
        raw.split('\n').filterNot { line ->
          ((line.contains("source_pid=") && line.contains("source_version=")) ||
            (line.contains("archive_pid=") && line.contains("archive_version="))) && !seen.add(line)
        }.joinToString("\n")
      }
    payload.toByteArray(Charsets.UTF_8)
  }
  1 -> {
    host.requestVpnPermission()
    Unit
  }
  4 -> ArmBase.buildRequest(host, host.getHwid()).execute(false)
  else -> throw IllegalArgumentException("BackgroundResultTask kind $kind")
}
