/*
 * Holds one shared list of fixed marker strings for searching diagnostic output; several entries
 * end in an underscore, so a plain substring search matches them as prefixes of longer tags.
 */
package app.vpn;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Grep-able diagnostic markers. */
public final class DiagnosticTags {

    public static final DiagnosticTags INSTANCE = new DiagnosticTags();

    /**
     * Built once at class load; the raw List type carries no element type, so readers must cast
     * entries to String.
     */
    public static final List markers = CollectionsKt.listOf(new String[]{
        "[VPNR_UDP_PATH]",
        "[VPNR_UDP_GAP]",
        "[VPNR_UDP_GAP_DETAIL]",
        "HEV_RT_GUARD",
        "HEV_RT_OFFENDER",
        "HEV_UDP_PEEK_PROTECT",
        "HEV_UDP_WAKE_RESCUE",
        "HEV_TUN_WAKE_RESCUE",
        "HEV_RESCUE_ORDER",
        "[VPNR_HEV_EFFECTIVE]",
        "HEV_UDP_UPLOAD_",
        "HEV_UDP_AGG_",
        "HEV_TASK_PHASE",
        "HEV_H339_",
        "HEV_UDP_SESSION_PEEK",
        "HEV_H340_"
    });
}
