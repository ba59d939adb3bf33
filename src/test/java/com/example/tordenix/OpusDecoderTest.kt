/*
 * Checks the tordenixDecoder module against recordings laid out the way the file module writes
 * them: a 4-byte header followed by one 80-byte Opus packet per record. packets encodes a 440 Hz
 * tone with Concentus, and recording stores those packets in a temporary folder. The tests then
 * read back the WAV header and loudness, the MP3 frame sync and the IOException that reaches the
 * caller. They also exercise OpusDecoder directly.
 */
package com.example.tordenix

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.tordenixDecoder.decode2Mp3ByJs
import uts.sdk.modules.tordenixDecoder.decodeByJs
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class OpusDecoderTest {
    @get:Rule
    val folder = TemporaryFolder()

    /** 440 Hz at 16 kHz mono, 40 ms frames at 16 kbit/s CBR: 80-byte packets, each behind a 4-byte header. */
    private fun packets(count: Int): List<ByteArray> {
        val encoder = OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_AUDIO)
        encoder.bitrate = 16000
        encoder.useVBR = false
        return (0 until count).map { frame ->
            val pcm = ShortArray(640) { i -> (8000 * sin(2 * PI * 440 * (frame * 640 + i) / 16000)).toInt().toShort() }
            val packet = ByteArray(80)
            // encode returns the number of bytes written, and with VBR off it fills all 80 of
            // them.
            assertEquals(80, encoder.encode(pcm, 0, 640, packet, 0, 80))
            packet
        }
    }

    private fun recording(frames: Int): File {
        val file = folder.newFile("in.opus")
        val out = ByteArrayOutputStream()
        // The header bytes are 0, 0, 0 and the frame index; toByte keeps only the low eight bits
        // of i.
        packets(frames).forEachIndexed { i, packet -> out.write(byteArrayOf(0, 0, 0, i.toByte())); out.write(packet) }
        file.writeBytes(out.toByteArray())
        return file
    }

    @Test
    fun decodesARecordingToWav() {
        val wav = File(folder.root, "out.wav")
        decodeByJs(recording(10).path, wav.path)

        val bytes = wav.readBytes()
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(bytes, 0, 4))
        // Offset 40 holds the data size in a 44-byte WAV header: 10 packets × 640 samples × 2
        // bytes = 12800.
        assertEquals(10 * 1280, header.getInt(40))
        assertEquals(bytes.size - 8, header.getInt(4))
        assertEquals(16000, header.getInt(24))
        // Only samples from packet 5 onward are scanned, which leaves out the decoder's start; a
        // peak over 2000, against an input peak of 8000, shows that the tone came through.
        val peak = (44 + 5 * 1280 until bytes.size step 2).maxOf { abs(header.getShort(it).toInt()) }
        assertTrue("the tone is heard: $peak", peak > 2000)
    }

    @Test
    fun decodesARecordingToMp3() {
        val mp3 = File(folder.root, "out.mp3")
        decode2Mp3ByJs(recording(25).path, mp3.path)

        val bytes = mp3.readBytes()
        assertTrue(bytes.size > 100)
        // An MP3 frame opens with eleven set sync bits, so this shows the file starts directly on
        // a frame.
        assertEquals(0xFF, bytes[0].toInt() and 0xFF)
        assertEquals(0xE0, bytes[1].toInt() and 0xE0)
    }

    @Test
    fun aFailedDecodeReachesTheCaller() {
        val missing = File(folder.root, "missing.opus").path
        assertThrows(IOException::class.java) { decodeByJs(missing, File(folder.root, "out.wav").path) }
        val unwritable = File(folder.root, "no/such/folder/out.mp3").path
        // A folder that doesn't exist makes the output unwritable, and that IOException also
        // leaves the call.
        assertThrows(IOException::class.java) { decode2Mp3ByJs(recording(5).path, unwritable) }
    }

    @Test
    fun decodesOnePacket() {
        val decoder = OpusDecoder()
        assertTrue(decoder.init())
        // 640 samples of 16-bit PCM come back as 1280 bytes.
        assertEquals(1280, decoder.decode(packets(1)[0], 640)!!.size)
        // A one-byte packet that can't be decoded returns null instead of throwing.
        assertNull("a packet that can't be decoded", decoder.decode(byteArrayOf(0x03), 640))
        decoder.release()
    }

    @Test(expected = IllegalStateException::class)
    fun decodeBeforeInitThrows() {
        OpusDecoder().decode(ByteArray(80), 640)
    }
}
