/*
 * Runs VantaSession the way the system would. Reflection calls its hidden doCreate, doShow, doHide
 * and doDestroy, and a proxy stands in for the voice-interaction manager. The proxy logs every
 * call in calls, answers int-returning calls with startAnswer and boolean ones with true. The
 * tests cover which screen capture goes to the model, showing and ending the overlay together with
 * its lifecycle, opening the hub, and the service's registration as the assistant. Every session
 * made is destroyed after each test.
 */
package com.galtara.vanta.voice

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.service.voice.VoiceInteractionService
import android.service.voice.VoiceInteractionServiceInfo
import android.service.voice.VoiceInteractionSession
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.android.internal.app.IVoiceInteractionManagerService
import com.galtara.vanta.core.VoiceLoop.State
import com.galtara.vanta.stubs.Endpoint
import com.galtara.vanta.stubs.Mic
import com.galtara.vanta.stubs.Screen
import com.galtara.vanta.stubs.grantMic
import com.galtara.vanta.stubs.heard
import com.galtara.vanta.stubs.listeningRecognizer
import com.galtara.vanta.stubs.useEndpoint
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Reads the session's private assistant by reflection.
 */
val VantaSession.assistant get() = field<Assistant>("assistant")

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val endpoint = Endpoint()
    // Every session made, so stop can destroy any that a test left open.
    private val sessions = mutableListOf<VantaSession>()

    /** The system's voice-interaction manager, as far as the app reaches it: it records each call. */
    private val calls = mutableListOf<Pair<String, Array<Any?>>>()
    private var startAnswer = ActivityManager.START_SUCCESS
    // Int results come from startAnswer, so a test can make an activity start fail; boolean
    // results are true, and all others are null.
    private val system = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IVoiceInteractionManagerService::class.java)) { _, m, args ->
        calls += m.name to (args ?: emptyArray())
        when (m.returnType) {
            Int::class.javaPrimitiveType -> startAnswer
            Boolean::class.javaPrimitiveType -> true
            else -> null
        }
    } as IVoiceInteractionManagerService

    /** Calls what only the system calls on a session. */
    private fun VoiceInteractionSession.fromSystem(name: String, vararg args: Any?) {
        // Invokes the one declared method with that name, passing the arguments the system would.
        VoiceInteractionSession::class.java.declaredMethods.single { it.name == name }.apply { isAccessible = true }.invoke(this, *args)
    }

    private fun newSession(): VantaSession {
        Screen.pauseFrames()
        val service = Robolectric.buildService(VantaSessionService::class.java).create().get()
        val session = service.onNewSession(null) as VantaSession
        sessions += session
        // doCreate gives the session the proxy as its system service, so every call the session
        // makes to the system lands in calls.
        session.fromSystem("doCreate", system, Binder())
        return session
    }

    private fun VantaSession.show(): Screen {
        fromSystem("doShow", Bundle(), 0, null)
        // The session window's decor view is what Screen reads and taps.
        return Screen(window.window!!.decorView)
    }

    @After fun stop() {
        for (s in sessions) s.fromSystem("doDestroy")
        Screen.frames(500)
        endpoint.close()
    }

    @Test fun `a question about the screen takes the best capture's text to the model`() {
        useEndpoint(endpoint, stt = false)
        grantMic()
        Mic.playWavs({ endpoint.lastSpeech })
        val session = newSession()
        val screen = session.show()
        val inbox = structureOf { listOf(textView(it, "Inbox")) }
        val lunch = structureOf { listOf(textView(it, "Lunch at noon?")) }
        // A focused capture with text wins: the unfocused Inbox is kept over a focused but empty
        // capture, while the focused Lunch capture is not replaced by a later unfocused Inbox.
        session.onHandleAssist(assistState(inbox, focused = false))
        session.onHandleAssist(assistState(structureOf { emptyList() }, focused = true))
        assertEquals("Inbox", session.assistant.screenText)
        session.onHandleAssist(assistState(lunch, focused = true))
        session.onHandleAssist(assistState(inbox, focused = false))
        assertEquals("Lunch at noon?", session.assistant.screenText)

        val recognizer = listeningRecognizer()
        recognizer.triggerOnResults(heard("what is on my screen"))
        Screen.waitUntil("the answer") { session.assistant.ui.value.hint == KEEP_TALKING }
        // The question matches wantsScreen, so the chosen capture goes to the model as message 1,
        // right after the persona, under a header line.
        assertEquals("Text currently visible on the user's screen:\nLunch at noon?", endpoint.lastMessages.getJSONObject(1).getString("content"))

        screen.click(null)
        listeningRecognizer(after = recognizer).triggerOnResults(heard("what time is it"))
        Screen.waitUntil("the answer") { session.assistant.ui.value.hint == KEEP_TALKING }
        // The second question is plain, and the first turn's screen message is not kept in the
        // history, leaving the persona, the last question and answer, and the new question.
        val roles = (0 until endpoint.lastMessages.length()).map { endpoint.lastMessages.getJSONObject(it).getString("role") }
        assertEquals(listOf("system", "user", "assistant", "user"), roles)
    }

    @Test fun `a shown session overlays the screen and listens, and back, hide and destroy end it`() {
        useEndpoint(endpoint)
        grantMic()
        Mic(Mic.speech("what time is it", after = 0.2), keepTalking = true).install()
        val session = newSession()
        val screen = session.show()
        // The lifecycle owner of the session's window, which tracks show as RESUMED, hide as
        // CREATED and destroy as DESTROYED.
        val host = session.window.window!!.decorView.findViewTreeLifecycleOwner()!!.lifecycle
        val ui = session.assistant.ui
        Screen.waitUntil("the overlay listening") { screen.texts().firstOrNull() == "LISTENING" }
        assertEquals(Lifecycle.State.RESUMED, host.currentState)

        // Back ends the turn in IDLE and asks the system to hide the session.
        session.onBackPressed()
        assertEquals(State.IDLE, ui.value.state)
        assertEquals("hideSessionFromSession", calls.last().first)

        session.show()
        Screen.waitUntil("listening again") { ui.value.state == State.LISTENING }
        session.fromSystem("doHide")
        assertEquals(State.IDLE, ui.value.state)
        assertEquals(Lifecycle.State.CREATED, host.currentState)

        session.show()
        Screen.waitUntil("listening again") { ui.value.state == State.LISTENING }
        session.fromSystem("doDestroy")
        // Cleared because this session is already destroyed, so stop does not destroy it a second
        // time.
        sessions.clear()
        assertEquals(State.IDLE, ui.value.state)
        assertEquals(Lifecycle.State.DESTROYED, host.currentState)
    }

    @Test fun `Open VantaHub starts the hub through the session, else through its context`() {
        grantMic()
        val screen = newSession().show()
        // No endpoint is configured in this test, so the session shows the setup card.
        Screen.waitUntil("the setup card") { "Open VantaHub" in screen.texts() }

        screen.click("Open VantaHub")
        // One click makes two system calls: startAssistantActivity with the hub intent as its
        // second argument, then hideSessionFromSession.
        val (start, args) = calls[calls.size - 2]
        assertEquals("startAssistantActivity", start)
        assertEquals(HUB, (args[1] as Intent).component)
        assertEquals("hideSessionFromSession", calls.last().first)

        // Once the system refuses the start with START_CLASS_NOT_FOUND, the click starts HUB from
        // the application's context instead.
        startAnswer = ActivityManager.START_CLASS_NOT_FOUND
        screen.click("Open VantaHub")
        assertEquals(HUB, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component)
    }

    @Test fun `the voice service is registered as the assistant and shows the session over the keyguard`() {
        val app = RuntimeEnvironment.getApplication()
        // Parses the voice-interaction metadata that the manifest gives VantaVoiceService.
        val info = VoiceInteractionServiceInfo(app.packageManager, ComponentName(app, VantaVoiceService::class.java), 0)
        assertNull(info.parseError)
        assertEquals(VantaSessionService::class.java.name, info.sessionService)
        assertEquals(VantaRecognitionService::class.java.name, info.recognitionService)
        assertEquals(HubTrampoline::class.java.name, info.settingsActivity)
        assertTrue(info.supportsAssist && info.supportsLaunchFromKeyguard)

        val voice = Robolectric.buildService(VantaVoiceService::class.java).create().get()
        // The service's link to the system is swapped for the proxy, so the keyguard launch's
        // showSession call is recorded.
        VoiceInteractionService::class.java.getDeclaredField("mSystemService").apply { isAccessible = true }.set(voice, system)
        voice.onLaunchVoiceAssistFromKeyguard()
        assertEquals("showSession", calls.last().first)
    }
}
