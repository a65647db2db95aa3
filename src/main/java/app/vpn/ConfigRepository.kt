/*
 * Keeps the last accepted VPN config in memory and fills it either from the encrypted cache in
 * AppPrefs or from a network fetch. refresh skips the fetch inside a 15-minute window and elects
 * one caller under lock as leader. The leader runs fetchFresh, stores the result through
 * storeConfig and completes a shared future; callers that arrived while it ran wait on that future
 * instead. lock guards every swap of current and inFlight.
 */
package app.vpn

import app.vpn.util.BoundedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.jvm.internal.Ref

internal class ConfigRepository(
    private val loader: ApiClient,
    private val key: String,
    private val store: BindingStore,
    private val decryptor: (String) -> String = KeyMaterial::decrypt,
    private val clock: () -> Long = CurrentTimeMillisRef,
    private val log: StringConsumer = BoundedQueue.stdout(),
) {
    private val lock = Any()
    @Volatile var current: AcceptedConfig? = null
        private set
    @Volatile private var inFlight: PendingResult? = null
    @Volatile private var lastAttempt = 0L

    fun parseConfig(encrypted: String): AcceptedConfig? =
        (runCatching { AppState.parseConfigRoot(decryptor(encrypted)) }
            .getOrElse { RootRejected(ConfigErrorCode.MALFORMED_ROOT) })
            .let { result -> (result as? Accepted)?.snapshot?.let { snapshot -> AcceptedConfig(snapshot, "cache", "CACHE", clock()) } }

    fun storeConfig(candidate: AcceptedConfig): AcceptedConfig = synchronized(lock) {
        // A candidate whose source is not "fresh" never replaces an existing current config. For
        // example, a cache parse made while a fetched config is held returns the fetched one.
        val stored = if (candidate.source != "fresh" && current != null) current!! else candidate
        current = stored
        stored
    }

    fun loadFromCache(): ConfigResult = current?.let { ConfigResult.Success(it) } ?: run {
        val cached = AppPrefs.encryptedConfigCache.trim()
        if (cached.isEmpty()) return ConfigResult.Failure("CONFIG_UNAVAILABLE")
        val parsed = parseConfig(cached) ?: return ConfigResult.Failure("CONFIG_CACHE_REJECTED")
        // applyConfig runs only when the parsed config actually became current, which the identity
        // check detects.
        storeConfig(parsed).also { stored -> if (stored === parsed) AppState.applyConfig(stored) }.let(ConfigResult::Success)
    }

    fun refresh(forceCheck: Boolean): ConfigResult {
        val snapshot = current
        val elapsed = lastAttempt.takeIf { it != 0L }?.let { clock() - it }
        // 900_000 ms is 15 minutes. A negative elapsed, from a clock moved back, falls outside
        // 0..<900_000 and does not skip. No skip is possible before the first attempt or while
        // current is null.
        if (!forceCheck && snapshot != null && elapsed != null && elapsed in 0..<900_000L) {
            log.accept("CONFIG_REFRESH action=skip reason=min_interval hash=${snapshot.configSha256.take(12)}")
            return ConfigResult.Success(snapshot)
        }
        // Single-flight: одновременные вызовы ждут результата первого.
        val (single, leader) = synchronized(lock) {
            val pending = inFlight
            if (pending != null) {
                pending to false
            } else {
                PendingResult().also { inFlight = it } to true
            }
        }
        // A follower waits at most 20 s for the leader's result, then falls back to loadFromCache.
        if (!leader) return try {
            single.future.get(20_000L, TimeUnit.MILLISECONDS) as ConfigResult
        } catch (e: TimeoutException) {
            log.accept("API_SINGLEFLIGHT op=config generation=0 action=join_timeout waited=20000")
            loadFromCache()
        }
        // Any exception from fetchFresh becomes CONFIG_UNAVAILABLE, so the leader always clears
        // inFlight and completes the future.
        val result = runCatching { fetchFresh(single) }
            .getOrDefault(ConfigResult.Failure("CONFIG_UNAVAILABLE"))
        // inFlight is cleared before the future completes, so a call arriving in between starts a
        // new fetch.
        synchronized(lock) { if (inFlight === single) inFlight = null }
        val finalResult = (result as? ConfigResult.Success)?.let { success ->
            val stored = storeConfig(success.accepted)
            // If storeConfig kept a different config, that one is returned instead of the fetched
            // one.
            if (stored === success.accepted) success else ConfigResult.Success(stored)
        } ?: result
        single.future.complete(finalResult)
        return finalResult
    }

    private fun fetchFresh(pending: PendingResult): ConfigResult {
        val snapshotRef = Ref.ObjectRef<ConfigSnapshot>()
        val encryptedRef = Ref.ObjectRef<String>().apply { element = "" }
        val fetch = loader.fetchEncrypted("/vpnr_config2.enc", key, CallbackAdapter(decryptor, snapshotRef, encryptedRef, 0))
        // lastAttempt is set whether or not the fetch succeeded.
        lastAttempt = clock()
        val snapshot = snapshotRef.element
        if (fetch == null || snapshot == null) {
            // Свежий конфиг не получен: последний принятый, иначе кэш.
            current?.let { last ->
                log.accept("CONFIG_REFRESH action=keep_last_good hash=${last.configSha256.take(12)}")
                return ConfigResult.Success(last)
            }
            val cached = AppPrefs.encryptedConfigCache.trim()
            if (cached.isEmpty()) return ConfigResult.Failure("CONFIG_UNAVAILABLE")
            val parsed = parseConfig(cached) ?: return ConfigResult.Failure("CONFIG_CACHE_REJECTED")
            // This cache path applies the config without storeConfig, so current stays null.
            AppState.applyConfig(parsed)
            return ConfigResult.Success(parsed)
        }
        val accepted = AcceptedConfig(snapshot, "fresh", fetch.endpoint.label, clock())
        // If the commit fails, the config is neither applied nor stored as current.
        val committed = synchronized(lock) { store.commit(encryptedRef.element, accepted) }
        return if (committed) ConfigResult.Success(accepted).also { AppState.applyConfig(accepted) }
        else ConfigResult.Failure("CONFIG_COMMIT_FAILED")
    }
}
