/*
 * The phone's microphone and speaker for the start and the tests. Robolectric plays the device:
 * this feeds its emulated microphone (ShadowAudioRecord) a sentence spoken by Debian's espeak-ng
 * and resampled by sox to the 16 kHz mono 16-bit PCM that Recorder reads, with quiet before and
 * after, and tells its MediaPlayer (ShadowMediaPlayer) how long the endpoint's WAV plays.
 */
package com.galtara.vanta.stubs

import android.media.AudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Every recording hears [samples] from their start, then quiet; or, with [keepTalking], the same
 * samples again and again until the recording is stopped. With [realTime] (always when
 * [keepTalking]) each read takes as long as the audio it returns.
 */
class Mic(
    private val samples: ShortArray,
    private val keepTalking: Boolean = false,
    private val realTime: Boolean = keepTalking,
) :
    ShadowAudioRecord.AudioRecordSourceProvider {
    private val cursors = HashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>()

    /** Recordings opened so far. */
    val recordings get() = synchronized(cursors) { cursors.size }

    override fun get(rec: AudioRecord) = synchronized(cursors) { cursors.getOrPut(rec) { Cursor() } }

    fun install() = ShadowAudioRecord.setSourceProvider(this)

    private inner class Cursor : ShadowAudioRecord.AudioRecordSource {
        private var pos = 0

        override fun readInShortArray(audio: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
            for (i in 0 until n) {
                audio[off + i] = when {
                    pos < samples.size -> samples[pos]
                    keepTalking -> samples[pos % samples.size]
                    else -> 0
                }
                pos++
            }
            if (realTime) Thread.sleep(n * 1000L / RATE)
            return n
        }
    }

    companion object {
        const val RATE = 16_000

        /** [sentence] as espeak-ng says it, with [before] and [after] seconds of quiet. */
        fun speech(sentence: String, before: Double = 0.3, after: Double = 1.5): ShortArray {
            val raw = File.createTempFile("vanta-say", ".wav")
            val wav = File.createTempFile("vanta-mic", ".wav")
            try {
                sh("espeak-ng", "-w", raw.path, sentence)
                sh("sox", raw.path, "-r", "$RATE", "-c", "1", "-b", "16", wav.path, "pad", "$before", "$after")
                return pcm(wav.readBytes())
            } finally {
                raw.delete()
                wav.delete()
            }
        }

        /** The data chunk of a WAV file, positioned at its start. */
        fun wavData(wav: ByteArray): ByteBuffer {
            val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
            var at = 12
            while (at + 8 <= wav.size) {
                val size = b.getInt(at + 4)
                if (String(wav, at, 4) == "data") return ByteBuffer.wrap(wav, at + 8, minOf(size, wav.size - at - 8)).slice()
                at += 8 + size + (size and 1)
            }
            error("no data chunk")
        }

        /** The 16-bit samples of a WAV file. */
        fun pcm(wav: ByteArray): ShortArray {
            val data = wavData(wav).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            return ShortArray(data.remaining()).also { data.get(it) }
        }

        /** MediaPlayer plays each file for as long as [wav] (the WAV it was given) lasts. */
        fun playWavs(wav: () -> ByteArray, onPlay: (Int) -> Unit = {}) = ShadowMediaPlayer.setMediaInfoProvider {
            val bytes = wav()
            val byteRate = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(28)
            val ms = (wavData(bytes).remaining() * 1000L / byteRate).toInt()
            onPlay(ms)
            ShadowMediaPlayer.MediaInfo(ms, 0)
        }

        private fun sh(vararg cmd: String) {
            val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
            val out = p.inputStream.use { String(it.readBytes()) }
            check(p.waitFor() == 0) { "${cmd[0]} failed: $out" }
        }
    }
}
