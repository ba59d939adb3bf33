/*
 * Decodes a file of fixed 84-byte Opus records into 16 kHz mono 16-bit PCM, then stores that audio
 * either as MP3 (through a temporary PCM file and FFmpeg) or as WAV (with a header patched after
 * decoding). Both conversion methods call init() themselves and call release() in a finally block,
 * so the shared codec is set up and torn down once per conversion. Each record has a 4-byte prefix
 * that is skipped; the remaining 80 bytes go to the codec with the 640 frame size. The
 * decode(byte[], int) method is the single-frame entry point and requires init() first.
 */
package com.example.tordenix;

import android.util.Log;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.theeasiestway.opus.Constants;
import com.theeasiestway.opus.Opus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OpusDecoder {
    /**
     * One native decoder instance shared by every method; its state follows the init()/release()
     * pair.
     */
    private final Opus codec = new Opus();
    /**
     * Set only after decoderInit succeeds; decode() checks it and release() uses it so the native
     * release runs at most once per init.
     */
    private boolean isInitialized = false;

    /**
     * Configures the codec for 16 kHz mono, matching the rates later given to FFmpeg and the WAV
     * header. On failure it prints the stack trace, returns false and leaves isInitialized false.
     */
    public boolean init() {
        try {
            Constants.SampleRate sampleRate = Constants.SampleRate.Companion._16000();
            codec.decoderInit(sampleRate, Constants.Channels.Companion.mono());
            isInitialized = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The int frame size is mapped through FrameSize.fromValue. Any exception from the codec is
     * printed and turned into a null result, so callers must check for null.
     */
    public byte[] decode(byte[] encodedData, int frameSize) {
        if (!isInitialized) {
            throw new IllegalStateException("Decoder is not initialized. Call init() first.");
        }
        try {
            return codec.decode(encodedData, Constants.FrameSize.Companion.fromValue(frameSize), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void decodeOpusToMp3(String inputFileName, String outputFileName) throws IOException {
        init();
        File inputFile = new File(inputFileName);
        File tempPcmFile = File.createTempFile("decoded", ".pcm");

        Log.d("OpusDecoder", "Input file: " + inputFileName + ", Temp PCM file: " + tempPcmFile.getAbsolutePath());

        try {
            try (FileOutputStream outputStream = new FileOutputStream(tempPcmFile);
                 FileInputStream inputStream = new FileInputStream(inputFile)) {
			 	// Each input record is 84 bytes: a 4-byte prefix followed by 80 bytes of Opus
			 	// data.
			 	int chunkSize = 84;
                Constants.FrameSize frameSize = Constants.FrameSize.Companion._640();
                // 201600 is 2400 × 84, so a read that fills the buffer ends exactly on a record
                // boundary.
                byte[] buffer = new byte[201600];
                byte[] frameBuffer = new byte[chunkSize]; // 每个帧的大小

                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    // The condition i + chunkSize <= len stops before any trailing bytes that do
                    // not form a whole record within this read.
                    for (int i = 0; i + chunkSize <= len; i += chunkSize) {
                        System.arraycopy(buffer, i, frameBuffer, 0, chunkSize);

                        // 去掉前4个字节
                        byte[] dataWithoutHeader = new byte[chunkSize - 4];
                        System.arraycopy(frameBuffer, 4, dataWithoutHeader, 0, dataWithoutHeader.length);

                        byte[] decodedData = codec.decode(dataWithoutHeader, frameSize, 0);

                        // A frame that decodes to null is logged and skipped, so the PCM output
                        // simply has no samples for it.
                        if (decodedData != null) {
                            outputStream.write(decodedData);

                        } else {
                            Log.e("OpusDecoder", "Decoding failed for a frame.");
                        }
                    }


                }
            }
			Log.d("OpusDecoder", "Temp PCM file size: " + tempPcmFile.length() + " bytes");

            // Convert the temp PCM file to MP3
            convertPcmToMp3(tempPcmFile.getAbsolutePath(), outputFileName);
        } finally {
            // The temp PCM file goes and the decoder is released whether or not the conversion succeeded.
            if (tempPcmFile.exists()) {
                tempPcmFile.delete();
            }
            release();
        }

        Log.i("OpusDecoder", "Decoding and conversion completed successfully. Output saved to " + outputFileName);
    }

	private void convertPcmToMp3(String pcmFilePath, String mp3FilePath) throws IOException {
		// The input is described as raw signed 16-bit little-endian PCM at 16000 Hz, mono,
		// matching how the decoder was initialised. The output is encoded at 24 kbit/s.
		String command = "-f s16le -ar 16000 -ac 1 -i " + pcmFilePath + " -b:a 24k " + mp3FilePath;
		Log.d("OpusDecoder", "Executing FFmpeg command: " + command);
		// A return code of 0 means success. Any other code is thrown to the caller as an IOException.
		int rc = FFmpeg.execute(command);

		if (rc == 0) {
			Log.i("OpusDecoder", "MP3 conversion successful.");
		} else {
			Log.e("OpusDecoder", "MP3 conversion failed with return code: " + rc);
			throw new IOException("MP3 conversion failed with return code: " + rc);
		}
	}

    /**
     * Unlike the MP3 path, decoded PCM goes straight into the output file after a 44-byte header,
     * with no temporary file.
     */
    public void decodeOpusToWav(String inputFileName, String outputFileName) throws IOException {
        init();
        File inputFile = new File(inputFileName);

        Log.d("OpusDecoder", "Input file: " + inputFileName);

        try (FileOutputStream outputStream = new FileOutputStream(outputFileName);
             FileInputStream inputStream = new FileInputStream(inputFile)) {

            Constants.FrameSize frameSize = Constants.FrameSize.Companion._640();
            byte[] buffer = new byte[201600];
            byte[] frameBuffer = new byte[84]; // 每个帧的大小

            int len;
            int totalBytesWritten = 0;
            // 构建 WAV 头
            byte[] wavHeader = createWavHeader(totalBytesWritten, 16000, 1, 16);
            outputStream.write(wavHeader);

            while ((len = inputStream.read(buffer)) != -1) {
                for (int i = 0; i + 84 <= len; i += 84) {
                    System.arraycopy(buffer, i, frameBuffer, 0, 84);

                    // 去掉前4个字节
                    byte[] dataWithoutHeader = new byte[80];
                    System.arraycopy(frameBuffer, 4, dataWithoutHeader, 0, 80);

                    byte[] decodedData = codec.decode(dataWithoutHeader, frameSize, 0);

                    if (decodedData != null) {
                        outputStream.write(decodedData);
                        // This running total becomes the data chunk size and feeds the RIFF size
                        // patched below.
                        totalBytesWritten += decodedData.length;
                    } else {
                        Log.e("OpusDecoder", "Decoding failed for a frame.");
                    }
                }
            }

            // 更新 WAV 头的大小信息
            updateWavHeader(new File(outputFileName), totalBytesWritten, 16000, 1, 16);
        } finally {
            release();
        }
        Log.i("OpusDecoder", "Decoding and WAV conversion completed successfully. Output saved to " + outputFileName);
    }

    /**
     * Builds the canonical 44-byte PCM WAV header in little-endian order. For 16000 Hz, 1 channel
     * and 16 bits, byteRate is 16000 × 1 × 2 = 32000 and blockAlign is 2.
     */
    private byte[] createWavHeader(int totalBytes, int sampleRate, int channels, int bitsPerSample) {
        byte[] header = new byte[44];
        int byteRate = sampleRate * channels * (bitsPerSample / 8);
        int blockAlign = channels * (bitsPerSample / 8);
        int dataChunkSize = totalBytes;
        // 36 counts the header bytes after the 8-byte "RIFF"+size prefix, so the RIFF size is 44 −
        // 8 + data.
        int fileSize = 36 + dataChunkSize;

        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes());
        buffer.putInt(fileSize);
        buffer.put("WAVE".getBytes());
        buffer.put("fmt ".getBytes());
        buffer.putInt(16);
        buffer.putShort((short) 1); // PCM format
        buffer.putShort((short) channels);
        buffer.putInt(sampleRate);
        buffer.putInt(byteRate);
        buffer.putShort((short) blockAlign);
        buffer.putShort((short) bitsPerSample);
        buffer.put("data".getBytes());
        buffer.putInt(dataChunkSize);

        return header;
    }

    /**
     * Only the two size fields are rewritten, at offsets 4 and 40 as laid out by createWavHeader.
     * The format parameters are not written here.
     */
    private void updateWavHeader(File wavFile, int totalBytes, int sampleRate, int channels, int bitsPerSample) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(wavFile, "rw")) {
            // WAV sizes are little-endian; RandomAccessFile writes big-endian
            raf.seek(4); // RIFF chunk size location
            raf.writeInt(Integer.reverseBytes(totalBytes + 36));
            raf.seek(40); // data chunk size location
            raf.writeInt(Integer.reverseBytes(totalBytes));
        }
    }

    /**
     * Safe to call repeatedly: after the first call isInitialized is false, so decoderRelease is
     * skipped.
     */
    public void release() {
        if (isInitialized) {
            codec.decoderRelease();
            isInitialized = false;
        }
    }
}
