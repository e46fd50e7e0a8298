/*
 * Serves platform speech recognition. Each listen request runs on a new thread that checks for a
 * cloud STT client, records with Recorder, transcribes the WAV, and reports text or a
 * SpeechRecognizer error code. Stop and cancel reach the running recording through the shared
 * recorder field. A cancel suppresses later results and errors.
 */
package com.galtara.vanta.voice

import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import com.galtara.vanta.core.Byo
import com.galtara.vanta.core.VantaConfig
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Speech recognizer: records one utterance from the mic, transcribes it with the
 * configured cloud STT and returns the final text.
 */
class VantaRecognitionService : RecognitionService() {

    @Volatile private var recorder: Recorder? = null
    // The running request's cancel flag. Each request gets its own, so a new request can't clear
    // a cancel that an older request's thread has yet to see.
    @Volatile private var cancelled = AtomicBoolean()

    override fun onStartListening(intent: Intent, cb: Callback) {
        val cancelled = AtomicBoolean().also { this.cancelled = it }
        // Recording and transcription block, so they run off the thread that calls
        // onStartListening.
        thread(name = "vanta-stt") {
            try {
                val cfg = VantaConfig(this).byoConfig()
                val client = if (cfg != null) Byo.Client(cfg) else null
                if (client == null || !client.hasCloudStt) {
                    cb.error(SpeechRecognizer.ERROR_CLIENT)
                    return@thread
                }
                cb.readyForSpeech(Bundle())

                // The 0..1 level maps to -2..10 for rmsChanged, and runCatching keeps a failing
                // callback from aborting the recording.
                val rec = Recorder(
                    onLevel = { level -> runCatching { cb.rmsChanged(level * 12f - 2f) } },
                    onSpeechStart = { runCatching { cb.beginningOfSpeech() } },
                )
                recorder = rec
                // A cancel that came before the recorder was published stops it here.
                if (cancelled.get()) rec.stop()
                val wav = try {
                    rec.record()
                } finally {
                    // Cleared in finally so a later stop or cancel never touches a finished
                    // recorder.
                    recorder = null
                }
                if (cancelled.get()) return@thread
                cb.endOfSpeech()
                // Recorder returns an empty array when no speech was heard, and that is reported
                // as a speech timeout.
                if (wav.isEmpty()) {
                    cb.error(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
                    return@thread
                }

                val text = client.transcribe(wav, "speech.wav").trim()
                if (cancelled.get()) return@thread
                if (text.isEmpty()) {
                    cb.error(SpeechRecognizer.ERROR_NO_MATCH)
                    return@thread
                }

                cb.results(Bundle().apply {
                    putStringArrayList(
                        SpeechRecognizer.RESULTS_RECOGNITION,
                        arrayListOf(text),
                    )
                })
            } catch (e: Byo.ByoException) {
                // Errors are mapped by type: Byo.ByoException becomes a server error, IOException
                // a network error, and anything else a client error. None are reported after a
                // cancel.
                if (!cancelled.get()) runCatching { cb.error(SpeechRecognizer.ERROR_SERVER) }
            } catch (e: IOException) {
                if (!cancelled.get()) runCatching { cb.error(SpeechRecognizer.ERROR_NETWORK) }
            } catch (e: Exception) {
                if (!cancelled.get()) runCatching { cb.error(SpeechRecognizer.ERROR_CLIENT) }
            }
        }
    }

    override fun onStopListening(cb: Callback) {
        recorder?.stop()
    }

    override fun onCancel(cb: Callback) {
        cancelled.set(true)
        recorder?.stop()
    }
}
