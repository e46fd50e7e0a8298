/*
 * Concatenates the text of every visible view node, falling back to its content description,
 * across all windows into one newline-separated string capped at a character limit, and matches an
 * utterance against phrases about the screen.
 */
package com.galtara.vanta.voice

import android.app.assist.AssistStructure
import android.view.View

/**
 * Reads what's on screen from the system-provided AssistStructure.
 */
fun AssistStructure.visibleText(limit: Int = 4000): String {
    val sb = StringBuilder()
    for (w in 0 until windowNodeCount) walk(getWindowNodeAt(w).rootViewNode, sb, limit)
    // The limit is only checked before appending, so the last node can overshoot it; take trims
    // the result back.
    return sb.toString().take(limit).trim()
}

private fun walk(n: AssistStructure.ViewNode, sb: StringBuilder, limit: Int) {
    // Skipping a non-visible node also skips its whole subtree, and the walk stops descending once
    // the limit is reached.
    if (sb.length >= limit || n.visibility != View.VISIBLE) return
    val text = n.text?.toString()?.trim().orEmpty()
        .ifEmpty { n.contentDescription?.toString()?.trim().orEmpty() }
    if (text.isNotEmpty()) sb.append(text).append('\n')
    for (i in 0 until n.childCount) walk(n.getChildAt(i), sb, limit)
}

private val SCREEN_WORDS = Regex(
    "\\b(this|the|my) (screen|page|app|article|message|chat)\\b" +
        "|on (the |my )?screen|what am i looking at|read (this|it)|summari[sz]e this",
    RegexOption.IGNORE_CASE,
)

/** True when the utterance is clearly about the current screen. */
fun wantsScreen(utterance: String): Boolean = SCREEN_WORDS.containsMatchIn(utterance)
