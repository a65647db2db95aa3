/*
 * Reads one stamp value from an APK signing block. It finds the ZIP end-of-central-directory
 * record near the end of the file, rejects ZIP64 archives, and locates the signing block just
 * before the central directory. It then checks both size fields and both magics, and walks the
 * block's ID-value pairs. parseSigningBlock returns a reason code at the first failed check, so ok
 * is true only with the reason "ok".
 */
package app.vpn

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays

object ApkSignatureBlockReader {
    /**
     * These 16 ASCII bytes end a signing block; they are compared in the footer and again at the
     * end of the block read.
     */
    private val apkSigBlockMagic = "APK Sig Block 42".toByteArray(Charsets.US_ASCII)

    /** A read result in the reader's argument order: the stamp, the read status, and whether a valid stamp was found. */
    private fun Stamp(stamp: String?, reason: String, ok: Boolean) = RefEvidence(ok, stamp, reason)

    /**
     * Any Exception from opening, seeking or reading becomes "io_" plus its simple class name with
     * ok false, and use closes the file either way.
     */
    fun readSigningBlock(file: File): RefEvidence {
        return try {
            RandomAccessFile(file, "r").use { raf -> parseSigningBlock(raf) }
        } catch (e: Exception) {
            Stamp(null, "io_${e.javaClass.simpleName}", false)
        }
    }

    private fun parseSigningBlock(raf: RandomAccessFile): RefEvidence {
        val fileSize = raf.length().toLong()
        // An EOCD record with an empty comment takes 22 bytes, so a shorter file cannot hold one.
        if (fileSize < 22L) return Stamp(null, "no_eocd", false)

        // An EOCD is 22 bytes plus a comment of up to 65 535 bytes. For example, a 100 000-byte
        // file is scanned from offset 34 443.
        val scanSize = minOf(fileSize, (65_536L + 21L)).toInt()
        val scanBuf = ByteArray(scanSize)
        val scanStart = fileSize - scanSize
        raf.seek(scanStart)
        raf.readFully(scanBuf)

        // Locate the End of Central Directory record whose comment reaches the end of the file
        var eocdOffsetInScan = -1
        if (scanSize >= 22) {
            val bb = ByteBuffer.wrap(scanBuf).order(ByteOrder.LITTLE_ENDIAN)
            val minPos = maxOf(0, scanSize - (65_536 + 22))
            // The scan runs backwards, so the candidate nearest the end is tried first. A match
            // also needs its comment length to end exactly at the file end, which skips signature
            // bytes that only appear inside a comment.
            for (pos in scanSize - 22 downTo minPos) {
                if (bb.getInt(pos) == 0x06054b50) {
                    val commentLen = bb.getShort(pos + 20).toInt() and 0xFFFF
                    if (pos + 22 + commentLen == scanSize) {
                        eocdOffsetInScan = pos
                        break
                    }
                }
            }
        }
        if (eocdOffsetInScan < 0) return Stamp(null, "no_eocd", false)

        val bbEocd = ByteBuffer.wrap(scanBuf).order(ByteOrder.LITTLE_ENDIAN)
        // The central directory offset sits at byte 16 of the EOCD and is read as unsigned 32-bit;
        // the all-ones value marks ZIP64.
        val cdOffset = bbEocd.getInt(eocdOffsetInScan + 16).toLong() and 0xffff_ffffL
        if (cdOffset == 0xffff_ffffL) return Stamp(null, "zip64", false)

        // A ZIP64 locator would sit 20 bytes before the EOCD. If that lies before the scanned
        // window, it is read from the file; if it lies before the file start, there is none.
        val hasZip64Eocd = if (eocdOffsetInScan >= 20) {
            bbEocd.getInt(eocdOffsetInScan - 20) == 0x07064b50
        } else if (scanStart + eocdOffsetInScan - 20 >= 0) {
            val tmp = ByteArray(4)
            raf.seek(scanStart + eocdOffsetInScan - 20)
            raf.readFully(tmp)
            ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).int == 0x07064b50
        } else false
        if (hasZip64Eocd) return Stamp(null, "zip64", false)

        // The signing block footer (size + magic) sits right before the central directory
        if (cdOffset < 24L || cdOffset > fileSize) return Stamp(null, "no_sig_block", false)
        val footer = ByteArray(24)
        raf.seek(cdOffset - 24)
        raf.readFully(footer)
        if (!Arrays.equals(footer.copyOfRange(8, 24), apkSigBlockMagic)) return Stamp(null, "no_sig_block", false)

        // This size excludes the block's own leading 8-byte size field. For example, with cdOffset
        // 5000 and size 1000, blockStart is 3992 and 1008 bytes are read.
        val blockSizeAtEnd = ByteBuffer.wrap(footer).order(ByteOrder.LITTLE_ENDIAN).getLong(0)
        if (blockSizeAtEnd > 1_048_576L) return Stamp(null, "too_large", false)
        if (blockSizeAtEnd < 24L) return Stamp(null, "size_mismatch", false)
        if (blockSizeAtEnd + 8L > 1_048_548L - scanSize) return Stamp(null, "too_large", false)

        val blockStart = cdOffset - 8L - blockSizeAtEnd
        if (blockStart < 0) return Stamp(null, "size_mismatch", false)

        val totalRead = (8L + blockSizeAtEnd).toInt()
        val block = ByteArray(totalRead)
        raf.seek(blockStart)
        raf.readFully(block)
        if (block.size < 32) return Stamp(null, "size_mismatch", false)
        val bb = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN)

        val blockSizeAtStart = bb.getLong(0)
        // The leading size must match the trailing size and the number of bytes read.
        if (blockSizeAtStart < 24L || (8L + blockSizeAtStart) != block.size.toLong()) {
            return Stamp(null, "size_mismatch", false)
        }
        // ID-value pairs occupy bytes 8 up to trailingSizeOffset.
        val trailingSizeOffset = block.size - 24
        val trailingSizeAtEnd = bb.getLong(trailingSizeOffset)
        if (trailingSizeAtEnd != blockSizeAtStart) return Stamp(null, "size_mismatch", false)

        val trailingMagicOffset = block.size - 16
        if (!Arrays.equals(block.copyOfRange(trailingMagicOffset, trailingMagicOffset + 16), apkSigBlockMagic)) {
            return Stamp(null, "no_sig_block", false)
        }

        // Walk the ID-value pairs and keep the value of the stamp entry
        var cursor = 8
        var bestStamp: ByteArray? = null
        while (true) {
            if (cursor >= trailingSizeOffset) break
            // Each pair needs at least an 8-byte length and a 4-byte ID.
            if (cursor + 12 > trailingSizeOffset) return Stamp(null, "bad_pair", false)

            // pairLen counts the ID and the value. For example, at cursor 8 with pairLen 10, the
            // ID sits at 16, the 6-byte value at 20 to 25, and the next cursor is 26.
            val pairLen = bb.getLong(cursor)
            if (pairLen < 4L) return Stamp(null, "bad_pair", false)
            // A pair may not run into the trailing size field.
            if (pairLen > trailingSizeOffset - cursor - 8) return Stamp(null, "bad_pair", false)
            val pairEnd = cursor + (pairLen.toInt()) + 8
            val valueOffset = cursor + 12
            val valueLen = (pairLen - 4L).toInt()

            val id = bb.getInt(cursor + 8)
            // A repeated ID overwrites earlier values, so the last one wins.
            if (id == 0x5650_4E52) {
                val value = block.copyOfRange(valueOffset, valueOffset + valueLen)
                bestStamp = value
            }

            cursor = pairEnd
        }

        val stamp = bestStamp ?: return Stamp(null, "absent", false)
        if (stamp.size > 64) return Stamp(null, "invalid_value", false)

        val stampStr = String(stamp, Charsets.UTF_8)
        // A value passes only if it decodes to 4 to 32 characters, all drawn from this set.
        val allowedAlphabet = "abcdefghjkmnpqrstuvwxyz23456789"
        val isValid = stampStr.length in 4..32 && stampStr.all { allowedAlphabet.contains(it) }
        return if (!isValid) {
            Stamp(null, "invalid_value", false)
        } else {
            Stamp(stampStr, "ok", true)
        }
    }
}
