// Stand-in for the Opus codec's Android library (native libopus behind JNI): the decoder calls that
// OpusDecoder.java makes, handed on to Concentus, a pure-Java Opus.
package com.theeasiestway.opus

import io.github.jaredmdobson.concentus.OpusException

class Opus {
    private var decoder: io.github.jaredmdobson.concentus.OpusDecoder? = null
    private var channels = 1

    fun decoderInit(sampleRate: Constants.SampleRate, channels: Constants.Channels) {
        decoder = io.github.jaredmdobson.concentus.OpusDecoder(sampleRate.v, channels.v)
        this.channels = channels.v
    }

    /** 16-bit little-endian PCM, or null for a packet that can't be decoded. */
    fun decode(bytes: ByteArray, frameSize: Constants.FrameSize, fec: Int): ByteArray? {
        val decoder = decoder ?: throw IllegalStateException("The decoder is not initialised")
        val pcm = ShortArray(frameSize.v * channels)
        val samples = try {
            decoder.decode(bytes, 0, bytes.size, pcm, 0, frameSize.v, fec != 0)
        } catch (e: OpusException) {
            return null
        }
        val out = ByteArray(samples * channels * 2)
        for (i in 0 until samples * channels) {
            out[2 * i] = pcm[i].toInt().toByte()
            out[2 * i + 1] = (pcm[i].toInt() shr 8).toByte()
        }
        return out
    }

    fun decoderRelease() {
        decoder = null
    }
}
