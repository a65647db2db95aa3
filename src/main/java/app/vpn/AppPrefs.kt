/*
 * Keeps one process-wide SharedPreferences store and gives typed access to its keys, each read
 * falling back to a default when the key is absent. Either init or ensureInitialized must run
 * before any accessor is used. A group of methods locked on nativeLock reads and rewrites the
 * pending reconnect record held in store, matching it by session, target version, source version
 * and dispatching process id. Most writes use apply, which returns at once and saves later, while
 * setVpnUserWantsOn and saveRefHint use commit to learn whether the write succeeded.
 */
package app.vpn

import android.content.Context
import android.content.SharedPreferences
import app.auth.AuthProvider

object AppPrefs {
    
    /**
     * Set only by init; reading any accessor before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prefs: SharedPreferences

    // Option labels for the XHTTP modes and size ranges; the lists themselves are not kept.
    init {
        listOf(
            Pair("packet-up", "packet-up (CDN, \u0440\u0435\u043a\u043e\u043c\u0435\u043d\u0434\u0443\u0435\u0442\u0441\u044f)"),
            Pair("auto", "auto (\u0430\u0432\u0442\u043e \u0432\u044b\u0431\u043e\u0440)"),
            Pair("stream-one", "stream-one (\u043d\u0438\u0437\u043a\u0438\u0439 \u043f\u0438\u043d\u0433)"),
            Pair("stream-up", "stream-up (gRPC)")
        )
        listOf(
            Pair("50-200", "\u041c\u0430\u043b\u044b\u0439 (50-200) - \u043d\u0438\u0437\u043a\u0438\u0439 \u043f\u0438\u043d\u0433"),
            Pair("100-1000", "\u0421\u0440\u0435\u0434\u043d\u0438\u0439 (100-1000) - \u0431\u0430\u043b\u0430\u043d\u0441"),
            Pair("500-2000", "\u0411\u043e\u043b\u044c\u0448\u043e\u0439 (500-2000) - \u043c\u0430\u0441\u043a\u0438\u0440\u043e\u0432\u043a\u0430")
        )
    }

    /**
     * setUpdateState(null) removes the key, so this reads "never_checked" again afterwards.
     */
    val updateState: String get() = prefs.getString("update_state", "never_checked") ?: "never_checked"

    /**
     * Holds the pending reconnect record used by the native binding methods below.
     */
    val store = ConfigStore()

    /**
     * Within this object, only isVpnAutoStartOnBoot takes this lock.
     */
    val lock = Any()
    /**
     * Serializes each read-check-write on store, and the user-intent write, so two threads cannot
     * interleave them.
     */
    private val nativeLock = Any()

    val splitTunnelMode: String get() = prefs.getString("split_tunnel_mode", "off") ?: "off"
    /**
     * The set comes straight from SharedPreferences, so callers should copy it before changing it.
     */
    val splitTunnelApps: Set<String> get() = prefs.getStringSet("split_tunnel_apps", emptySet()) ?: emptySet()
    
    var isAutoSelectServer: Boolean
        get() = prefs.getBoolean("auto_select_server", true)
        set(v) = prefs.edit().putBoolean("auto_select_server", v).apply()

    /**
     * Defaults to true, and init also writes true once on first run.
     */
    val isAlwaysWhitelistMode: Boolean get() = prefs.getBoolean("always_whitelist_mode", true)
    
    val allServersJson: String get() = prefs.getString("all_servers_json", "") ?: ""
    
    val isAutoUpdateCheck: Boolean get() = prefs.getBoolean("auto_update_check", true)
    val logSendHistory: String get() = prefs.getString("log_send_history", "") ?: ""
    val xhttpMode: String get() = prefs.getString("xhttp_mode", "packet-up") ?: "packet-up"
    val xhttpDomain: String get() = prefs.getString("xhttp_domain", "") ?: ""
    val encryptedConfigCache: String get() = prefs.getString("encrypted_config_cache", "") ?: ""
    val totalDownload: Long get() = prefs.getLong("total_download", 0L)
    val totalUpload: Long get() = prefs.getLong("total_upload", 0L)
    val sfuRoomId: String get() = prefs.getString("sfu_room_id", "") ?: ""

    val isVpnAutoStartOnBoot: Boolean
        get() = synchronized(lock) { prefs.getBoolean("vpn_auto_start_on_boot", false) }

    val vpnServersJson: String get() = prefs.getString("vpn_servers_json", "") ?: ""

    val vpnUserWantsOn: Boolean get() = prefs.getBoolean("vpn_user_wants_on", false)

    val isFriendDevice: Boolean get() = prefs.getBoolean("is_friend_device", false)

    val bunkerPeerAddr: String get() = prefs.getString("bunker_peer_addr", "203.0.113.10:56000") ?: "203.0.113.10:56000"
    val bunkerPlatform: String get() = prefs.getString("bunker_platform", "vk") ?: "vk"
    val bunkerStreams: Int get() = prefs.getInt("bunker_streams", 10)
    val bunkerVkLink: String get() = prefs.getString("bunker_vk_link", "https://vk.com/call/join/CALL_LINK_ID") ?: ""
    val bunkerVkToken: String get() = prefs.getString("bunker_vk_token", "") ?: ""

    val nativeBindingRevision: Long get() = prefs.getLong("native_binding_revision", 0L)

    val isPendingUpdateForced: Boolean get() = prefs.getBoolean("pending_update_forced", false)
    val pendingUpdateVersion: Int get() = prefs.getInt("pending_update_version", 0)

    var pendingUpdateApkPath: String
        get() = prefs.getString("pending_update_apk_path", "") ?: ""
        set(v) = prefs.edit().putString("pending_update_apk_path", v).apply()

    /**
     * Opens the private preferences file, then runs a one-time migration: while the marker flag is
     * unset it forces the whitelist mode and network_mode_asked to true and sets the marker, so
     * later launches skip it.
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences("vpnr_prefs", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("always_whitelist_defaulted_dialog_removed", false)) {
            prefs.edit()
                .putBoolean("always_whitelist_mode", true)
                .putBoolean("network_mode_asked", true)
                .putBoolean("always_whitelist_defaulted_dialog_removed", true)
                .apply()
        }
    }

    /**
     * Safe to call repeatedly; it prefers the application context and falls back to the given one
     * if that is null.
     */
    fun ensureInitialized(context: Context) {
        if (::prefs.isInitialized) return
        init(context.applicationContext ?: context)
    }

    /**
     * Succeeds only if the stored record is wanted, the store is valid, and session, target
     * version, lower source version and this process id all match; it then clears the record and
     * returns that clear's result. Example: record (session 5, target 391, from 390, pid 1234) and
     * a call (5, 391) in pid 1234 clears it, while any other version returns false at once.
     */
    fun tryClaimNativeBinding(session: Int, version: Int): Boolean = synchronized(nativeLock) {
        if (version != 391) return@synchronized false
        val pid = android.os.Process.myPid()
        val current = store.current()
        val claimed = current != null && current.wanted && ConfigStore.isValid() && current.session == session && 
            current.targetVersion == version && current.fromVersion < version && current.dispatchPid == pid
        claimed && store.restore(null)
    }

    /**
     * Same test as tryClaimNativeBinding, but it leaves the record in place.
     */
    fun isNativeBindingActive(session: Int, version: Int): Boolean = synchronized(nativeLock) {
        if (version != 391) return@synchronized false
        val pid = android.os.Process.myPid()
        val current = store.current()
        current != null && current.wanted && ConfigStore.isValid() && current.session == session && 
            current.targetVersion == version && current.fromVersion < version && current.dispatchPid == pid
    }

    /**
     * With no record it returns null. An unwanted record or an invalid store clears the record
     * first. A bad session, a wrong target, a source not below it, or a record already bound to
     * pid returns null but keeps the record. Otherwise it rebinds the record to pid and returns it
     * only if the write succeeded, so the two checks above then match in this process.
     */
    fun deriveNativeBinding(pid: Int): ReconnectState? = synchronized(nativeLock) {
        val pending = store.current() ?: return@synchronized null
        if (!pending.wanted || !ConfigStore.isValid()) {
            store.restore(null)
            return@synchronized null
        }
        if (pending.session <= 0 || pending.targetVersion != 391 || pending.fromVersion >= 391 || pending.dispatchPid == pid) {
            return@synchronized null
        }
        val bound = ReconnectState.withDispatchPid(pending, pid)
        store.restore(bound).takeIf { it }?.let { bound }
    }

    /**
     * Returns true unless session is positive and equals the stored session (-1 when there is no
     * record); in that case it clears the record and returns that write's result. Example: stored
     * 7, call 7 clears; call 8 returns true.
     */
    fun shouldRebind(session: Int): Boolean = synchronized(nativeLock) {
        val current = store.current()
        val pending = current?.session ?: -1
        if (session > 0 && session == pending) store.write(null) else true
    }

    fun storeNativeBinding(request: ReconnectState) {
        synchronized(nativeLock) {
            store.replace(request)
        }
    }

    /**
     * Turning off also drops every update_restore_* key in the same editor, so one commit saves
     * them together; a failed commit is only logged.
     */
    fun setVpnUserWantsOn(wantsOn: Boolean) {
        synchronized(nativeLock) {
            val editor = prefs.edit().putBoolean("vpn_user_wants_on", wantsOn)
            if (!wantsOn) {
                editor.putBoolean("update_restore_vpn", false)
                    .remove("update_restore_session")
                    .remove("update_restore_target")
                    .remove("update_restore_from")
                    .remove("update_restore_pid")
            }
            if (!editor.commit()) {
                DebugLog.log("UPDATE_INSTALL_STATE_WRITE_FAILED field=user_intent")
            }
        }
    }

    /**
     * Locks on the object itself, not lock or nativeLock. require throws IllegalArgumentException
     * for any other provider string or a userId of zero or below.
     */
    fun bindAccount(provider: String, name: String, userId: Long): Boolean = synchronized(this) {
        require((provider == "google" || provider == "vk") && userId > 0L)
        val method = if (provider == "google") "google" else "vk"
        ProtocolUtils.bindAccountResult(AuthProvider(method), userId, name)
    }

    /**
     * Returns commit's result, so false means the hint was not saved.
     */
    fun saveRefHint(hint: RefHintState): Boolean = prefs.edit()
        .putInt("ref_hint_attempts", hint.attempts)
        .putLong("ref_hint_next_attempt_at", hint.nextAttemptAt)
        .putBoolean("ref_hint_retry_on_foreground", hint.retryOnForeground)
        .commit()

    var activeServerName: String
        get() = prefs.getString("active_server_name", "") ?: ""
        set(v) = prefs.edit().putString("active_server_name", v).apply()
        
    var remainingGb: Float
        get() = prefs.getFloat("remaining_gb", 0f)
        set(v) = prefs.edit().putFloat("remaining_gb", v).apply()
        
    var selectedServerUid: String
        get() = prefs.getString("selected_server_uid", "") ?: ""
        set(v) = prefs.edit().putString("selected_server_uid", v).apply()

    fun setTotalGb(v: Float) = prefs.edit().putFloat("total_gb", v).apply()
        
    fun setPendingFriendToken(t: String) = prefs.edit().putString("pending_friend_token", t).apply()

    fun isLinked(): Boolean = prefs.getBoolean("is_linked", false)
    fun setLinked(v: Boolean) = prefs.edit().putBoolean("is_linked", v).apply()

    fun setLinkedUsername(v: String) = prefs.edit().putString("linked_username", v).apply()

    val deviceUuid: String
        get() = prefs.getString("device_uuid", "") ?: ""

    /**
     * Passing null removes the key, and deviceUuid then reads "".
     */
    fun setDeviceUuid(v: String?) = prefs.edit().putString("device_uuid", v).apply()

    fun clearBindPending() = prefs.edit().putBoolean("bind_pending", false).remove("bind_pending_method").remove("bind_pending_started_at").apply()

    var expiresAt: String
        get() = prefs.getString("expires_at", "") ?: ""
        set(v) = prefs.edit().putString("expires_at", v).apply()
        
    fun setActiveTransportDebug(v: String) = prefs.edit().putString("active_transport_debug", v).apply()

    fun setSubmarineServersJson(v: String) = prefs.edit().putString("submarine_servers_json", v).apply()

    fun setLastWorkingServerHost(v: String) = prefs.edit().putString("last_working_server_host", v).apply()

    /**
     * A null step removes the key.
     */
    fun setLastCascadeStep(v: String?) = prefs.edit().putString("last_cascade_step", v).apply()

    fun setLastCascadeStepAt(v: Long) = prefs.edit().putLong("last_cascade_step_at", v).apply()

    fun setUpdateState(v: String?) = prefs.edit().putString("update_state", v).apply()

    /**
     * After this, pendingUpdateVersion reads 0, isPendingUpdateForced false and
     * pendingUpdateApkPath "".
     */
    fun clearPendingUpdate() = prefs.edit()
        .remove("pending_update_version").remove("pending_update_changelog").remove("pending_update_apk_path")
        .remove("pending_update_forced").remove("pending_update_snoozed_version").remove("pending_update_snoozed_until").apply()

    var ownerUserId: Long
        get() = prefs.getLong("owner_user_id", 0L)
        set(v) = prefs.edit().putLong("owner_user_id", v).apply()
}
