package app.ui3

class SuspectCounter {
    @JvmField var lastKey: String? = null
    @JvmField var lastKeyTime: Long = 0L
    @JvmField var count: Int = 0

    /**
     * A new key or key time restarts counting. Repeated SERVER_SUSPECT calls with the same
     * non-empty key return 1, 2, 3, and any other call returns 0.
     */
    @Synchronized
    fun updateSuspectCount(kind: SuspectKind, key: String, keyTime: Long): Int {
        // Счётчик сбрасывается, когда сменился ключ или его время.
        val sameKey = key == this.lastKey && keyTime == this.lastKeyTime
        if (!sameKey) {
            this.lastKey = key
            this.lastKeyTime = keyTime
            this.count = 0
        }
        // Считаются только подозрения на сервер с непустым ключом, иначе счётчик обнуляется.
        val newCount = if (kind == SuspectKind.SERVER_SUSPECT && key.isNotEmpty()) count + 1 else 0
        count = newCount
        return newCount
    }

    /**
     * Only count is cleared here. A following matching call returns 1.
     */
    @Synchronized fun reset() {
        count = 0
    }
}
