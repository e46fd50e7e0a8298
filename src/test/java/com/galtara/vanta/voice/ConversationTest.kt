/*
 * Runs whole conversations through VoiceActivity or a bare Assistant against a local Endpoint
 * stub, with the microphone, media player, recognizer and text-to-speech played by test stubs and
 * Robolectric shadows. Each test follows a turn from what is heard, to what the endpoint received,
 * to what the screen shows. Together they cover the endpoint's own speech, the phone's recognizer
 * and voice, a denied microphone, the orb's interruptions, the dismissal gestures and the history
 * sent with each question. Private fields of the app are read by reflection.
 */
package com.galtara.vanta.voice

import android.Manifest
import android.content.pm.PackageManager
import android.os.SystemClock
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import com.galtara.vanta.core.VoiceLoop.State
import com.galtara.vanta.stubs.Endpoint
import com.galtara.vanta.stubs.Mic
import com.galtara.vanta.stubs.Screen
import com.galtara.vanta.stubs.closeVoice
import com.galtara.vanta.stubs.grantMic
import com.galtara.vanta.stubs.heard
import com.galtara.vanta.stubs.launched
import com.galtara.vanta.stubs.launchVoice
import com.galtara.vanta.stubs.listeningRecognizer
import com.galtara.vanta.stubs.useEndpoint
import com.galtara.vanta.stubs.writeSettings
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

/** A private field of the app's, read as the test's window into it. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/** The assistant that VoiceActivity made for itself. */
val VoiceActivity.assistant get() = field<Assistant>("assistant")

/**
 * The hint these tests take as the sign that a turn has finished and the assistant waits for a
 * tap.
 */
const val KEEP_TALKING = "Tap the orb to keep talking."

@RunWith(RobolectricTestRunner::class)
class ConversationTest {
    private val endpoint = Endpoint()

    @After fun stop() {
        closeVoice()
        endpoint.close()
    }

    /**
     * The content of the final message in the endpoint's last chat request, which is the question
     * just asked.
     */
    private fun lastQuestion() = endpoint.lastMessages.let { it.getJSONObject(it.length() - 1).getString("content") }

    @Test fun `a turn heard and voiced by the endpoint plays to its end and waits for the next`() {
        useEndpoint(endpoint)
        grantMic()
        Mic(Mic.speech("what time is it")).install()
        var playMs = 0
        // The length passed to this callback, kept in playMs, is compared below with the time from
        // the start of playback to IDLE.
        Mic.playWavs({ endpoint.lastSpeech }) { playMs = it }
        val (activity, screen) = launchVoice()
        val ui = activity.assistant.ui

        Screen.waitUntil("the endpoint's voice") { playMs > 0 }
        val playing = SystemClock.uptimeMillis()
        Screen.waitUntil("the end of the turn") { ui.value.state == State.IDLE }
        // The turn may not reach IDLE before the played audio's length has passed, so playback is
        // waited out rather than cut short.
        assertTrue(SystemClock.uptimeMillis() - playing >= playMs)
        Screen.waitUntil("the screen at rest") { screen.texts().first() == "VANTA" && endpoint.lastAnswer in screen.texts() }

        assertTrue(endpoint.lastTranscript.isNotBlank())
        assertEquals(endpoint.lastTranscript, lastQuestion())
        assertEquals(listOf("VANTA", endpoint.lastTranscript, endpoint.lastAnswer), screen.texts())
        // The spoken answer is cached as speak-0.audio, byte for byte as the endpoint sent it.
        assertArrayEquals(endpoint.lastSpeech, File(activity.cacheDir, "speak-0.audio").readBytes())
        assertEquals(KEEP_TALKING, ui.value.hint)
    }

    @Test fun `without speech models the phone's recognizer listens and its voice speaks`() {
        // With the endpoint's speech models turned off, listening goes through SpeechRecognizer
        // and the answer through TextToSpeech.
        useEndpoint(endpoint, stt = false, tts = false)
        grantMic()
        val (activity, screen) = launchVoice()
        val recognizer = listeningRecognizer()
        recognizer.triggerOnPartialResults(heard("what time"))
        Screen.frames(50)
        Screen.waitUntil("the partial result") { "what time" in screen.texts() }
        recognizer.triggerOnResults(heard("what time is it"))
        Screen.waitUntil("the phone's voice") { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The test completes the voice engine's initialisation itself by calling onInit with
        // SUCCESS.
        voice.onInitListener.onInit(TextToSpeech.SUCCESS)
        Screen.waitUntil("the end of the turn") { activity.assistant.ui.value.hint == KEEP_TALKING }
        assertEquals("what time is it", lastQuestion())
        assertEquals("You said what time is it.", voice.lastSpokenText)

        // A click with no label taps the orb, which starts a new turn; that turn's recognizer
        // reports ERROR_NETWORK, which the screen shows as the offline message.
        screen.click(null)
        listeningRecognizer(after = recognizer).triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        Screen.waitUntil("the recognizer's error") { "Speech recognizer is offline." in screen.texts() }
    }

    @Test fun `a denied microphone stalls with the configure chip`() {
        useEndpoint(endpoint)
        val (activity, screen) = launchVoice()
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, ask.requestedPermissions.single())
        launched.last().pause() // the prompt covers the activity, which resumes once it closes
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        launched.last().resume()
        // The same request object proves the permission was asked only once: the denial did not
        // lead to a second request.
        assertSame("asked once", ask, shadowOf(activity).lastRequestedPermission)
        Screen.waitUntil("the stall") { "Vanta Voice needs the microphone." in screen.texts() }
        assertEquals("STALLED", screen.texts().first())
        screen.click("configure")
        // The configure chip opens HUB, the hub's component.
        assertEquals(HUB, shadowOf(activity).nextStartedActivity.component)
    }

    @Test fun `the orb ends a recording early, and cuts speech off to listen again`() {
        useEndpoint(endpoint)
        grantMic()
        // Because the microphone keeps talking, silence never ends this recording, and only the
        // orb tap does.
        val mic = Mic(Mic.speech("what time is it", after = 0.2), keepTalking = true).also { it.install() }
        // Every media player reports a length of 600 000 ms, so the answer is still playing when
        // the orb is tapped the second time.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        val (activity, screen) = launchVoice()
        val ui = activity.assistant.ui

        Screen.waitUntil("listening") { ui.value.state == State.LISTENING }
        val start = System.currentTimeMillis()
        // A wall-clock wait of 2.5 s lets the sentence be said once before the tap ends the
        // recording.
        Screen.waitUntil("the sentence said") { System.currentTimeMillis() - start > 2500 }
        screen.click(null)
        Screen.waitUntil("the answer playing") { players.firstOrNull()?.state == ShadowMediaPlayer.State.STARTED }
        assertEquals(endpoint.lastTranscript, ui.value.transcript)

        screen.click(null)
        Screen.waitUntil("listening again") { mic.recordings == 2 }
        // The second tap ended the playing answer and opened a second recording, leaving the loop
        // in LISTENING; the cancel below stops that recording.
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
        assertEquals(State.LISTENING, ui.value.state)
        activity.assistant.cancel()
    }

    @Test fun `a tap on the scrim or a long drag down dismisses, a short drag snaps back`() {
        useEndpoint(endpoint)
        grantMic()
        val (tapped, byTap) = launchVoice()
        Screen.frames(500)
        // A tap at 20, 20 lands on the scrim; the activity finishes only after further frames have
        // run.
        byTap.touch(20f, 20f)
        assertFalse(tapped.isFinishing)
        Screen.frames(600)
        assertTrue(tapped.isFinishing)

        val (dragged, byDrag) = launchVoice()
        Screen.frames(500)
        // A 60 px drag down snaps back, while the 200 px drag below dismisses.
        byDrag.touch(20f, 20f, dy = 60f)
        Screen.frames(600)
        assertFalse(dragged.isFinishing)
        byDrag.touch(20f, 20f, dy = 200f)
        Screen.frames(600)
        assertTrue(dragged.isFinishing)
    }

    @Test fun `the persona and the last 8 exchanges go with each question`() {
        useEndpoint(endpoint)
        grantMic()
        writeSettings("ai.system_prompt" to "Answer like a pirate.")
        Mic(Mic.speech("what time is it")).install()
        Mic.playWavs({ endpoint.lastSpeech })
        Screen.pauseFrames()
        val assistant = Assistant(RuntimeEnvironment.getApplication(), CoroutineScope(Dispatchers.Main))
        fun persona() = endpoint.lastMessages.getJSONObject(0).getString("content")
        // Ten turns run. After the first, the prompt is set to blank, so every later question
        // falls back to DEFAULT_PERSONA.
        for (turn in 1..10) {
            assistant.start()
            // Waiting on the count of chat requests in the endpoint's log makes each pass wait for
            // exactly one new question and a finished turn.
            Screen.waitUntil("turn $turn") { endpoint.log.count { "chat" in it } == turn && assistant.ui.value.hint == KEEP_TALKING }
            if (turn == 1) assertEquals("Answer like a pirate.", persona())
            writeSettings("ai.system_prompt" to " ")
        }
        assertEquals(Assistant.DEFAULT_PERSONA, persona())
        // The persona, turns 2 to 9, and the question: turn 1 was dropped at the ninth exchange.
        assertEquals(18, endpoint.lastMessages.length())
        // Index 2 is turn 2's answer, the oldest one kept, given when the history held one earlier
        // answer.
        assertTrue(endpoint.lastMessages.getJSONObject(2).getString("content").endsWith("I remember 1 earlier answers."))
    }
}
