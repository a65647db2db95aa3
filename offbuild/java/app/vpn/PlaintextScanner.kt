package app.vpn

import java.io.File

/**
 * Reports which named native libraries exist in the given directories, tagging each by whether its
 * SHA-256 is a known digest.
 */
internal object PlaintextScanner {

    /** Native library names looked for in each scanned directory. */
    private val nativeLibNames = listOf("libsubmarine.so", "libhev-socks5-tunnel.so")
    /** Lowercase SHA-256 digests that mark a found library as a known build. */
    private val knownHashes = setOf(
        "fc598910cccd2cfd47f4b92c3d64fe1aca4ca0a677b2088c75f657d160c4a006",
        "afa630edd6cf43644556555eb0096fd4f7d82b3863c2fddabfad20705551b866",
    )
    /** Loader library names; not used by the scan. */
    private val unsafeNativePrefixes = setOf("libvpnrboot.so", "libsubmarine_loader.so")

    fun scanDirectories(directories: List<File>): String {
        val findings = mutableListOf<Finding>()
        for (dir in directories) {
            for (name in nativeLibNames) {
                val f = File(dir, name)
                if (!f.isFile) continue
                val hash = sha256OrNull(f)
                val tag = when {
                    // A null digest still records a name-only finding.
                    hash != null && hash.lowercase() in knownHashes -> "protected-plaintext name+hash present"
                    else -> "protected-plaintext name present"
                }
                findings.add(Finding(f.absolutePath, tag))
            }
        }
        // Single line result: flag 0 with the directory count, or flag 1 with count and
        // path:reason pairs joined by ';'.
        if (findings.isEmpty()) return "NATIVE_PLAINTEXT_SCAN=0 dirs=${directories.size}"
        val tail = findings.joinToString(";") { "${it.path}:${it.reason}" }
        return "NATIVE_PLAINTEXT_SCAN=1 count=${findings.size} $tail"
    }
}
