/*
 * Adapts a ReaderOwner so each read and resolve call is handed to owner.node, along with this
 * reader and the current reader of owner.next. owner.next and its current reader must both be
 * non-null whenever these calls run, or the !! throws a NullPointerException.
 */
package app.intstack

import app.reader.ReadTarget
import app.reader.ReaderKey
import app.units.PackedPosition

// Reader that forwards every query to the owner's node, passing the reader of the owner's next link.
class BoundReader(@JvmField val owner: ReaderOwner) : ReaderBase(owner) {

    override fun read(position: Long): ReadTarget {
        recordPosition(position)
        PackedPosition(position)
        // The node's answer goes to ReaderBase.storeResult with this reader, and this same reader
        // is returned as the ReadTarget.
        ReaderBase.storeResult(this, owner.node.read(this, owner.next!!.currentReader()!!, position))
        return this
    }

    override fun resolveTrim(trim: Int): Int =
        owner.node.resolveTrim(this, owner.next!!.currentReader()!!, trim)

    override fun resolveLength(length: Int): Int =
        owner.node.resolveLength(this, owner.next!!.currentReader()!!, length)

    override fun resolveByte(b: Int): Int =
        owner.node.resolveByte(this, owner.next!!.currentReader()!!, b)

    override fun resolveFlags(flags: Int): Int =
        owner.node.resolveFlags(this, owner.next!!.currentReader()!!, flags)

    /**
     * Unlike the other resolvers, this one goes to KeyResolver, not the node, and writes each
     * result into keyCache under its key.
     */
    override fun resolveKey(m: ReaderKey): Int = KeyResolver.resolve(this, m).also { keyCache[m] = it }
}
