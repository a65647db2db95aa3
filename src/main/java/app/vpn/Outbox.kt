/*
 * Keeps upload packets on disk until a transport acknowledges them. Each packet id also has a
 * ".state" file holding its delivery status, attempt count and next retry time. store validates
 * and writes packets; sendPending takes them oldest first, saves SENDING before the transport call
 * and the outcome after it, and deletes a packet only once it is ACKED and reported. All files are
 * written through writeAtomically.
 */
package app.vpn

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

/** Durable local queue of upload packets; each packet keeps its delivery state in a matching ".state" file. */
class Outbox(val directory: File) {
  init { if (!directory.isDirectory && !directory.mkdirs()) throw IOException("outbox_directory_unavailable") }

  /**
   * Idempotent per packetId. An existing packet with the same hash, kind and hwid is returned. A
   * different one fails with "upload id conflict". An id whose state is already ACKED is returned
   * without being written. These checks run before the capacity check, so repeating a store does
   * not fail on a full outbox.
   */
  @Synchronized fun store(kind: PacketSource, body: ByteArray, hwid: String, version: Int, provenance: String, createdAt: Long, packetId: String): Packet {
    require(AppState.isValidId(packetId)) { "invalid upload id" }
    if (body.size > 5242880) throw UploadTooLargeException()
    require(body.isNotEmpty()) { "empty upload" }
    require(hwid.length <= 512 && hwid.all { it.isLetterOrDigit() || it == '_' || it == '.' || it == ':' || it == '-' }) { "invalid hwid" }
    require(provenance.length <= 512) { "invalid provenance" }
    val hash=AppState.sha256Hex(body); val packet=Packet(packetId, kind, createdAt, version, provenance, hwid, hash, body.copyOf())
    val f=packetFile(packetId); if (f.exists()) { val old=readPacket(f); check(old.sha256==hash && old.kind==kind && old.hwid==hwid) { "upload id conflict" }; return old }
    if (readState(packetId).status==DeliveryStatus.ACKED) return packet
    // Sums every file in the directory, so state files and leftover temporary files count toward
    // the limit.
    val old=directory.listFiles()?.sumOf{it.length()} ?: 0L
    // At most 128 packets and 32 MiB on disk, counting 4 KiB of header room for the new packet
    if (listPackets().size>=128 || old+body.size+4096>33554432L) throw OutboxFullException("outbox_storage_full")
    // The field order must match readPacket exactly; 37901 is checked there as the first int.
    writeAtomically(f) { out ->
      out.writeInt(37901); out.writeUTF(packetId); out.writeUTF(kind.name); out.writeLong(createdAt); out.writeInt(version); out.writeUTF(provenance); out.writeUTF(hwid); out.writeUTF(hash); out.writeInt(body.size); out.write(body)
    }
    return packet
  }

  fun listPackets(): List<File> = directory.listFiles { file -> file.name.endsWith(".packet") }.orEmpty().toList()
  fun readPacket(file: File): Packet {
    // Throws if the file size is outside 1 byte to 5 MiB plus 4 KiB, or on a wrong header value,
    // an id differing from the file name, trailing bytes or a hash mismatch.
    check(file.length() in 1..(5242880L + 4096)); DataInputStream(FileInputStream(file)).use { input ->
      check(input.readInt()==37901); val id=input.readUTF(); check(AppState.isValidId(id) && file.name==id + ".packet"); val kind=PacketSource.valueOf(input.readUTF()); val createdAt=input.readLong(); val version=input.readInt(); val provenance=input.readUTF(); val hwid=input.readUTF(); val hash=input.readUTF(); val size=input.readInt(); check(size in 1..5242880); val body=ByteArray(size); input.readFully(body); check(input.read()==-1 && hash==AppState.sha256Hex(body)) { "upload integrity failed" }
      return Packet(id, kind, createdAt, version, provenance, hwid, hash, body)
    }
  }

  @Synchronized fun pendingCount(): Int = listPackets().size
  /**
   * A missing file yields the default RouteState. An unreadable one yields CORRUPT, which
   * sendPending never retries.
   */
  @Synchronized fun readState(id: String): RouteState {
    require(AppState.isValidId(id)); val file=File(directory, id + ".state"); if (!file.exists()) return RouteState(); return try { check(file.length() <= 2048L); DataInputStream(FileInputStream(file)).use { input ->
      check(input.readInt()==37901); RouteState(DeliveryStatus.valueOf(input.readUTF()), input.readInt(), input.readLong(), input.readUTF(), input.readUTF()) }
    } catch (e: Exception) { RouteState(DeliveryStatus.CORRUPT, reason="state_unreadable") } }
  @Synchronized fun sendPending(force: Boolean, now: Long, onlyId: String?, transport: (Packet) -> Delivery, onState: (Packet, RouteState) -> Unit): LogBatch {
    var sent=0; var rejected=0; val packets=listPackets().filter { onlyId==null || it.name==onlyId + ".packet" }.sortedWith(compareBy({ it.lastModified() }, { it.name }))
    for (file in packets) {
      val packet=try { readPacket(file) } catch (e: Exception) { rejected++; continue }
      val old=readState(packet.packetId)
      // If the state is ACKED but the packet file still exists, the packet is reported again and
      // deleted without calling the transport.
      if (old.status==DeliveryStatus.ACKED) { if (runCatching { onState(packet,old) }.isSuccess && file.delete()) sent++; continue }
      if (old.status == DeliveryStatus.SIZE_REJECTED || old.status == DeliveryStatus.CORRUPT) { rejected++; runCatching { onState(packet, old) }; continue }
      if (!force && old.nextAttemptAt > now) continue
      val nextAttempts=if (old.attempts == Int.MAX_VALUE) old.attempts else old.attempts+1
      val sending=RouteState(DeliveryStatus.SENDING, nextAttempts)
      // SENDING is saved before the transport call, so a crash mid-send leaves that status on
      // disk.
      writeState(packet.packetId,sending); runCatching { onState(packet,sending) }
      val delivery=try { transport(packet) } catch (e: Exception) { Delivery(false,reason=e::class.java.simpleName) }
      // On failure, the delay is 60000 ms shifted left by the attempt count clamped to 0..10. So
      // attempt 1 waits 120000 ms and attempt 3 waits 480000 ms.
      val state=when {
        delivery.acknowledged -> RouteState(DeliveryStatus.ACKED, nextAttempts, route=delivery.route, reason="stored")
        delivery.tooLarge -> RouteState(DeliveryStatus.SIZE_REJECTED, nextAttempts, route=delivery.route, reason="http_413")
        else -> { val delay=(60000L shl nextAttempts.coerceIn(0,10)).coerceAtMost(86400000L); RouteState(DeliveryStatus.FAILED, nextAttempts, now+delay, delivery.route, delivery.reason.take(120)) }
      }
      writeState(packet.packetId,state); val reported=runCatching { onState(packet,state) }
      // If the report or the delete fails, the packet stays and the ACKED branch retries it on the
      // next pass.
      if (state.status==DeliveryStatus.ACKED && reported.isSuccess && file.delete()) sent++
      if (state.status==DeliveryStatus.SIZE_REJECTED) rejected++
    }
    pruneAcked(); return LogBatch(sent, packets.size, pendingCount(), rejected)
  }
  fun writeState(id:String, state:RouteState) = writeAtomically(File(directory,id + ".state")) { out -> out.writeInt(37901); out.writeUTF(state.status.name); out.writeInt(state.attempts); out.writeLong(state.nextAttemptAt); out.writeUTF(state.route); out.writeUTF(state.reason) }
  /**
   * Deletes state files of ACKED ids whose packet is gone, oldest first and at most 128 per call.
   * After that, store accepts those ids again.
   */
  fun pruneAcked() { directory.listFiles { file -> file.name.endsWith(".state") }.orEmpty().mapNotNull { f -> val id=f.name.removeSuffix(".state"); if (AppState.isValidId(id) && !packetFile(id).exists() && readState(id).status==DeliveryStatus.ACKED) f else null }.sortedBy { it.lastModified() }.take(128).forEach { it.delete() } }
  fun packetFile(id:String)=File(directory, id + ".packet")

  companion object {
    /** Writes through a temporary file and atomically renames it over the destination. */
    fun writeAtomically(target: File, block: (DataOutputStream) -> Unit) {
      // The temporary file is synced to disk before the atomic move. If writing or moving throws,
      // the finally block removes the temporary file.
      val temporary=File(target.path + ".tmp"); try { FileOutputStream(temporary).use { stream -> val out=DataOutputStream(stream); block(out); out.flush(); stream.fd.sync() }; Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) } finally { if (temporary.isFile) temporary.delete() }
    }
    fun enqueue(outbox: Outbox, kind: PacketSource, body: ByteArray, hwid: String, version: Int, provenance: String, id: String = UUID.randomUUID().toString()) = outbox.store(kind, body, hwid, version, provenance, System.currentTimeMillis(), id)
  }
}
