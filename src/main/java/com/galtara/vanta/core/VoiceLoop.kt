/*
 * The state machine of one spoken turn: listen, transcribe, think, speak. The work itself is
 * handed in as callbacks; the loop only orders them and reports each state with its detail.
 */
package com.galtara.vanta.core

/**
 * Reports every state change to [onState] with its detail: THINKING carries what was heard,
 * SPEAKING the answer, ERROR the failure's message, and IDLE null after a whole turn,
 * "heard nothing" after an empty one, or "cancelled".
 */
class VoiceLoop(private val onState: (State, String?) -> Unit) {
    enum class State { IDLE, LISTENING, TRANSCRIBING, THINKING, SPEAKING, ERROR }

    @Volatile var state = State.IDLE
        private set

    /** Bumped by every new turn and every cancel; a turn whose number is stale reports nothing. */
    private var turn = 0

    /** Takes a turn (→ LISTENING) only from IDLE or ERROR; says whether it did. */
    @Synchronized fun pressStart(): Boolean {
        if (state != State.IDLE && state != State.ERROR) return false
        turn++
        move(turn, State.LISTENING, null)
        return true
    }

    /** Runs the rest of the turn that [pressStart] began, on the calling thread. */
    fun release(
        listen: () -> ByteArray,
        transcribe: (ByteArray) -> String,
        think: (String) -> String,
        respond: (String) -> Unit,
    ) {
        val mine = synchronized(this) { turn }
        try {
            val heard = listen()
            if (!move(mine, State.TRANSCRIBING, null)) return
            val text = transcribe(heard)
            if (text.isBlank()) { move(mine, State.IDLE, "heard nothing"); return }
            if (!move(mine, State.THINKING, text)) return
            val answer = think(text)
            if (!move(mine, State.SPEAKING, answer)) return
            respond(answer)
            move(mine, State.IDLE, null)
        } catch (e: Exception) {
            move(mine, State.ERROR, e.message ?: e.toString())
        }
    }

    /** Ends the running turn at once: IDLE, keeping the hint, and that turn reports nothing more. */
    @Synchronized fun cancel() {
        turn++
        if (state != State.IDLE) move(turn, State.IDLE, "cancelled")
    }

    /** Reports [s] when [mine] is still the current turn. */
    @Synchronized private fun move(mine: Int, s: State, detail: String?): Boolean {
        if (mine != turn) return false
        state = s
        onState(s, detail)
        return true
    }
}
