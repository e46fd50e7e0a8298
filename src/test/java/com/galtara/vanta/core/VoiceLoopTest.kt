/*
 * Drives VoiceLoop with plain lambdas and records every state and detail pair its callback
 * reports. The tests check the order of a full turn, the blank and the failing endings, and that a
 * cancelled turn stays silent once a newer turn has begun on another thread.
 */
package com.galtara.vanta.core

import com.galtara.vanta.core.VoiceLoop.State.ERROR
import com.galtara.vanta.core.VoiceLoop.State.IDLE
import com.galtara.vanta.core.VoiceLoop.State.LISTENING
import com.galtara.vanta.core.VoiceLoop.State.SPEAKING
import com.galtara.vanta.core.VoiceLoop.State.THINKING
import com.galtara.vanta.core.VoiceLoop.State.TRANSCRIBING
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceLoopTest {
    private val seen = mutableListOf<Pair<VoiceLoop.State, String?>>()
    /**
     * Locked because move calls onState on whichever thread runs it, which in the cancel test is
     * both the test thread and the old turn's thread.
     */
    private val loop = VoiceLoop { s, detail -> synchronized(seen) { seen += s to detail } }

    private fun turn(text: String, think: (String) -> String = { "noon" }) {
        assertTrue(loop.pressStart())
        loop.release(listen = { ByteArray(1) }, transcribe = { text }, think = think, respond = {})
    }

    @Test fun `a turn runs through every state, and a second start during it is refused`() {
        assertTrue(loop.pressStart())
        // The lambdas probe the loop from inside. A second pressStart while LISTENING is refused,
        // and respond runs only after SPEAKING has been reported.
        loop.release(
            listen = { assertFalse(loop.pressStart()); byteArrayOf(7) },
            transcribe = { assertEquals(7.toByte(), it[0]); "what time is it" },
            think = { "Noon." },
            respond = { assertEquals(SPEAKING, loop.state) },
        )
        assertEquals(
            listOf(LISTENING to null, TRANSCRIBING to null, THINKING to "what time is it", SPEAKING to "Noon.", IDLE to null),
            seen,
        )
    }

    @Test fun `blank text ends in IDLE with heard nothing, and a throw ends in ERROR with its message`() {
        turn("  ")
        assertEquals(IDLE to "heard nothing", seen.last())
        // The throw from think is caught by release and reported as ERROR with the exception's
        // message; the pressStart below shows that ERROR accepts a new turn just as IDLE does.
        turn("hello") { throw IllegalStateException("endpoint fell over") }
        assertEquals(ERROR to "endpoint fell over", seen.last())
        assertTrue(loop.pressStart())
    }

    @Test fun `a cancelled turn reports nothing more, even after a new turn has started`() {
        val thinking = CountDownLatch(1)
        val goOn = CountDownLatch(1)
        assertTrue(loop.pressStart())
        val old = thread {
            loop.release({ ByteArray(1) }, { "hi" }, { thinking.countDown(); goOn.await(); "late" }, {})
        }
        // Waits until the old turn is inside think, so that cancel bumps turn while that thread
        // still holds its now stale number.
        thinking.await()
        loop.cancel()
        assertTrue(loop.pressStart())
        // Only now does think return "late". The old turn's move to SPEAKING sees a stale number
        // and returns false, so neither SPEAKING nor a closing IDLE is reported, and the new
        // turn's LISTENING stays last.
        goOn.countDown()
        old.join()
        assertEquals(listOf(IDLE to "cancelled", LISTENING to null), seen.takeLast(2))
        assertEquals(LISTENING, loop.state)
    }
}
