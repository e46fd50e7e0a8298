/*
 * Drives VantaRecognitionService the way another app's request would. It calls the service's
 * protected methods by reflection, with a RecognitionService.Callback that wraps a proxy
 * IRecognitionListener, and records what the listener is told. The tests check the events of a
 * heard sentence, the error code for each kind of failure, and how stop and cancel end a
 * recording.
 */
package com.galtara.vanta.voice

import android.content.AttributionSource
import android.content.Intent
import android.os.Bundle
import android.speech.IRecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.galtara.vanta.stubs.Endpoint
import com.galtara.vanta.stubs.Mic
import com.galtara.vanta.stubs.useEndpoint
import com.galtara.vanta.stubs.writeSettings
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecognitionTest {
    private val endpoint = Endpoint()
    /**
     * One service instance, shared by every Request a test makes.
     */
    private val service = Robolectric.buildService(VantaRecognitionService::class.java).create().get()

    @After fun stop() = endpoint.close()

    /** Another app's recognition request: what the service told it, repeated rms levels told once. */
    private inner class Request {
        val told = CopyOnWriteArrayList<String>()
        // The proxy turns each listener call into a string: errors carry their code, results carry
        // the recognised list, and any other call is just its method name.
        private val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IRecognitionListener::class.java)) { _, m, args ->
            val what = when (m.name) {
                "onError" -> "error ${args[0]}"
                "onResults" -> "results ${(args[0] as Bundle).getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)}"
                else -> m.name
            }
            // Only back-to-back repeats are dropped, so a run of onRmsChanged shows once, but a
            // level change after some other event shows again.
            if (told.lastOrNull() != what) told += what
            null
        } as IRecognitionListener
        // The Callback constructor is not public, so reflection builds one bound to this service
        // and listener, using the service's own attribution source.
        private val callback = RecognitionService.Callback::class.java
            .getDeclaredConstructor(RecognitionService::class.java, IRecognitionListener::class.java, AttributionSource::class.java)
            .apply { isAccessible = true }.newInstance(service, listener, service.attributionSource)

        // Finds the single declared method with that name and adds the callback as its last
        // argument, the shape of onStartListening(Intent, Callback), onStopListening(Callback) and
        // onCancel(Callback).
        fun call(name: String, vararg args: Any) = VantaRecognitionService::class.java.declaredMethods
            .single { it.name == name }.apply { isAccessible = true }.invoke(service, *args, callback)

        // Making a Request starts listening at once.
        init { call("onStartListening", Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)) }

        // Polls every 5 ms, for up to 30 s, until some entry starts with what. It returns the live
        // list, so the caller can keep reading it.
        fun waitFor(what: String): List<String> {
            val end = System.currentTimeMillis() + 30_000
            while (told.none { it.startsWith(what) }) {
                check(System.currentTimeMillis() < end) { "never told $what: $told" }
                Thread.sleep(5)
            }
            return told
        }
    }

    @Test fun `a spoken sentence is heard and transcribed for the asking app`() {
        useEndpoint(endpoint)
        Mic(Mic.speech("what time is it")).install()
        // toList takes a copy, because the service may still add to the live list.
        val told = Request().waitFor("results").toList()
        assertEquals(
            listOf("onReadyForSpeech", "onRmsChanged", "onBeginningOfSpeech", "onRmsChanged", "onEndOfSpeech", "results [${endpoint.lastTranscript}]"),
            told,
        )
    }

    @Test fun `each failure is told with its error code`() {
        // Each call is a fresh Request on the same service, so each step sees only the settings
        // and microphone in place at that moment.
        fun error() = Request().waitFor("error").last()
        // In order: with nothing configured, and with an endpoint that has no speech model, the
        // code is ERROR_CLIENT; with no sentence installed it is ERROR_SPEECH_TIMEOUT; with a
        // model name other than Endpoint.STT it is ERROR_SERVER; and with a closed endpoint it is
        // ERROR_NETWORK.
        assertEquals("error ${SpeechRecognizer.ERROR_CLIENT}", error())
        useEndpoint(endpoint, stt = false)
        assertEquals("error ${SpeechRecognizer.ERROR_CLIENT}", error())
        useEndpoint(endpoint)
        assertEquals("error ${SpeechRecognizer.ERROR_SPEECH_TIMEOUT}", error())
        Mic(Mic.speech("what time is it")).install()
        writeSettings("ai.stt_model" to "whisper-1")
        assertEquals("error ${SpeechRecognizer.ERROR_SERVER}", error())
        writeSettings("ai.stt_model" to Endpoint.STT, "ai.base_url" to Endpoint().also { it.close() }.baseUrl)
        assertEquals("error ${SpeechRecognizer.ERROR_NETWORK}", error())
    }

    @Test fun `stop ends the recording with what was heard, and after cancel nothing more is told of it`() {
        useEndpoint(endpoint)
        Mic(Mic.speech("what time is it", after = 0.2), keepTalking = true).install()
        val stopped = Request()
        stopped.waitFor("onBeginningOfSpeech")
        Thread.sleep(2500) // the sentence said once
        // Stopping while the microphone still sounds ends the recording, and what was heard is
        // still transcribed.
        stopped.call("onStopListening")
        val result = stopped.waitFor("results").last()
        assertEquals("results [${endpoint.lastTranscript}]", result)

        val cancelled = Request()
        // The number of events told before the cancel, so that only later ones are checked.
        val told = cancelled.waitFor("onBeginningOfSpeech").size
        cancelled.call("onCancel")
        Thread.sleep(1000)
        // Only the level falling back to the floor as the microphone closes.
        assertEquals(emptyList<String>(), cancelled.told.drop(told).filter { it != "onRmsChanged" })
    }
}
