/*
 * Defines a fixed catalog of HEV diagnostic profiles, maps loose profile names onto catalog ids,
 * picks one profile and renders it into a YAML-style misc config text. select first calls
 * canonicalName to turn a selector into one of the six catalog ids, then scans ALL for the entry
 * with that id. buildConfig takes the chosen profile and writes its three UDP values into a
 * template in which every other setting is fixed. All members are static, and the catalog lives in
 * static fields that are filled once at class load.
 */
package app.vpn;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

/** Candidate catalog of HEV diagnostic profiles. */
public abstract class HevProfiles {

    /**
     * Upstream default: a 60,000 ms UDP timeout, 10 copy buffers and a 524,288-byte (512 KiB)
     * receive buffer; select returns it when there is no selector and debug is off.
     */
    public static final HevDiagnosticProfile DEFAULT = new HevDiagnosticProfile(60_000, 10, 524_288, "upstream-default", "Upstream default", "UDP 60 s · copy 10 · RX 512 KiB");
    public static final List ALL;

    static {
        // ids in this list are unique, so each lookup by id finds at most one entry; DEFAULT is
        // listed first and reused by reference rather than rebuilt.
        ALL = ArraysKt.asList(new HevDiagnosticProfile[]{
                DEFAULT,
                new HevDiagnosticProfile(60_000, 4, 65_536, "ios-udp-parity", "iOS UDP parity", "UDP 60 s · copy 4 · RX 64 KiB"),
                new HevDiagnosticProfile(5_000, 4, 65_536, "ios-udp-ice5", "iOS UDP + ICE 5 s", "UDP 5 s · copy 4 · RX 64 KiB"),
                new HevDiagnosticProfile(60_000, 4, 524_288, "copy4-rx512", "Split: copy 4 / RX 512", "UDP 60 s · copy 4 · RX 512 KiB"),
                new HevDiagnosticProfile(60_000, 10, 65_536, "copy10-rx64", "Split: copy 10 / RX 64", "UDP 60 s · copy 10 · RX 64 KiB"),
                new HevDiagnosticProfile(60_000, 32, 524_288, "copy32-rx512", "Aggregate catch-up: copy 32 / RX 512", "UDP 60 s · copy 32 · RX 512 KiB")
        });
    }

    /**
     * Maps a raw profile name to a catalog id: the six ids map to themselves, medium-yield maps to
     * copy4-rx512, ice-5s to ios-udp-ice5, and baseline, large-rx and fair-yield map to
     * upstream-default. The switch on hashCode only narrows the case, and equals then confirms it,
     * so a different string with the same hash breaks out to the default. Null, empty or unknown
     * names, for example "copy8", return upstream-default.
     */
    public static final String canonicalName(String raw) {
        if (raw != null) {
            switch (raw.hashCode()) {
                case -1984700126:
                    if (raw.equals("copy4-rx512")) {
                        return "copy4-rx512";
                    }
                    break;
                case -1791699147:
                    if (raw.equals("medium-yield")) {
                        return "copy4-rx512";
                    }
                    break;
                case -1720785339:
                    if (raw.equals("baseline")) {
                        return "upstream-default";
                    }
                    break;
                case -1499599336:
                    if (raw.equals("large-rx")) {
                        return "upstream-default";
                    }
                    break;
                case -1194423968:
                    if (raw.equals("ice-5s")) {
                        return "ios-udp-ice5";
                    }
                    break;
                case -1011126855:
                    if (raw.equals("ios-udp-parity")) {
                        return "ios-udp-parity";
                    }
                    break;
                case -680406377:
                    if (raw.equals("copy32-rx512")) {
                        return "copy32-rx512";
                    }
                    break;
                case -330193571:
                    if (raw.equals("copy10-rx64")) {
                        return "copy10-rx64";
                    }
                    break;
                case 12017572:
                    if (raw.equals("fair-yield")) {
                        return "upstream-default";
                    }
                    break;
                case 1773040470:
                    if (raw.equals("ios-udp-ice5")) {
                        return "ios-udp-ice5";
                    }
                    break;
                case 1822387279:
                    if (raw.equals("upstream-default")) {
                        return "upstream-default";
                    }
            }
        }

        // Null input, unmatched text and hash misses all end here, so a caller can never tell an
        // unknown name from an explicit upstream-default.
        return "upstream-default";
    }

    /**
     * trimIndent drops the leading and trailing blank lines, and because misc: starts at column
     * zero the two-space indent of its keys is kept. Example: DEFAULT with the flags false and
     * true gives udp-read-write-timeout: 60000, udp-recv-buffer-size: 524288,
     * udp-copy-buffer-nums: 10, udp-upload-offload: false and udp-downlink-aggregate: true.
     * task-phase-markers takes the same value as uplaneOffload, and logFile is inserted unquoted.
     */
    public static final String buildConfig(HevDiagnosticProfile profile, String logFile, boolean uplaneOffload, boolean downAgg) {
        return StringsKt.trimIndent("\nmisc:\n  connect-timeout: 5000\n  tcp-read-write-timeout: 60000\n  udp-read-write-timeout: " + profile.udpReadWriteTimeoutMs + "\n  tcp-buffer-size: 65536\n  task-stack-size: 86016\n  max-session-count: 0\n  udp-recv-buffer-size: " + profile.udpRecvBufferBytes + "\n  udp-copy-buffer-nums: " + profile.udpCopyBufferNums +"\n  udp-upload-offload: " + uplaneOffload + "\n  udp-downlink-aggregate: " + downAgg + "\n  task-phase-markers: " + uplaneOffload + "\n  log-level: warn\n  log-file: " + logFile + "\n");
    }

    /**
     * selector is read only when hasSelector is true, and then it wins over debug; otherwise debug
     * picks copy32-rx512, and with neither set the result is DEFAULT. Example: select("ice-5s",
     * true, false) canonicalizes the name to ios-udp-ice5 and returns the 5,000 ms, copy 4, 64 KiB
     * profile.
     */
    public static final HevDiagnosticProfile select(String selector, boolean hasSelector, boolean debug) {
        HevDiagnosticProfile profile;
        if (hasSelector) {
            String canonical = canonicalName(selector);
            Iterator iterator = ALL.iterator();

            while(iterator.hasNext()) {
                profile = (HevDiagnosticProfile)iterator.next();
                if (profile.id.equals(canonical)) {
                    return profile;
                }
            }
            // Every id that canonicalName can return is present in ALL, so this throw is reached
            // only if one of those ids is removed from ALL.
            throw new NoSuchElementException("Collection contains no element matching the predicate.");
        } else if (debug) {
        	Iterator iterator = ALL.iterator();
            while(iterator.hasNext()) {
                profile = (HevDiagnosticProfile)iterator.next();
                if (profile.id.equals("copy32-rx512")) {
                    return profile;
                }
            }
            // Reached only if no entry in ALL has the id copy32-rx512.
            throw new NoSuchElementException("Collection contains no element matching the predicate.");
        } else {
            return DEFAULT;
        }
    }
}
