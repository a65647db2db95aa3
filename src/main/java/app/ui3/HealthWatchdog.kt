package app.ui3

import androidx.compose.runtime.mutableStateOf
import app.session.DialogController
import app.vpn.StatusHooks

import java.util.concurrent.atomic.AtomicReference

/** Текущий флаг здоровья и журнал его подъёма и снятия. */
object HealthWatchdog {

    val alertState = mutableStateOf<Any?>(null)

    val alertController: DialogController

    init {
        val callback = StatusHooks(2)
        StatusHooks(3)
        StatusHooks(4)
        StatusHooks(5)
        val created = DialogController(alertState)
        created.callback = callback
        created.lock = Any()
        created.current = AtomicReference(null)
        created.pending = AtomicReference(null)
        alertController = created
    }

    /** Снимает поднятый флаг по действию пользователя. */
    fun clearFromUi() {
        // Every read and write of current runs under alertController.lock, so a check-then-clear cannot
        // interleave with raise.
        synchronized(alertController.lock) {
            val flag = alertController.current.get() ?: return
            alertController.setCurrent(null)
            alertController.log("clear", flag, StatusHooks.currentGeneration().generation, "-", -1, "ui")
        }
    }

    /** Сбрасывает флаг, если он относится к другому поколению. */
    fun onGenerationChanged(generation: Long, reason: String?) {
        synchronized(alertController.lock) {
            // Pending is cleared on every generation change, even when no flag is up or the flag
            // survives.
            alertController.pending.set(null)

            val flag = alertController.current.get() ?: return
            // A flag from the same generation survives; only flags from another generation are
            // dropped.
            if (flag.generation == generation) return

            alertController.setCurrent(null)
            alertController.log("drop", flag, generation, "-", -1, reason)
        }
    }

    /** Снимает флаг как здоровый: при совпадении ключа или при смене поколения. */
    fun markHealthy(generation: Long, key: String) {
        synchronized(alertController.lock) {
            val flag = alertController.current.get() ?: return

            val sameGeneration = ProbeClassifier.matchesGeneration(flag, generation)

            // A different key keeps the flag only within the same generation; a flag from another
            // generation is cleared as stale, whatever its key.
            if (flag.key != key && sameGeneration) return

            alertController.setCurrent(null)

            val reason = if (sameGeneration) "recovered" else "stale"
            alertController.log("clear", flag, generation, "HEALTHY", 0, reason)
        }
    }

    /** Поднимает флаг, если поколение актуально и флаг не отклонён. */
    fun raise(flag: DeadServerAlert, cls: String, code: Int) {
        synchronized(alertController.lock) {
            val status = StatusHooks.currentGeneration()
            val generation = status.generation

            // An inactive status or a generation mismatch only logs a drop; the current flag stays
            // as it is.
            if (!status.active || !ProbeClassifier.matchesGeneration(flag, generation)) {
                alertController.log("drop", flag, generation, cls, code, "stale-generation")
                return
            }

            if (!alertController.isDismissed(flag)) {
                // Тот же флаг уже поднят
                val current = alertController.current.get()
                if (current != null && current.key == flag.key && current.generation == flag.generation) return

                // A flag with a new key or generation replaces the current one; only the raise is
                // logged.
                alertController.setCurrent(flag)
                alertController.log("raise", flag, generation, cls, code, "suspect-streak")
                return
            }

            // Dismissed flags are just logged; current is not touched.
            alertController.log("drop", flag, generation, cls, code, "dismissed")
        }
    }
}
