/*
 * Checks how Byo.Client reports failures. An error answer from the endpoint becomes a ByoException
 * that carries the endpoint's own message. An unreachable endpoint surfaces as an IOException, and
 * that same message then reaches the assistant's stalled state. Both tests talk to a local
 * Endpoint stub under Robolectric.
 */
package com.galtara.vanta.core

import com.galtara.vanta.stubs.Endpoint
import com.galtara.vanta.stubs.Mic
import com.galtara.vanta.stubs.Screen
import com.galtara.vanta.stubs.grantMic
import com.galtara.vanta.stubs.useEndpoint
import com.galtara.vanta.voice.Assistant
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ByoTest {
    private val ask = listOf(Byo.Message("user", "what time is it"))

    @Test fun `an error answer gives ByoException with the endpoint's own message`() {
        Endpoint().use {
            // The expected text is what post reads from the error body's error.message; a body
            // without it would give "HTTP" and the status code instead.
            val e = assertThrows(Byo.ByoException::class.java) { Byo.Client(Byo.Config(it.baseUrl, chatModel = "gpt-9")).chat(ask) }
            assertEquals("The model 'gpt-9' does not exist", e.message)
        }
    }

    @Test fun `an endpoint that is down gives an IOException, and the turn stalls with its message`() {
        // The stub is closed before any call, so the request fails at the network level and post
        // lets the IOException through rather than wrapping it in a ByoException.
        val down = Endpoint().also { it.close() }
        val e = assertThrows(IOException::class.java) { Byo.Client(Byo.Config(down.baseUrl, chatModel = Endpoint.CHAT)).chat(ask) }

        useEndpoint(down)
        grantMic()
        Mic(Mic.speech("what time is it")).install()
        Screen.pauseFrames()
        val assistant = Assistant(RuntimeEnvironment.getApplication(), CoroutineScope(Dispatchers.Main))
        assistant.start()
        Screen.waitUntil("the stall") { assistant.ui.value.state == VoiceLoop.State.ERROR }
        // The stalled turn shows exactly the text the direct call threw, so the message reaches
        // ui.error unaltered.
        assertEquals(e.message, assistant.ui.value.error)
    }
}
