package com.lorvaria.arbol

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.MotionEvent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Shadows.shadowOf

/**
 * Drives the app's Compose screens as a user would, through their semantics: every Compose root
 * (the activity's and each dialog's window) is tracked as it is created.
 */
object UiDriver {
    private val roots = mutableListOf<ViewRootForTest>()

    fun track() {
        freshComposeDispatcher()
        roots.clear()
        ViewRootForTest.onViewCreatedCallback = { roots.add(it) }
    }

    /**
     * Compose keeps one main-thread dispatcher for the whole JVM, bound to the first test's
     * Choreographer and looper messages. Robolectric resets those between tests, which can leave the
     * dispatcher waiting for a message that is gone: bind it to this test's and drop the old work.
     */
    private fun freshComposeDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val choreographer = Choreographer.getInstance()
        fun set(target: Any, name: String, value: Any?) =
            target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
        fun <T> get(target: Any, name: String): T =
            @Suppress("UNCHECKED_CAST") (target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target) as T)
        synchronized(get<Any>(dispatcher, "lock")) {
            set(dispatcher, "choreographer", choreographer)
            set(dispatcher, "handler", Handler(Looper.getMainLooper()))
            set(dispatcher, "scheduledTrampolineDispatch", false)
            set(dispatcher, "scheduledFrameDispatch", false)
            get<MutableCollection<*>>(dispatcher, "toRunTrampolined").clear()
            get<MutableCollection<*>>(dispatcher, "toRunOnFrame").clear()
            set(dispatcher.frameClock, "choreographer", choreographer)
        }
    }

    private fun nodes(): List<SemanticsNode> = roots.filter { it.view.isAttachedToWindow }
        .flatMap { root -> generateSequence(listOf(root.semanticsOwner.unmergedRootSemanticsNode)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten() }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Every text, description and field value now on screen. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun shows(text: String, exact: Boolean = false): Boolean = texts().any { if (exact) it == text else it.contains(text) }

    /** Lets the main looper, frames and background work run until [done] holds. */
    fun idle(timeoutMs: Long = 30_000, done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + timeoutMs
        do {
            repeat(5) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                // Robolectric draws no frames, where Compose lays out what changed (lazy items among it).
                roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
            }
            if (done()) return
            Thread.sleep(15)
        } while (System.currentTimeMillis() < end)
        check(done()) { "No llegó a mostrarse lo esperado. En pantalla: ${texts()}" }
    }

    fun waitFor(text: String, timeoutMs: Long = 30_000, exact: Boolean = false) = idle(timeoutMs) { shows(text, exact) }

    private fun find(text: String, exact: Boolean): SemanticsNode {
        waitFor(text)
        return nodes().lastOrNull { node -> node.texts().any { if (exact) it == text else it.contains(text) } }
            ?: error("No está en pantalla: $text. En pantalla: ${texts()}")
    }

    private fun SemanticsNode.withAction(has: (SemanticsNode) -> Boolean): SemanticsNode =
        generateSequence(this) { it.parent }.firstOrNull(has) ?: error("Sin acción: ${texts()}")

    /** Taps the control that shows [text] (or is described by it). */
    fun click(text: String, exact: Boolean = true) {
        val node = find(text, exact).withAction { SemanticsActions.OnClick in it.config }
        node.config[SemanticsActions.OnClick].action?.invoke()
        idle()
    }

    /** Whether the control that shows [text] can be used (a disabled one still answers its click action). */
    fun enabled(text: String): Boolean =
        SemanticsProperties.Disabled !in find(text, true).withAction { SemanticsActions.OnClick in it.config }.config

    /** Taps the checkbox or switch placed just before [text] in its row. */
    fun toggle(text: String) {
        val label = find(text, true)
        val box = label.parent!!.children.takeWhile { it.id != label.id }.last { SemanticsProperties.ToggleableState in it.config }
        box.config[SemanticsActions.OnClick].action?.invoke()
        idle()
    }

    /** Where the control that shows [text] lies in its window. */
    fun bounds(text: String): Rect = find(text, true).boundsInRoot

    /** Drags a finger down by [dy] from the centre of [area] in the newest window, then draws that window. */
    fun drag(area: Rect, dy: Float): Bitmap {
        val view = roots.last { it.view.isAttachedToWindow }.view
        val start = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { step, action ->
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 16L, action, area.center.x, area.center.y + dy * minOf(step, 2) / 2, 0))
            idle()
        }
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /** Writes [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        val node = find(label, true).withAction { SemanticsActions.SetText in it.config }
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        idle()
    }
}
