/*
 * Holds one HEV profile: its id, label and summary text plus the three UDP settings that
 * HevProfiles.buildConfig writes into the config.
 */
package app.vpn;

public final class HevDiagnosticProfile {
    public final String id;
    public final String label;
    public final String summary;
    public final int udpReadWriteTimeoutMs;
    public final int udpCopyBufferNums;
    public final int udpRecvBufferBytes;

    /**
     * The numbers come first and the strings last, the reverse of the field layout; the three int
     * parameters are positional, so swapping the timeout and a buffer value still compiles.
     */
    public HevDiagnosticProfile(
        int udpReadWriteTimeoutMs,
        int udpCopyBufferNums,
        int udpRecvBufferBytes,
        String id,
        String label,
        String summary) {
        this.id = id;
        this.label = label;
        this.summary = summary;
        this.udpReadWriteTimeoutMs = udpReadWriteTimeoutMs;
        this.udpCopyBufferNums = udpCopyBufferNums;
        this.udpRecvBufferBytes = udpRecvBufferBytes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HevDiagnosticProfile)) return false;
        HevDiagnosticProfile n = (HevDiagnosticProfile) o;
        // All three strings are dereferenced here and in hashCode, so a null id, label or summary
        // throws NullPointerException.
        if (!this.id.equals(n.id)) return false;
        if (!this.label.equals(n.label)) return false;
        if (!this.summary.equals(n.summary)) return false;
        if (this.udpReadWriteTimeoutMs != n.udpReadWriteTimeoutMs) return false;
        if (this.udpCopyBufferNums != n.udpCopyBufferNums) return false;
        if (this.udpRecvBufferBytes != n.udpRecvBufferBytes) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + label.hashCode();
        result = 31 * result + summary.hashCode();
        // The literals 60000, 65536, 86016 and 0 are the fixed TCP timeout, TCP buffer, task stack
        // and session count that toString reports and buildConfig writes. Because they are
        // constants, they shift every hash alike and never change which profiles collide.
        result = 31 * result + 60000;
        result = 31 * result + udpReadWriteTimeoutMs;
        result = 31 * result + 65536;
        result = 31 * result + 86016;
        result = 31 * result + 0;
        result = 31 * result + udpCopyBufferNums;
        result = 31 * result + udpRecvBufferBytes;
        return result;
    }

    @Override
    public String toString() {
        return "HevDiagnosticProfile(id=" + id + ", label=" + label + ", summary=" + summary + ", tcpReadWriteTimeoutMs=60000, udpReadWriteTimeoutMs=" + udpReadWriteTimeoutMs + ", tcpBufferBytes=65536, taskStackBytes=86016, maxSessionCount=0, udpCopyBufferNums=" + udpCopyBufferNums + ", udpRecvBufferBytes=" + udpRecvBufferBytes + ")";
    }
}
