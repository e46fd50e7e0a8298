/*
 * Feeds Recorder synthetic PCM through the Mic stub and checks both outcomes of record. Noise that
 * never counts as speech gives an empty result after 8 s. Speech followed by quiet gives a WAV
 * whose header fields agree with its data.
 */
package com.galtara.vanta.voice

import com.galtara.vanta.stubs.Mic
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecorderTest {
    @Test fun `only open room gives nothing after 8 s of audio`() {
        val room = Random(7)
        // Gaussian noise with a spread of 200, seeded so every run is the same, lasting 20 s,
        // longer than the 8 s cutoff.
        Mic(ShortArray(Mic.RATE * 20) { (room.nextGaussian() * 200).toInt().toShort() }).install()
        var chunks = 0
        val wav = Recorder({ chunks++ }).record()
        assertEquals(0, wav.size)
        assertEquals(160 + 1, chunks) // 160 chunks of 50 ms, then the level falls back to 0
    }

    @Test fun `speech then quiet gives a WAV whose header matches its data`() {
        val said = Mic.speech("hello there")
        Mic(said).install()
        var spoke = false
        val wav = Recorder({}, { spoke = true }).record()
        // The header is read little-endian, as WAV stores it: offset 4 holds 36 plus the data
        // size, offset 24 the sample rate, and offset 40 the data size.
        val header = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        val data = wav.size - 44
        assertTrue(spoke)
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals(36 + data, header.getInt(4))
        assertEquals(Mic.RATE, header.getInt(24))
        assertEquals(data, header.getInt(40))
        // It ended on the trailing quiet, before the whole 1.5 s of it had been heard.
        assertTrue(data < said.size * 2)
        val pcm = Mic.pcm(wav)
        // The recording matches the start of what was said, sample for sample; copyOf trims said
        // to the recorded length.
        assertArrayEquals(said.copyOf(pcm.size), pcm)
    }
}
