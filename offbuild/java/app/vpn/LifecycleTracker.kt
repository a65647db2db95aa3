package app.vpn

/**
 * Запоминает последнее принятое событие жизненного цикла и по нему отвечает на входящие события.
 *
 * THREAD: `handleEvent` и `clear()` синхронизированы на экземпляре, поэтому чтение и запись
 * снимка в `handleEvent` не перемежаются со сбросом.
 */
internal class LifecycleTracker {
    /** Последнее принятое событие; null до первого события или после [clear]. */
    private var state: LifecycleEvent? = null

    /** Сбросить снимок. */
    @Synchronized
    fun clear() {
        state = null
    }

    /** Вернуть решение по входящему событию жизненного цикла и обновить снимок. */
    @Synchronized
    fun handleEvent(source: LifecycleEvent): Decision {
        if (source != LifecycleEvent.ON_DESTROY) {
            val previous = state
            // Приоритетное событие не вытесняется обычным.
            if (previous == null || source.sticky || !previous.sticky) {
                state = source
            }
            // The reply is the snapshot: a kept priority event wins over the incoming one.
            return Decision(source, state ?: source)
        }
        // ON_DESTROY снимок не меняет: отвечаем последним принятым событием.
        return Decision(source, state ?: LifecycleEvent.ON_DESTROY)
    }
}
