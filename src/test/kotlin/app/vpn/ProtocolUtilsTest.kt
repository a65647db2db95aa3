/*
 * Calls ProtocolUtils' pure parsers directly, with no backend or activity. One test checks how a
 * finalize response's HTTP code and JSON body map to an AuthStatus. The other checks that a
 * submarine profile survives serialisation unchanged and that invalid profiles and snapshots are
 * refused.
 */
package app.vpn

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolUtilsTest {
    /** Job 25 (account link): the finalize response decides the bind. */
    @Test fun finalizeResponse() {
        // The owner id arrives as a JSON string and is parsed into the Long 42.
        val ok = ProtocolUtils.parseFinalizeResponse(200, """ {"ok":true,"owner_user_id":"42","name":"Ann"} """)
        assertEquals(FinalizedResult(AuthStatus.SUCCESS, 42L, "Ann", 200), ok)
        // An id with leading zeros does not parse.
        assertEquals(AuthStatus.PARSE_ERROR, ProtocolUtils.parseFinalizeResponse(200, """{"owner_user_id":"007"}""").result)
        // Text after the JSON object makes the whole body a parse error, even though the id is
        // valid.
        assertEquals(AuthStatus.PARSE_ERROR, ProtocolUtils.parseFinalizeResponse(200, """{"owner_user_id":5} x""").result)
        // Only 200 counts as a finalize answer; 201 is classed as an HTTP failure whatever the
        // body.
        assertEquals(AuthStatus.FINALIZE_HTTP, ProtocolUtils.parseFinalizeResponse(201, "{}").result)
        // A code of -1 stands for a request that got no HTTP answer and maps to NETWORK_ERROR.
        assertEquals(AuthStatus.NETWORK_ERROR, ProtocolUtils.parseFinalizeResponse(-1, "").result)
    }

    /** Submarine connect after VPN consent: the parked profile JSON reads back as the same profile. */
    @Test fun submarineSnapshotRoundTrip() {
        val json = JSONObject("""{"uid":"s1","name":"Boat","dual":{"version":1,"path":"/t",
            "upload":{"sni":"up.example","ip":"192.0.2.1"},"download":{"sni":"down.example","ip":"192.0.2.2"},
            "min_post_interval_ms":30,"downlink_mbb_ms":9000,"udp_downlink_pipe":false},"android_downlink_resume":true}""")
        val snapshot = (ProtocolUtils.parseSubmarineProfile(json, 0) as ProfileAccepted).profile
        // Serialising and then parsing the snapshot must give back an equal profile.
        assertEquals(snapshot, ProtocolUtils.parseSnapshot(ProtocolUtils.serializeSnapshot(snapshot)))
        // Each leg is shown as ip/sni:443, upload first and download second, after the "dual:"
        // prefix.
        assertEquals("dual:192.0.2.1/up.example:443/192.0.2.2/down.example:443", snapshot.describe())
        json.getJSONObject("dual").getJSONObject("download").put("ip", "192.0.2.1")
        // Giving both legs the same IP is rejected with SAME_IP.
        assertEquals(RejectReason.SAME_IP, (ProtocolUtils.parseSubmarineProfile(json, 0) as Rejected).code)
        // An invalid domain makes parseSnapshot return null instead of throwing.
        assertNull(ProtocolUtils.parseSnapshot("""{"domain":"-bad"}"""))
    }
}
