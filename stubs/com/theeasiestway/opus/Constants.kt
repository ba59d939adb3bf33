// Stand-in for the Opus library's Constants: the sample rate, channel count and frame size values
// that OpusDecoder.java asks for.
package com.theeasiestway.opus

class Constants {
    class SampleRate private constructor(val v: Int) {
        companion object {
            fun _16000() = SampleRate(16000)
        }
    }

    class Channels private constructor(val v: Int) {
        companion object {
            fun mono() = Channels(1)
        }
    }

    /** Samples per channel in one frame. */
    class FrameSize private constructor(val v: Int) {
        companion object {
            fun _640() = FrameSize(640)
            fun fromValue(value: Int) = FrameSize(value)
        }
    }
}
