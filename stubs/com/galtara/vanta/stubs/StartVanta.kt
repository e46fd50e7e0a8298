/*
 * THE START: one spoken turn of Vanta Voice under Robolectric, which plays the phone, against the
 * endpoint stand-in (Endpoint). From the project root:
 *     mvn -q test -Dtest=StartVanta -Dsay="what time is it"
 * It prints what the overlay shows in each state and each request that the stand-in answered.
 * The helpers above the class set the phone up as a person and VantaHub would; the tests use them.
 */
package com.galtara.vanta.stubs

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.speech.SpeechRecognizer
import com.galtara.vanta.voice.VoiceActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Writes Vanta's settings as VantaHub would. */
fun writeSettings(vararg settings: Pair<String, String>) {
    val edit = RuntimeEnvironment.getApplication().getSharedPreferences("vanta", Context.MODE_PRIVATE).edit()
    for ((key, value) in settings) edit.putString(key, value)
    edit.commit()
}

/** Points Vanta at [endpoint], with or without its speech-to-text and voice models. */
fun useEndpoint(endpoint: Endpoint, stt: Boolean = true, tts: Boolean = true) = writeSettings(
    "ai.base_url" to endpoint.baseUrl,
    "ai.chat_model" to Endpoint.CHAT,
    "ai.stt_model" to if (stt) Endpoint.STT else "",
    "ai.tts_model" to if (tts) Endpoint.TTS else "",
)

fun grantMic() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)

/** The phone's own recognizer once it listens (a newer one than [after]), for a test to speak through. */
fun listeningRecognizer(after: ShadowSpeechRecognizer? = null): ShadowSpeechRecognizer {
    fun now() = ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it) }
        ?.takeIf { it !== after && it.lastRecognizerIntent != null && !it.isDestroyed }
    Screen.waitUntil("the phone's recognizer") { now() != null }
    return now()!!
}

/** What a recognizer hands over when it heard [text]. */
fun heard(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

val launched = mutableListOf<ActivityController<VoiceActivity>>()

/** Opens Vanta Voice as the launcher does: created, started and resumed. */
fun launchVoice(): Pair<VoiceActivity, Screen> {
    Screen.pauseFrames()
    val controller = Robolectric.buildActivity(VoiceActivity::class.java).setup()
    launched += controller
    val activity = controller.get()
    return activity to Screen(activity.window.decorView)
}

/**
 * Closes what [launchVoice] opened and lets the main thread settle: Compose's main dispatcher
 * outlives a test in Robolectric's sandbox and stalls in the next one if a frame was left pending.
 */
fun closeVoice() {
    for (c in launched) c.pause().stop().destroy()
    launched.clear()
    Screen.frames(500)
}

@RunWith(RobolectricTestRunner::class)
class StartVanta {
    @Test fun start() {
        val say = System.getProperty("say").orEmpty().ifBlank { "what time is it" }
        Endpoint().use { endpoint ->
            endpoint.onRequest = { println("  endpoint  $it") }
            useEndpoint(endpoint)
            grantMic()
            Mic(Mic.speech(say), realTime = true).install()
            Mic.playWavs({ endpoint.lastSpeech }) { println("  player    plays the endpoint's WAV: $it ms") }
            println("Vanta Voice, endpoint ${endpoint.baseUrl}; the microphone hears \"$say\" (espeak-ng)")

            val (_, screen) = launchVoice()
            // Each state's screen is printed as it last looked, once the next state shows.
            var shown = emptyList<String>()
            var began = false
            Screen.waitUntil("the end of the turn", 120_000, realTime = true) {
                val now = screen.texts()
                if (now.firstOrNull() != shown.firstOrNull() && began) println("  screen    " + shown.joinToString(" | "))
                began = began || now.firstOrNull() == "LISTENING"
                shown = now
                began && now.firstOrNull() in setOf("VANTA", "STALLED")
            }
            Screen.waitUntil("the whole answer", realTime = true) { endpoint.lastAnswer in screen.texts() }
            println("  screen    " + screen.texts().joinToString(" | "))
            closeVoice()
        }
    }
}
