// Stand-in for FFmpeg's Android library: the one conversion that OpusDecoder.java asks of it, raw
// 16-bit little-endian PCM to MP3 ("-f s16le -ar RATE -ac CHANNELS -i IN -b:a BITRATE OUT"), handed on
// to jump3r, a pure-Java LAME.
package com.arthenica.mobileffmpeg

import de.sciss.jump3r.lowlevel.LameEncoder
import java.io.File
import javax.sound.sampled.AudioFormat

object FFmpeg {
    /** 0 on success, 1 on failure. */
    @JvmStatic
    fun execute(command: String): Int = try {
        val args = command.trim().split(Regex("\\s+"))
        fun option(name: String) = args[args.indexOf(name) + 1]
        // Any input format other than s16le fails here with 1, whereas FFmpeg's own execute runs
        // any command line that ffmpeg accepts.
        require(option("-f") == "s16le") { "Only s16le input is supported" }
        val channels = option("-ac").toInt()
        val format = AudioFormat(option("-ar").toFloat(), 16, channels, true, false)
        // A bare number is read as kilobits here, whereas ffmpeg reads a bitrate with no suffix as
        // bits per second.
        val bitrate = option("-b:a").removeSuffix("k").toInt()
        val mode = if (channels == 1) LameEncoder.CHANNEL_MODE_MONO else LameEncoder.CHANNEL_MODE_JOINT_STEREO
        val encoder = LameEncoder(format, bitrate, mode, LameEncoder.QUALITY_MIDDLE, false)
        try {
            File(args.last()).outputStream().use { out ->
                File(option("-i")).inputStream().use { input ->
                    val pcm = ByteArray(encoder.pcmBufferSize)
                    val mp3 = ByteArray(encoder.mP3BufferSize)
                    while (true) {
                        val read = input.readNBytes(pcm, 0, pcm.size)
                        if (read <= 0) break
                        out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3))
                    }
                    out.write(mp3, 0, encoder.encodeFinish(mp3))
                }
            }
        } finally {
            encoder.close()
        }
        0
    } catch (e: Exception) {
        1
    }
}
