/*
 * Reads and touches the voice overlay the way a person would, for the start and the tests:
 * Robolectric draws no pixels, so the texts come from the overlay's Compose semantics tree.
 */
package com.galtara.vanta.stubs

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** The voice overlay that the app composed under [view]. */
class Screen(private val view: View) {
    private val root: ViewRootForTest get() = find(view) ?: error("no Compose root under $view")

    private fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /** Every text on the screen, in drawing order. */
    fun texts(): List<String> = buildList {
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
            n.children.forEach(::walk)
        }
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    /** Clicks the clickable that shows [text]; null clicks the one without text, the orb. */
    fun click(text: String?) {
        fun walk(n: SemanticsNode): SemanticsNode? {
            val shown = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
            val hit = if (text == null) shown.isEmpty() else text in shown
            return if (hit && SemanticsActions.OnClick in n.config) n else n.children.firstNotNullOfOrNull(::walk)
        }
        val node = walk(root.semanticsOwner.rootSemanticsNode) ?: error("no \"$text\" to click in ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** A finger down at ([x], [y]), moved down by [dy] in ten steps, then lifted; a frame between each. */
    fun touch(x: Float, y: Float, dy: Float = 0f) {
        val down = android.os.SystemClock.uptimeMillis()
        fun send(action: Int, at: Float) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, x, at, 0))
            frames(16)
        }
        send(MotionEvent.ACTION_DOWN, y)
        if (dy != 0f) for (i in 1..10) send(MotionEvent.ACTION_MOVE, y + dy * i / 10)
        send(MotionEvent.ACTION_UP, y + dy)
    }

    companion object {
        /** Frames are stepped by hand: the orb's endless animations would keep an idle looper busy. */
        fun pauseFrames() {
            ShadowChoreographer.setPaused(true)
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        }

        fun frames(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

        /**
         * Runs frames while background work goes on, until [done] holds; with [realTime] the
         * frames keep the pace of the wall clock, which Compose's own delays follow.
         */
        fun waitUntil(what: String, timeoutMs: Long = 30_000, realTime: Boolean = false, done: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            do {
                check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
                frames(16)
                Thread.sleep(if (realTime) 16 else 2)
            } while (!done())
        }
    }
}
