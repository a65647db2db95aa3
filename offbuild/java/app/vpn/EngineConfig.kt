/*
 * Builds a one-line CONFIG_EFFECTIVE summary of an engine launch from its constructor values and
 * from state learned later from a bridge report line. Requested flags come from the environment
 * map, one per DataplaneStateReporter.featureFlags entry, and are true only when the value is
 * exactly "1". parseEnvironment sets gate, keys and the skipped indicator. Until it accepts a
 * line, resolveFlag returns "unknown" for every flag and bridge_observed reads unknown. Both
 * public methods are synchronized on the instance, so a summary never reads a half-applied report.
 */
package app.vpn

internal class EngineConfig(
    val profile: String,
    val config: String?,
    val configSource: String?,
    val configVersion: String?,
    val bridgeRequested: Boolean,
    environment: Map<String, String>,
    private val engineConfigSha256: String?,
    private val engineLaunchGeneration: Long,
    private val engineSocksPort: Int,
) {
    private val flags = DataplaneStateReporter.featureFlags.associateWith(environment::get).mapValues { (_, value) -> value == "1" }
    private val defaultFlag = environment[""] == "1"

    private var gate: Boolean? = null
    private var keys: Set<String> = emptySet()
    private var hasSkipped = false

    @Synchronized
    fun describe(): String {
        val features = DataplaneStateReporter.featureFlags

        val requestedFlags = features.joinToString("") { if (flags[it] == true) "1" else "0" }
        // Each feature maps to 1, 0 or ?, in featureFlags order. For example, a gate of 0 gives
        // all zeros.
        val effectiveFlags = features.joinToString("") { feature ->
            when (resolveFlag(feature)) {
                "1" -> "1"
                "0" -> "0"
                else -> "?"
            }
        }

        return "CONFIG_EFFECTIVE " + "profile=${ConfigStore.quoteValue(profile)} " + "config_sha256=${ConfigStore.quoteValue(config)} " + "config_source=${ConfigStore.quoteValue(configSource)} " + "config_version=${ConfigStore.quoteValue(configVersion)} " + "engine_config_sha256=${ConfigStore.quoteValue(engineConfigSha256)} " + "engine_launch_generation=$engineLaunchGeneration " + "engine_socks_port=$engineSocksPort " + "bridge_requested=${if (bridgeRequested) 1 else 0} " + "bridge_observed=${ gate?.let { valid -> if (valid) 1 else 0 } ?: "unknown" } " + "resume_effective=${resolveFlag(features[0])} " + "flags_order=resume,pipe,protect,priority,raw,dispatch,batch,agg " + "flags_requested=$requestedFlags " + "flags_effective=$effectiveFlags"
    }

    // Reads the gate, key list and skipped count from the bridge's key=value pairs.
    @Synchronized
    fun parseEnvironment(bridgeLine: String) {
        // Lines without this exact prefix are ignored and leave the earlier gate, keys and skipped
        // state unchanged.
        if (!bridgeLine.startsWith("VPNR_ENV_BRIDGE source=/proc/self/environ ")) {
            return
        }

        val values = bridgeLine.split(*charArrayOf())
            .mapNotNull { part -> part.split(*charArrayOf(), limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] } }
            .toMap()

        gate = when (values["gate"]) {
            "1" -> true
            "0" -> false
            else -> null
        }

        // A missing keys value gives a set that holds only the empty string, which is what the
        // first-flag check in resolveFlag tests for.
        keys = values["keys"].orEmpty().split(',').toSet()
        // The indicator is set only for a parseable count above zero. A missing or non-numeric
        // value clears it.
        hasSkipped = values["skipped"]?.toIntOrNull()?.let { skipped -> skipped > 0 } == true
    }

    // Effective state of a flag: "1", "0" or "unknown" while the bridge hasn't reported.
    private fun resolveFlag(flag: String): String {
        val baseline = gate ?: return "unknown"
        if (!baseline) {
            return "0"
        }

        // The first feature flag is forced to "0" when the bridge key list contains an empty key
        // and the environment default is "1".
        if (flag == DataplaneStateReporter.featureFlags[0] && keys.contains("") && defaultFlag) {
            return "0"
        }

        // A flag the bridge listed counts as "1" only if it was also requested. An unlisted flag
        // is "0" unless it was requested or some keys were skipped.
        if (keys.contains(flag)) {
            return if (flags[flag] == true) "1" else "unknown"
        }

        return if (hasSkipped || flags[flag] == true)
            "unknown"
        else
            "0"
    }

}
