package app.vpn

import org.json.JSONObject

/**
 * Reads the "dual" part of a Submarine profile, the form ProtocolUtils.serializeSnapshot writes;
 * keys it leaves out take the same defaults here.
 */
object SubmarineParser {
    /** A lowercase DNS name of two or more labels, for example "a.example". */
    val DOMAIN_REGEX = Regex("(?=.{1,253}$)([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?")

    /** A dotted-quad IPv4 address without leading zeros, for example "192.0.2.1". */
    val IP_REGEX = Regex("((25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])")

    /**
     * A value of the wrong type rejects with INVALID_METADATA. Endpoint addresses never go into
     * the rejection, as the accept line logs them only as tags; android_downlink_resume sits at
     * the top level of obj.
     */
    fun parseDual(obj: JSONObject): SubmarineDualConfig {
        val dual = obj.opt("dual") as? JSONObject ?: ProtocolUtils.reject(RejectReason.INVALID_METADATA)
        val version = dual.opt("version")
        if (version != 1) {
            throw ProfileValidationException(RejectReason.INVALID_VERSION, "1", version?.toString())
        }
        val upload = endpoint(dual, "upload", RejectReason.INVALID_UPLOAD)
        val download = endpoint(dual, "download", RejectReason.INVALID_DOWNLOAD)
        if (upload.ip == download.ip) {
            throw ProfileValidationException(RejectReason.SAME_IP, null, null)
        }
        val path = ProtocolUtils.optStrictString("path", dual)
        if (path == null || !ProtocolUtils.isValidRequestPath(path)) {
            throw ProfileValidationException(RejectReason.INVALID_DUAL_PATH, null, path)
        }
        val minPostIntervalMs = optStrictInt("min_post_interval_ms", dual)
        if (minPostIntervalMs == null || minPostIntervalMs < 0) {
            throw ProfileValidationException(RejectReason.INVALID_MIN_POST_INTERVAL, null, minPostIntervalMs?.toString())
        }
        val xmux = dual.opt("xmux")
        if (xmux != null && xmux !== JSONObject.NULL && xmux !is JSONObject) {
            ProtocolUtils.reject(RejectReason.INVALID_METADATA)
        }
        return SubmarineDualConfig(
            1,
            upload,
            download,
            path,
            minPostIntervalMs,
            ProtocolUtils.optStrictBoolean("uplink_pad", dual) ?: false,
            ProtocolUtils.optStrictBoolean("downlink_resume", dual) ?: false,
            (xmux as? JSONObject)?.let { ProtocolUtils.jsonString(it) },
            ProtocolUtils.optStrictBoolean("downlink_mbb", dual) ?: false,
            optStrictInt("downlink_mbb_ms", dual) ?: 8500,
            DatapathFlags(
                ProtocolUtils.optStrictBoolean("udp_downlink_pipe", dual),
                ProtocolUtils.optStrictBoolean("xudp_downlink_queue", dual) ?: false,
                ProtocolUtils.optStrictBoolean("lan_diag_bypass", dual) ?: false,
                ProtocolUtils.optStrictBoolean("tuning_override", dual) ?: false,
                ProtocolUtils.optStrictBoolean("private_route_bypass", dual),
            ),
            optStrictInt("uplink_pad_bytes", dual) ?: 640,
            ProtocolUtils.optStrictBoolean("android_downlink_resume", obj) ?: false,
        )
    }

    // The SNI must be a domain name and the ip an IPv4 address; anything else rejects with reason.
    private fun endpoint(dual: JSONObject, key: String, reason: RejectReason): TransferEndpoint {
        val side = dual.opt(key) as? JSONObject ?: throw ProfileValidationException(reason, null, null)
        val sni = (side.opt("sni") as? String)?.trim()?.lowercase()
        val ip = (side.opt("ip") as? String)?.trim()
        if (sni == null || ip == null || !DOMAIN_REGEX.matches(sni) || !IP_REGEX.matches(ip)) {
            throw ProfileValidationException(reason, null, null)
        }
        return TransferEndpoint(sni, ip)
    }

    // Absent or null keys give null; a value that is not an Int rejects with INVALID_METADATA.
    private fun optStrictInt(key: String, obj: JSONObject): Int? {
        if (!obj.has(key) || obj.isNull(key)) return null
        return obj.opt(key) as? Int ?: ProtocolUtils.reject(RejectReason.INVALID_METADATA)
    }
}
