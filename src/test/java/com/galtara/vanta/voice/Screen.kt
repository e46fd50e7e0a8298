package com.galtara.vanta.voice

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

/** Test side: reads and touches the voice screen that the app composed under [view]. */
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

    /** Clicks the clickable that shows [text]. */
    fun click(text: String) {
        fun walk(n: SemanticsNode): SemanticsNode? =
            if (n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true &&
                SemanticsActions.OnClick in n.config
            ) n else n.children.firstNotNullOfOrNull(::walk)
        val node = walk(root.semanticsOwner.rootSemanticsNode) ?: error("no \"$text\" to click in ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** A finger down at ([x], [y]), moved by [dy] in steps, then lifted. */
    fun touch(x: Float, y: Float, dy: Float = 0f) {
        val v = root.view
        val t = android.os.SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        for (i in 1..10) {
            if (dy == 0f) break
            frames(16)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 16L * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0))
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + dy, 0))
    }

    companion object {
        /** Frames are stepped by hand: the orb's endless animations would keep an idle looper busy. */
        fun pauseFrames() {
            ShadowChoreographer.setPaused(true)
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        }

        fun frames(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

        /** Runs frames while background work goes on, until [done] holds. */
        fun waitUntil(what: String, timeoutMs: Long = 30_000, done: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            do {
                check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
                frames(16)
                Thread.sleep(2)
            } while (!done())
        }
    }
}
