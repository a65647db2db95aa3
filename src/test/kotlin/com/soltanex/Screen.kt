/*
 * Lets tests read and drive the UI as a user would. windows() reads the attached root views by
 * reflection, walk flattens each view tree, and nodes collects Compose semantics from every
 * ViewRootForTest inside it. texts, tap, type and shoot all build on these. idle and waitFor
 * advance the main looper and real time. runStartedServices plays the system's part for services
 * the app started. The object holds no state; the service map belongs to the caller.
 */
package com.soltanex

import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** What a user sees: every window's Views and Compose semantics, found through the WindowManager. */
object Screen {
    fun windows(): List<View> {
        // WindowManagerGlobal keeps every attached root view, dialogs and popups included, in a
        // private field, read here by reflection.
        val f = Class.forName("android.view.WindowManagerGlobal").getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (f.get(android.view.WindowManagerGlobal.getInstance()) as List<View>).filter { it.isShown }
    }

    /**
     * Pre-order: a parent comes before its children, and the default list is shared through the
     * recursion.
     */
    private fun walk(v: View, out: MutableList<View> = mutableListOf()): MutableList<View> {
        out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), out)
        return out
    }

    /**
     * Uses the unmerged tree, so a label inside a clickable row stays its own node, which lets tap
     * climb from it to the row.
     */
    private fun nodes(v: View): List<SemanticsNode> = walk(v).filterIsInstance<ViewRootForTest>().flatMap { r ->
        val all = mutableListOf<SemanticsNode>()
        fun add(n: SemanticsNode) { all += n; n.children.forEach(::add) }
        add(r.semanticsOwner.unmergedRootSemanticsNode); all
    }

    /**
     * Several Text values are joined with ", ". The content description is used only when there is
     * no Text. A node with neither gives null and is dropped by mapNotNull.
     */
    private fun nodeText(n: SemanticsNode) =
        (n.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
            ?: n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString())

    /**
     * Per window, View texts come first, then Compose texts; duplicates are kept.
     */
    fun texts(): List<String> = windows().flatMap { w ->
        walk(w).filter { it is TextView && it.isShown && it.text.isNotEmpty() }.map { (it as TextView).text.toString() } +
            nodes(w).mapNotNull(::nodeText)
    }

    /**
     * Runs everything due now, then moves the clock in 50 ms steps. A value that is not a multiple
     * of 50 rounds up: idle(120) steps 120→70→20→-30, which is 150 ms.
     */
    fun idle(ms: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        var left = ms
        while (left > 0) { looper.idleFor(Duration.ofMillis(50)); left -= 50 }
    }

    /** Lets the main looper and real time run until [check] holds; fails after 10 s naming [what]. */
    fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            // Stdlib check, which throws IllegalStateException. The condition is tested before the
            // deadline, so a condition that holds at the last moment still passes.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // idle() does not move the looper clock; the 50 ms real sleep lets background threads
            // progress.
            idle(); Thread.sleep(50)
        }
    }

    /** The system's part: each service the app started runs its onStartCommand (one instance a class, kept in [services]). */
    fun runStartedServices(services: MutableMap<String, Service>) {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            // Each call takes the next queued start; the loop ends when the queue is empty.
            val i = shadowOf(app).nextStartedService ?: return
            // A start without a component is skipped and the loop moves on.
            val name = i.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val svc = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, i).create().get() }
            // Every start reuses the one instance per class name (created once via
            // buildService().create()) and passes flags 0 and startId 1.
            svc.onStartCommand(i, 0, 1)
        }
    }

    /** Taps the control that shows [label]: a View by performClick, a Compose node by its OnClick action. */
    fun tap(label: String) {
        // Topmost window first, so a label in a dialog wins over the same label beneath it.
        for (w in windows().reversed()) {
            walk(w).firstOrNull { it is TextView && it.isShown && it.text.toString() == label }?.let { v ->
                var c: View? = v
                // Climbs to the nearest clickable ancestor; if there is none, the text view itself
                // is clicked.
                while (c != null && !c.isClickable) c = c.parent as? View
                (c ?: v).performClick(); idle(); return
            }
            val all = nodes(w)
            // A window with no match in either Views or Compose gives way to the next one down.
            val hit = all.firstOrNull { nodeText(it) == label } ?: continue
            var n: SemanticsNode? = hit
            // Climbs to the nearest node with an OnClick action; reaching the root without one is
            // an error.
            while (n != null && !n.config.contains(SemanticsActions.OnClick)) n = n.parent
            (n ?: error("'$label' is not clickable")).config[SemanticsActions.OnClick].action!!.invoke()
            idle(); return
        }
        // The failure message lists every visible text to show what was there instead.
        error("no control shows '$label'; on screen: ${texts()}")
    }

    /** Types [text] into the topmost text field, as the keyboard does. */
    fun type(text: String) {
        // first throws NoSuchElementException when no window has an editable node.
        val field = windows().reversed().flatMap(::nodes).first { it.config.contains(SemanticsActions.SetText) }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text)); idle()
    }

    /** Writes one PNG a window under target/ and returns the files. */
    fun shoot(name: String): List<File> = windows().mapIndexed { i, d ->
        val bmp = Bitmap.createBitmap(d.width.coerceAtLeast(1), d.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // The size was coerced to at least 1 pixel, because a window that is not yet laid out has
        // width or height 0, which createBitmap rejects.
        d.draw(Canvas(bmp))
        // File names carry the window's index in windows(); the target directory must already
        // exist, or opening the stream throws.
        File("target/$name-$i.png").also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
}
