/*
 * Decodes Opus audio files into WAV or MP3 files through OpusDecoder, creating a new decoder for
 * each call. The ByJs functions only forward to decode and decode2Mp3.
 */
package uts.sdk.modules.tordenixDecoder

import com.example.tordenix.OpusDecoder

import io.dcloud.uts.console

fun decode (inputFile: String, outFile: String): Unit {
    console.log(inputFile,outFile)
    // Errors are logged and thrown on to the caller.
    try {
        OpusDecoder().decodeOpusToWav(inputFile, outFile)
    } catch (e:Throwable) {
        console.log(e)
        throw e
    }
}
fun decode2Mp3 (inputFile: String, outFile: String): Unit {
    // As in decode, a failure is logged and then rethrown, so the caller still gets the original
    // exception.
    try {
        OpusDecoder().decodeOpusToMp3(inputFile, outFile)
    } catch (e:Throwable) {
        console.log(e)
        throw e
    }
}

fun decodeByJs (inputFile: String, outFile: String) {
    decode(inputFile, outFile)
}
fun decode2Mp3ByJs(inputFile: String, outFile: String) {
    decode2Mp3(inputFile, outFile)
}
