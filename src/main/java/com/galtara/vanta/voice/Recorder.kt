/*
 * Records 16 kHz mono 16-bit PCM in 50 ms chunks and keeps every chunk in memory while measuring
 * its RMS. The first quiet chunks set a noise floor that scales the start and end thresholds. The
 * loop ends on trailing quiet after speech, on no speech before a timeout, on the length cap, on
 * stop, or when a read fails. Only audio containing speech is returned, wrapped as WAV.
 */
package com.galtara.vanta.voice

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.galtara.vanta.core.Byo
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Captures one utterance from the mic and returns it as a 16 kHz mono WAV.
 *
 * Listens until the speaker clearly stops rather than for a fixed time: a session
 * ends shortly after your last word, whether that's a quick "yes" or a long thought.
 *
 * Speech detection is adaptive. It samples the room for a moment, then treats words
 * as anything well above that noise floor — so a TV in the background or a noisy
 * kitchen doesn't read as speech and keep the session listening after you've stopped.
 * A short hangover then decides you've stopped once the level falls back to the floor.
 * It still ends on a timeout for a recording that's only open room noise.
 */
class Recorder(
    /** Smoothed input level (0..1), reported for every chunk read. */
    private val onLevel: (Float) -> Unit,
    /** Fired once when the user starts talking. */
    private val onSpeechStart: () -> Unit = {},
) {
    // Volatile because stop runs on another thread while record loops. It is never reset, so a
    // Recorder records only once.
    @Volatile var stopped = false
        private set

    /** Stop a recording early, so [record] returns what was heard. */
    fun stop() {
        stopped = true
    }

    @SuppressLint("MissingPermission")
    fun record(): ByteArray {
        val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val rec = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(min, RATE), // >= 0.5 s buffer
            )
        } catch (e: SecurityException) {
            // The constructor signals a missing microphone permission with SecurityException,
            // which is rethrown as Byo.ByoException so callers see one error type.
            throw Byo.ByoException("microphone permission is not granted")
        }
        // Construction can succeed without a usable mic, so the record is released before
        // throwing.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            throw Byo.ByoException("microphone is busy or unavailable")
        }

        val out = ByteArrayOutputStream()
        // One chunk of samples per read.
        val samples = ShortArray(CHUNK)
        // Staging buffer for the PCM -> bytes conversion; reused every chunk so we don't
        // allocate (and GC) a new one for each read during the whole recording.
        val bytes = ByteBuffer.allocate(CHUNK * 2).order(ByteOrder.LITTLE_ENDIAN)
        var spoke = false       // real words have been heard
        var silentMs = 0        // trailing quiet, for endpointing
        var totalMs = 0
        var smoothed = 0f       // smoothed level reported to onLevel
        // The room floor: measure it now so a loud backdrop stays loud "silence".
        var noise = 0.0         // running average of the opening chunks' level
        var quiet = 0           // chunks folded into [noise]

        try {
            rec.startRecording()
            while (!stopped) {
                val n = rec.read(samples, 0, samples.size)
                if (n <= 0) break // the mic is gone
                var sum = 0.0
                for (i in 0 until n) {
                    // Scaling to -1..1 keeps rms within 0..1.
                    val s = samples[i] / 32768.0
                    sum += s * s
                }
                val rms = sqrt(sum / n)
                // In integer milliseconds, a full 800-sample chunk gives 800 * 1000 / 16000 = 50.
                val chunkMs = n * 1000 / RATE
                totalMs += chunkMs

                // clear resets the position so every chunk is written from index zero, in the
                // little-endian order WAV data uses.
                bytes.clear()
                for (i in 0 until n) bytes.putShort(samples[i])
                out.write(bytes.array(), 0, n * 2)

                // Settle the floor from the opening moments, before anything starts. Once
                // words begin we stop averaging so our own speech can't raise what it's
                // judged against.
                if (quiet < FLOOR_CHUNKS && !spoke) {
                    // Incremental mean: after chunks with rms 0.01 and 0.02, noise is (0.01 * 1 +
                    // 0.02) / 2 = 0.015. Averaging stops after six chunks or at speech, whichever
                    // comes first.
                    noise = (noise * quiet + rms) / ++quiet
                }
                // Words rise clearly above the floor; the hangover runs down to just above
                // it, with a floor so a near-silent room still needs a real signal.
                val endBelow = max(SILENCE_RMS, noise * 2.2)
                val speechAbove = max(SPEECH_RMS, noise * 3.5)

                // Level for the UI, compressed so normal speech reads as a real rise.
                smoothed = smoothed * 0.55f + (sqrt(rms).toFloat() * 3.2f).coerceIn(0f, 1f) * 0.45f
                onLevel(smoothed)

                if (rms >= speechAbove) {
                    if (!spoke) {
                        spoke = true
                        onSpeechStart()
                    }
                    silentMs = 0 // still talking
                } else if (spoke) {
                    // Quiet only counts as the end between words; loud (but unintelligible)
                    // noise holds the session open instead of ending it mid-noise.
                    silentMs = if (rms < endBelow) silentMs + chunkMs else 0
                    if (silentMs >= END_SILENCE_MS) break // finished talking: endpoint
                } else if (totalMs >= NO_SPEECH_MS) {
                    break // nothing said in time: close
                }

                if (totalMs >= MAX_MS) break
            }
        } finally {
            // Stop first, release second.
            try {
                rec.stop()
            } catch (_: IllegalStateException) {
            }
            rec.release()
            // Reports zero so level meters drop even when the loop exits by exception.
            onLevel(0f)
        }
        // No speech heard: there is nothing to transcribe, so return nothing.
        return if (spoke) wav(out.toByteArray()) else ByteArray(0)
    }

    companion object {
        const val RATE = 16_000
        private const val CHUNK = 800 // 50 ms
        private const val MAX_MS = 30_000
        private const val END_SILENCE_MS = 1_200
        private const val NO_SPEECH_MS = 8_000
        // Levels above the room floor that read as speaking / as having stopped. Safe
        // minimums; the room raises both further from there.
        private const val SPEECH_RMS = 0.03
        private const val SILENCE_RMS = 0.012
        // How much opening quiet is averaged to find the room floor (~300 ms).
        private const val FLOOR_CHUNKS = 6

        /**
         * Prepends the standard 44-byte RIFF/WAVE PCM header. The RIFF size is 36 plus the data
         * length, followed by a 16-byte fmt chunk with format 1, one channel, the rate, byte rate
         * rate * 2, block align 2 and 16 bits. Mono 16-bit data is assumed at any rate.
         */
        fun wav(pcm: ByteArray, rate: Int = RATE): ByteArray {
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            header.put("RIFF".toByteArray()).putInt(36 + pcm.size)
            header.put("WAVE".toByteArray())
            header.put("fmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(rate)
                .putInt(rate * 2).putShort(2).putShort(16)
            header.put("data".toByteArray()).putInt(pcm.size)
            return header.array() + pcm
        }
    }
}
