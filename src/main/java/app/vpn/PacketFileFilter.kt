/*
 * Accepts only regular files whose names end in .packet.
 */
package app.vpn

import java.io.File
import java.io.FileFilter

internal class PacketFileFilter : FileFilter {
    override fun accept(pathname: File): Boolean =
        pathname.isFile && pathname.name.endsWith(".packet")
}
