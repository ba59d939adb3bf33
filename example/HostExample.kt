// The host's part, as the uni-app runtime plays it, under Robolectric: it hands the runtime the
// application and a page's activity, sets up one stand-in Bluetooth speaker, and calls one job of each
// module through its ...ByJs function, printing what each callback gets.
// Run it with: mvn -q test -Dtest=HostExample
import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.Uri
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.utsArrayOf
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.tordenixBlutooth.OpenBluetoothAdapterOptionsJSONObject
import uts.sdk.modules.tordenixBlutooth.getBondDevicesJSONObject
import uts.sdk.modules.tordenixBlutooth.getConnectDeviceByJs
import uts.sdk.modules.tordenixBlutooth.openBluetoothAdapterByJs
import uts.sdk.modules.tordenixDecoder.decodeByJs
import uts.sdk.modules.tordenixFileshare.shareDocumentUriByJs
import uts.sdk.modules.tordenixNotify.initOptionJSONObject
import uts.sdk.modules.tordenixNotify.onInitBletoothByJs
import uts.sdk.modules.tordenixWriteFile.InitOptionJSONObject
import uts.sdk.modules.tordenixWriteFile.WriteOptionJSONObject
import uts.sdk.modules.tordenixWriteFile.initWriteFileByJs
import uts.sdk.modules.tordenixWriteFile.onCloseWriteByJs
import uts.sdk.modules.tordenixWriteFile.onWriteToFileByJs
import java.io.File
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * Builds a callback for the JavaScript side that prints its label followed by every argument,
     * joined with commas; the runtime gets back only null.
     */
    private fun printing(name: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            println("$name ${args.joinToString()}")
            return null
        }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric's setup() takes the activity through create, start and resume before the
        // runtime receives it together with the application.
        UTSAndroid.init(app, Robolectric.buildActivity(Activity::class.java).setup().get())
        // Fine location is granted up front, so the module's permission check finds it already
        // held and makes no request that nothing here would answer.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        // getRemoteDevice needs only a well-formed address; the shadow then names the speaker and
        // makes it the single bonded device that getConnectDeviceByJs lists.
        val speaker = adapter.getRemoteDevice("00:11:22:33:AA:BB")
        shadowOf(speaker).setName("Speaker")
        shadowOf(adapter).setBondedDevices(setOf(speaker))

        openBluetoothAdapterByJs(OpenBluetoothAdapterOptionsJSONObject(printing("classic, adapter opened:")))
        getConnectDeviceByJs(getBondDevicesJSONObject(printing("classic, bonded devices:")))
        onInitBletoothByJs(initOptionJSONObject(printing("BLE, initialised"), printing("BLE, init failed")))

        // A recording of 84-byte records, a 440 Hz tone in 40 ms Opus packets, written by the file module.
        val recording = File(app.filesDir, "recording.opus")
        initWriteFileByJs(InitOptionJSONObject(recording.path, printing("file, opened")))
        // 16 kHz mono at a fixed 16 kbit/s gives 16000 bits/s × 0.04 s = 640 bits, so each
        // 640-sample (40 ms) frame encodes to exactly 80 bytes.
        val encoder = OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_AUDIO)
        encoder.bitrate = 16000
        encoder.useVBR = false
        for (frame in 0 until 25) {
            // The sample index keeps running across frames as frame × 640 + i, so the tone's phase
            // has no break at frame edges; 8000 is the peak amplitude.
            val pcm = ShortArray(640) { i -> (8000 * sin(2 * PI * 440 * (frame * 640 + i) / 16000)).toInt().toShort() }
            val packet = ByteArray(80)
            encoder.encode(pcm, 0, 640, packet, 0, 80)
            // Each record is a 4-byte header whose last byte is the frame number, followed by the
            // 80 packet bytes, so the 25 records make 2100 bytes.
            onWriteToFileByJs(WriteOptionJSONObject(utsArrayOf<Number>(0, 0, 0, frame, *packet.toTypedArray())))
        }
        onCloseWriteByJs()
        println("file, written: ${recording.length()} bytes")

        val wav = File(app.filesDir, "recording.wav")
        // At 1280 PCM bytes per packet (640 samples × 2), the 25 packets decode to 32000 bytes of
        // WAV data after the header.
        decodeByJs(recording.path, wav.path)
        println("decoder, WAV written: ${wav.length()} bytes")

        shareDocumentUriByJs(Uri.fromFile(wav).toString())
        // The share call starts a chooser; the shadow hands back the next intent the application
        // started, and that intent's EXTRA_INTENT is the share intent itself.
        val chooser = shadowOf(app).nextStartedActivity
        println("share, chooser started for: ${chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)}")
    }
}
