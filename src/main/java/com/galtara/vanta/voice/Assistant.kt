/*
 * Runs one spoken exchange at a time and publishes its progress as observable state for a UI.
 * start launches a coroutine that loads the endpoint config and checks the microphone permission.
 * It then hands VoiceLoop four callbacks, listen, transcribe, think and speak, running them on the
 * IO dispatcher. Listening goes through Recorder when the endpoint transcribes audio, otherwise
 * through the platform SpeechRecognizer, whose callbacks complete the heard deferred. Speaking
 * goes through MediaPlayer or platform TextToSpeech, and either path completes the playback
 * deferred to end the turn; tapOrb and cancel reach the same volatile handles from other threads.
 * hubIntent builds an explicit intent for the hub activity's AI section; FLAG_ACTIVITY_NEW_TASK
 * allows starting it from a non-activity context.
 */
package com.galtara.vanta.voice

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.galtara.vanta.core.Byo
import com.galtara.vanta.core.VantaConfig
import com.galtara.vanta.core.VoiceLoop
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

val HUB = ComponentName("com.galtara.vanta.hub", "com.galtara.vanta.hub.HubActivity")

/** Opens the hub's AI section in a new task. */
fun hubIntent() = Intent(Intent.ACTION_MAIN)
    .setComponent(HUB)
    .putExtra("section", "ai")
    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

/**
 * The Vanta Voice conversation.
 *
 * It drives the [VoiceLoop] listen→transcribe→think→speak cycle: records with [Recorder]
 * (or listens with the phone's own recognizer when the endpoint has no speech-to-text),
 * answers with [Byo.Client.chat] over the persona prompt, and speaks with [Byo.Client.speak]
 * or, failing that, the phone's own text-to-speech. With no endpoint configured the UI
 * reports that setup is needed instead of running.
 */
class Assistant(private val ctx: Context, private val scope: CoroutineScope) {
    /**
     * Snapshot the UI renders; each loop state change either rebuilds it or copies it, so fields a
     * state does not touch keep their previous value.
     */
    data class Ui(
        val state: VoiceLoop.State = VoiceLoop.State.IDLE,
        val transcript: String = "",
        val answer: String = "",
        val error: String? = null,
        // A one-shot note shown with the idle state — e.g. that the phone heard nothing.
        val hint: String? = null,
        val needsSetup: Boolean = false,
    )

    /**
     * Written from the loop callback, the recognizer callbacks and start; observers only see the
     * read-only ui view below.
     */
    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui
    /** Mic amplitude 0..1 while listening — drives the orb pulse. */
    private val _level = MutableStateFlow(0f)
    val level: StateFlow<Float> = _level

    /** The text on the phone's screen, offered to the model when the user asks about it. */
    @Volatile var screenText: String? = null

    private val config = VantaConfig(ctx)
    /**
     * Maps each loop state and its detail string onto Ui; for example THINKING with detail "what
     * time is it" sets the transcript to that text, and SPEAKING then adds the answer beside it.
     */
    private val loop = VoiceLoop { s, detail ->
        _ui.update {
            // Only the LISTENING branch builds a fresh Ui, dropping the last turn's error, hint
            // and needsSetup; every other branch copies the current value.
            when (s) {
                // A fresh listen clears the screen's previous exchange so the user sees only what's being said now.
                VoiceLoop.State.LISTENING -> Ui(state = s)
                VoiceLoop.State.TRANSCRIBING -> it.copy(state = s)
                VoiceLoop.State.THINKING -> it.copy(state = s, transcript = detail ?: "")
                VoiceLoop.State.SPEAKING -> it.copy(state = s, answer = detail ?: "")
                // A null detail falls back to a generic message, so error is never null while the
                // state is ERROR.
                VoiceLoop.State.ERROR -> it.copy(state = s, error = detail ?: "something went wrong")
                // The hint follows the detail: "heard nothing" gives the retry hint, null gives
                // the keep-talking hint, and any other detail leaves the hint already shown.
                VoiceLoop.State.IDLE -> it.copy(
                    state = s,
                    hint = when (detail) {
                        "heard nothing" -> "Didn't catch that. Tap the orb and try again."
                        null -> "Tap the orb to keep talking."
                        else -> it.hint
                    },
                )
            }
        }
    }

    /** Conversation context, so Vanta remembers what you just asked. Mutated from the loop coroutine only. */
    private val history = ArrayDeque<Byo.Message>()

    /** The turn launched by [start]. */
    private var job: Job? = null

    /** The player that is speaking — held so [cancel] can cut it off. */
    @Volatile private var player: MediaPlayer? = null
    /** Completed by whatever is currently speaking when playback ends — completed early by [cancel]. */
    @Volatile private var playback: CompletableDeferred<Unit>? = null
    /** The live recording: [cancel] stops it so the orb goes idle. */
    @Volatile private var recorder: Recorder? = null
    /** The phone's own recognizer while the endpoint has no transcription model — [cancel] cuts it off. */
    @Volatile private var recognizer: SpeechRecognizer? = null
    /** Completed with the heard text — or "" when nothing comes — by the platform recognizer's callbacks. */
    @Volatile private var heard: CompletableDeferred<String>? = null
    /**
     * Created lazily on the main thread by speakDevice and shut down by release.
     */
    private var tts: TextToSpeech? = null
    /**
     * Replaced with a new deferred each time an engine is created, so speakDevice waits on the
     * current engine's init result.
     */
    private var ttsReady = CompletableDeferred<Boolean>()
    /** Alternates the MediaPlayer cache file and numbers the device utterances. */
    private var speakSeq = 0

    /** Listen → transcribe → chat → speak, one conversational turn end to end. */
    fun start() {
        // Only a turn that has actually stopped gets (re)started.
        if (job?.isActive == true && loop.state != VoiceLoop.State.IDLE && loop.state != VoiceLoop.State.ERROR) return
        // The guard above still lets a turn start while the old job is alive, as long as the loop
        // sits in IDLE or ERROR.
        job = scope.launch {
            // Config is read off the main thread; a null result means no endpoint, and the UI
            // switches to needsSetup instead of running.
            val cfg = withContext(Dispatchers.IO) { config.byoConfig() }
            if (cfg == null) { _ui.value = Ui(needsSetup = true); return@launch }
            // Checked on every turn, because the permission can be revoked between turns; on
            // denial the UI shows ERROR without touching the loop.
            if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                _ui.value = Ui(state = VoiceLoop.State.ERROR, error = "Vanta Voice needs the microphone."); return@launch
            }
            // Bail out when the loop won't take a new turn.
            if (!loop.pressStart()) return@launch
            val client = Byo.Client(cfg)
            // Without cloud speech-to-text the phone's own recognizer listens instead.
            val cloudStt = client.hasCloudStt
            // A blank stored prompt falls back to DEFAULT_PERSONA.
            val system = withContext(Dispatchers.IO) { config.get("ai.system_prompt") }
                .ifBlank { DEFAULT_PERSONA }
            withContext(Dispatchers.IO) {
                // With cloud speech-to-text, listen returns WAV bytes and transcribe uploads them,
                // skipping the upload for an empty recording. Without it, listen already yields
                // text, which is carried as bytes and turned back into a String by transcribe.
                loop.release(
                    listen = { if (cloudStt) recordWav() else listenOnDevice().toByteArray() },
                    transcribe = { listened ->
                        if (!cloudStt) String(listened)
                        else if (listened.isEmpty()) "" else client.transcribe(listened, "speech.wav").trim()
                    },
                    think = { think(client, system, it) },
                    respond = { speak(client, it) },
                )
            }
        }
    }

    /** Orb tap: stop listening, interrupt speaking, or start a fresh turn. */
    fun tapOrb() {
        // Tapping while listening ends capture early but keeps what was heard, tapping while
        // speaking replaces the turn, and tapping while idle or in error starts one.
        when (loop.state) {
            VoiceLoop.State.LISTENING -> {
                // Only one of recorder and recognizer is set during a turn, so the null-safe calls
                // reach whichever is listening.
                recorder?.stop()
                // Stop listening but keep what was heard.
                recognizer?.stopListening()
            }
            // cancel stops playback and the loop before start launches the next turn.
            VoiceLoop.State.SPEAKING -> { cancel(); start() }
            VoiceLoop.State.ERROR, VoiceLoop.State.IDLE -> start()
            else -> { /* transcribing or thinking: let the turn finish */ }
        }
    }

    /** Stop listening, cut off whatever is recording or speaking, and return to idle. */
    fun cancel() {
        loop.cancel()
        recorder?.stop()
        // Cancel the recognition itself, on the main thread.
        recognizer?.let { scope.launch(Dispatchers.Main) { it.cancel() } }
        // Completes the live heard deferred with nothing — listenOnDevice() returns that as "heard nothing".
        heard?.complete("")
        // Completes the playback deferred, so the blocking wait in speak returns.
        stopAudio()
        _level.value = 0f
    }

    /**
     * Besides cancelling, shuts the text-to-speech engine down; because tts becomes null, a later
     * speakDevice call builds a new one.
     */
    fun release() {
        cancel()
        tts?.shutdown()
        tts = null
    }

    /** Record one utterance through [Recorder], publishing live mic levels for the orb. */
    private fun recordWav(): ByteArray {
        // The level callback feeds the orb pulse while recording. The recorder is published so
        // tapOrb and cancel can stop it, and it is cleared in finally even when record throws.
        val r = Recorder({ _level.value = it })
        recorder = r
        // A cancel that came before the recorder was published stops it here.
        if (loop.state != VoiceLoop.State.LISTENING) r.stop()
        return try { r.record() } finally { recorder = null }
    }

    /**
     * Capture one utterance with the phone's own recognizer — used when the endpoint has no
     * transcription model. The recognizer is driven from Main and the result arrives through [heard].
     */
    private fun listenOnDevice(): String = runBlocking(Dispatchers.Main) {
        // The loop's IO thread blocks here while the recognizer runs on Main; the deferred is
        // published as heard so cancel can complete it with "".
        val result = CompletableDeferred<String>()
        heard = result
        // Prefer the on-device recognizer; fall back to the regular one when it isn't available.
        val sr = if (SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx)) {
            SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx)
        } else {
            if (!SpeechRecognizer.isRecognitionAvailable(ctx)) {
                // With no recognizer at all, the turn fails with a message that points at adding a
                // speech-to-text model.
                throw Byo.ByoException("No speech recognizer on this device. Add a speech-to-text model in VantaHub.")
            }
            SpeechRecognizer.createSpeechRecognizer(ctx)
        }
        recognizer = sr
        sr.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                // Takes the top alternative; a null bundle or an empty list yields "", the same as
                // hearing nothing.
                result.complete(results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty())
            }
            override fun onPartialResults(partial: Bundle?) {
                val text = partial?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                // Partial results update only the transcript, so words appear as they are
                // recognized; blank partials are ignored.
                if (!text.isNullOrBlank()) _ui.update { it.copy(transcript = text) }
            }
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            // Maps the dB level onto 0..1: -2 dB gives 0, 4 dB gives 0.5 and 10 dB gives 1, with
            // anything outside clamped.
            override fun onRmsChanged(rmsdB: Float) { _level.value = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f) }
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() { _level.value = 0f }
            override fun onError(error: Int) {
                // No match, speech timeout and client errors count as hearing nothing.
                when (error) {
                    // Any other code fails the wait with a message from recognizerError, which
                    // result.await then rethrows to the loop.
                    SpeechRecognizer.ERROR_NO_MATCH,
                    SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                    SpeechRecognizer.ERROR_CLIENT -> result.complete("")
                    else -> result.completeExceptionally(Byo.ByoException(recognizerError(error)))
                }
            }
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        // Uses the free-form model in the device locale with partial results on; the 1200 ms extra
        // asks the recognizer to treat that much silence as the end of the utterance.
        sr.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1200L),
        )
        // The finally runs on success, error and cancellation alike, destroying the recognizer and
        // resetting the level.
        try {
            result.await()
        } finally {
            // The identity checks stop this from clearing a newer recognizer or deferred set by a
            // later listen.
            if (recognizer === sr) recognizer = null
            if (heard === result) heard = null
            sr.destroy()
            _level.value = 0f
        }
    }

    /**
     * Turns a recognizer error code into the message shown to the user; unknown codes keep their
     * number, e.g. "Speech recognizer failed (42)."
     */
    private fun recognizerError(code: Int) = when (code) {
        SpeechRecognizer.ERROR_AUDIO -> "Couldn't open the microphone."
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Speech recognizer is offline."
        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE,
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED -> "On-device speech doesn't support this language yet."
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Vanta Voice needs the microphone."
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Speech recognizer is busy."
        else -> "Speech recognizer failed ($code)."
    }

    /**
     * Answer one heard utterance: the persona, then the screen text when the user asks about
     * their screen, then the recent history and the question. Only the question and the answer
     * are kept in the history.
     */
    private fun think(client: Byo.Client, system: String, heard: String): String {
        // The persona always comes first; screen text is added as a second system message only
        // when some is set and wantsScreen accepts the utterance.
        val ask = mutableListOf(Byo.Message("system", system))
        val seen = screenText
        if (!seen.isNullOrBlank() && wantsScreen(heard)) {
            ask += Byo.Message("system", "Text currently visible on the user's screen:\n$seen")
        }
        // Prior exchanges go in oldest first, ahead of the new question.
        ask += history
        ask += Byo.Message("user", heard)
        // History changes only after chat returns, so a failed call leaves no half exchange
        // behind.
        val answer = client.chat(ask).trim()
        history += Byo.Message("user", heard)
        history += Byo.Message("assistant", answer)
        // Caps history at 2 × MAX_TURNS messages: with MAX_TURNS at 8 the limit is 16, so a ninth
        // exchange brings it to 18 and the two oldest messages are dropped.
        while (history.size > MAX_TURNS * 2) history.removeFirst()
        return answer
    }

    /** Speak the answer with the endpoint's voice, then finish the turn once it has been heard. */
    private fun speak(client: Byo.Client, answer: String) {
        // Strips runs of markdown characters before speaking, so "**Hi** there" becomes "Hi
        // there"; an answer made only of such characters is not spoken.
        val clean = answer.replace(Regex("""[*_`#>]+"""), "").trim()
        if (clean.isEmpty()) return
        // The endpoint may have no TTS (or fail mid-call): rather than kill the turn the
        // answer degrades onto the phone's own platform text-to-speech instead.
        val audio = try { client.speak(clean) } catch (_: Exception) { null }
        // Each answer gets a fresh deferred, published as playback so stopAudio can end the wait.
        val done = CompletableDeferred<Unit>()
        playback = done
        // Null audio and empty audio from the endpoint both fall back to device speech.
        if (audio != null && audio.isNotEmpty()) playFile(audio, done) else speakDevice(clean, done)
        // Blocks the calling thread until playback finishes, fails or is stopped.
        runBlocking { done.await() }
        playback = null
    }

    /** Play synthesized audio end to end; completes [done] however playback ends. */
    private fun playFile(audio: ByteArray, done: CompletableDeferred<Unit>) {
        // The sequence alternates two cache files: seq 0 writes speak-0, seq 1 writes speak-1, and
        // seq 2 overwrites speak-0.
        val out = File(ctx.cacheDir, "speak-${speakSeq++ % 2}.audio")
        out.writeBytes(audio)
        val mp = MediaPlayer()
        player = mp
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            mp.setDataSource(out.path)
            mp.setOnCompletionListener { done.complete(Unit) }
            // Returning true marks the error as handled, and the turn ends as if playback had
            // finished.
            mp.setOnErrorListener { _, _, _ -> done.complete(Unit); true }
            mp.prepare()
            mp.start()
        } catch (e: Exception) {
            // An undecodable answer is still a finished turn.
            done.complete(Unit)
        }
        // However done completes (completion, error, failed setup or stopAudio), the player is
        // stopped and released. stop is wrapped in runCatching because it can throw in some player
        // states, and the identity check keeps a newer player's handle intact.
        done.invokeOnCompletion {
            runCatching { mp.stop() }
            mp.release()
            if (player === mp) player = null
        }
    }

    /** Speak with the phone's own text-to-speech — [speak]'s fallback when the endpoint has none. */
    private fun speakDevice(clean: String, done: CompletableDeferred<Unit>) {
        // The engine is built on the main thread, and its init callback completes ttsReady with
        // whether init succeeded.
        val engine = tts ?: runBlocking(Dispatchers.Main) {
            ttsReady = CompletableDeferred()
            val ready = ttsReady
            TextToSpeech(ctx) { status -> ready.complete(status == TextToSpeech.SUCCESS) }.also { tts = it }
        }
        // Waits for the init result; a failed init ends the turn without speaking.
        if (!runBlocking { ttsReady.await() }) { done.complete(Unit); return }
        engine.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
        )
        // Every end of the utterance, whether done, error or stop, completes done, so the wait in
        // speak always returns.
        engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            override fun onDone(id: String?) { done.complete(Unit) }
            @Deprecated("Deprecated in Java")
            override fun onError(id: String?) { done.complete(Unit) }
            override fun onStop(id: String?, interrupted: Boolean) { done.complete(Unit) }
        })
        // QUEUE_FLUSH drops anything still queued, and the utterance id shares the sequence with
        // playFile; if speak is rejected outright, done completes at once.
        if (engine.speak(clean, TextToSpeech.QUEUE_FLUSH, Bundle(), "vanta-${speakSeq++}") != TextToSpeech.SUCCESS) {
            done.complete(Unit)
        }
    }

    /**
     * Completing playback directly covers both speaking paths, so speak returns even if a stop
     * produces no callback.
     */
    private fun stopAudio() {
        tts?.stop()
        player?.let { runCatching { it.stop() } }
        playback?.complete(Unit)
    }

    /**
     * start uses DEFAULT_PERSONA when the stored system prompt is blank, and think uses MAX_TURNS
     * to bound history.
     */
    companion object {
        /** Kept short — the answer is heard, not read. */
        const val DEFAULT_PERSONA =
            "You are Vanta, the voice of the Vanta OS on this phone. You are heard, not read: " +
                "answer in one to three short spoken sentences, no markdown, no lists, no emoji. " +
                "Be warm, direct and a little playful. Never claim to be Google Assistant, Gemini, " +
                "Siri or any other assistant."

        /** Conversation turns (a user line plus Vanta's reply) kept for the next question. */
        const val MAX_TURNS = 8
    }
}
