/*
 * Drives the classic Bluetooth module through its ...ByJs functions the way JavaScript would, on
 * Robolectric's shadow adapter. It covers location permission, opening the adapter, bonded
 * devices, discovery and its listeners, and ACL status. It also covers RFCOMM connect with hex
 * write and read, plus A2DP and headset disconnects. setUp starts a host and clears both the
 * module's shared tordenixBluetooth and the A2DP record, since both outlive a test; JUnit's new
 * instance per test gives fresh success, fail and complete recorders. Work that runs on the
 * module's own threads is awaited by joining the connect thread or by polling a recorder.
 */
package uts.sdk.modules.tordenixBlutooth

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import io.dcloud.uts.RecordingCallback
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.startHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TordenixBluetoothTest.ShadowA2dpDevice::class])
class TordenixBluetoothTest {
    /** The A2DP headphones: BluetoothA2dp's hidden connect and disconnect, which no shadow answers. */
    @Implements(BluetoothA2dp::class)
    class ShadowA2dpDevice {
        /**
         * The shadow tracks connections by address in a set, so connect returns false for an
         * address that is already connected, and disconnect returns false for one that isn't.
         */
        @Implementation
        fun connect(device: BluetoothDevice): Boolean = connected.add(device.address)

        @Implementation
        fun disconnect(device: BluetoothDevice): Boolean = connected.remove(device.address)

        companion object {
            // Lives in the companion so every shadowed BluetoothA2dp shares it; setUp clears it
            // because it survives from one test to the next.
            val connected = mutableSetOf<String>()
        }
    }

    private val address = "00:11:22:33:AA:BB"
    private lateinit var activity: Activity
    private lateinit var device: BluetoothDevice
    private val success = RecordingCallback()
    private val fail = RecordingCallback()
    private val complete = RecordingCallback()

    @Before
    fun setUp() {
        activity = startHost()
        // Reset so that the connect thread, socket and remote device of an earlier test don't
        // carry over.
        tordenixBluetooth = null
        ShadowA2dpDevice.connected.clear()
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        shadowOf(device).setName("Tordenix Speaker")
    }

    /**
     * With the permission granted, the module's check passes without a request, which is what most
     * of the tests want.
     */
    private fun grantLocation() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    private fun openAdapter() {
        grantLocation()
        openBluetoothAdapterByJs(OpenBluetoothAdapterOptionsJSONObject(RecordingCallback()))
    }

    private fun broadcast(action: String) {
        // The device travels in EXTRA_DEVICE, as Android sends it, and idling the main looper runs
        // the registered receivers before the test looks at the recorders.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun answerPermission(result: Int) {
        // Checks that the module asked for fine location alone, then answers that request by
        // feeding the result to UTSAndroid as the host would.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions)
        UTSAndroid.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    private fun connect() {
        openAdapter()
        onCreateDeviceConnectionByJs(deviceConnectJSONObject(address, success, fail, complete))
        // Waits up to 5 s for the connect thread; if it hasn't finished by then, the status check
        // below fails instead of the test hanging.
        tordenixBluetooth!!.mConnectThread!!.join(5000)
        assertEquals("OK", (success.last as UTSJSONObject)["status"])
    }

    /**
     * Reads one key of a result object; anything that isn't a UTSJSONObject throws
     * ClassCastException.
     */
    private fun key(res: Any?, name: String) = (res as UTSJSONObject)[name]

    @Test
    fun locationPermissionIsAskedForOrAlreadyGranted() {
        checkPermissionByJs(OpenBluetoothAdapterOptionsJSONObject(success, fail))
        // Without a grant, the first call asks for the permission, and a granted answer gives code
        // 0 along with the permission list.
        answerPermission(PackageManager.PERMISSION_GRANTED)
        assertEquals(0, key(success.last, "code"))
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), key(success.last, "permission"))

        grantLocation()
        checkPermissionByJs(OpenBluetoothAdapterOptionsJSONObject(success, fail))
        // The second call, with the permission already held, succeeds without a request, for two
        // successes in all.
        assertEquals(2, success.calls.size)
        assertEquals(0, fail.calls.size)
    }

    @Test
    fun deniedPermissionFailsOnlyWhenNotToBeAskedAgain() {
        checkPermissionByJs(OpenBluetoothAdapterOptionsJSONObject(success, fail))
        // With a rationale to show, a denial can still be asked about again, so fail isn't called.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        answerPermission(PackageManager.PERMISSION_DENIED)
        assertEquals(0, fail.calls.size)

        checkPermissionByJs(OpenBluetoothAdapterOptionsJSONObject(success, fail))
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false)
        answerPermission(PackageManager.PERMISSION_DENIED)
        // Without a rationale the denial is final, and fail gets code "10003" as a string; success
        // never ran in either round.
        assertEquals("10003", key(fail.last, "code"))
        assertEquals(0, success.calls.size)
    }

    @Test
    fun opensTheAdapter() {
        grantLocation()
        openBluetoothAdapterByJs(OpenBluetoothAdapterOptionsJSONObject(success, fail, complete))
        assertEquals(listOf(0), success.calls.map { key(it[0], "code") })
        assertEquals(1, complete.calls.size)
    }

    @Test
    fun noAdapterFailsEveryStep() {
        // With Bluetooth unsupported the default adapter is null, and all three calls fail with
        // "10001". Some put it under code and others under errorCode, hence the fallback.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        grantLocation()
        openBluetoothAdapterByJs(OpenBluetoothAdapterOptionsJSONObject(success, fail, complete))
        getConnectDeviceByJs(getBondDevicesJSONObject(success, fail, complete))
        onStartDiscoveryByJs(OpenBluetoothAdapterOptionsJSONObject(success, fail, complete))
        assertEquals(listOf("10001", "10001", "10001"), fail.calls.map { key(it[0], "code") ?: key(it[0], "errorCode") })
        assertEquals(0, success.calls.size)
    }

    @Test
    fun listsBondedDevicesWithTheirState() {
        shadowOf(device).setConnected(true)
        openAdapter()
        val nameless = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:CC")
        // linkedSetOf keeps insertion order, so the named, connected device comes first and the
        // nameless one, with a null deviceName, comes second.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(linkedSetOf(device, nameless))
        getConnectDeviceByJs(getBondDevicesJSONObject(success, fail, complete))

        val devices = success.last as UTSArray<*>
        assertEquals(2, devices.length)
        // isConnected comes from setConnected(true) above, while isActive stays false.
        assertEquals(listOf(address, "Tordenix Speaker", true, false), listOf("deviceId", "deviceName", "isConnected", "isActive").map { key(devices[0], it) })
        assertEquals(listOf(nameless.address, null), listOf("deviceId", "deviceName").map { key(devices[1], it) })
        assertEquals(1, complete.calls.size)
    }

    @Test
    fun discoversDevicesUntilUnregistered() {
        openAdapter()
        onStartDiscoveryByJs(OpenBluetoothAdapterOptionsJSONObject(success, fail))
        assertEquals(0, key(success.last, "code"))
        // Shows the module really started discovery on the adapter, not just that it answered
        // success.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering)

        val found = RecordingCallback()
        onBluetoothDeviceValueChangeByJs(DeviceFoundOptionsJSONObject(found))
        broadcast(BluetoothDevice.ACTION_FOUND)
        assertEquals(listOf("Tordenix Speaker", address), listOf(key(found.last, "deviceName"), key(found.last, "deviceId")))

        onUnRegisterListenerByJs(unRegisterOptionJSONObject(success, fail, complete))
        assertEquals("OK", key(success.last, "status"))
        broadcast(BluetoothDevice.ACTION_FOUND)
        // After unregistering, the second ACTION_FOUND reaches no listener, so there is still only
        // one call.
        assertEquals(1, found.calls.size)
    }

    @Test
    fun unregisteringStopsEveryListener() {
        openAdapter()
        val found = RecordingCallback()
        val status = RecordingCallback()
        onBluetoothDeviceValueChangeByJs(DeviceFoundOptionsJSONObject(found))
        onBluetoothDeviceValueChangeByJs(DeviceFoundOptionsJSONObject(found))
        onBluetoothStatusChangeByJs(status)
        onBluetoothStatusChangeByJs(status)
        broadcast(BluetoothDevice.ACTION_FOUND)
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED)
        // Registering each listener twice still gives just one call per broadcast.
        assertEquals(listOf(1, 1), listOf(found.calls.size, status.calls.size))

        onUnRegisterListenerByJs(unRegisterOptionJSONObject(success, fail))
        assertEquals("OK", key(success.last, "status"))
        broadcast(BluetoothDevice.ACTION_FOUND)
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED)
        assertEquals(listOf(1, 1), listOf(found.calls.size, status.calls.size))
    }

    @Test
    fun unregisteringWithNoListenerFails() {
        openAdapter()
        onUnRegisterListenerByJs(unRegisterOptionJSONObject(success, fail, complete))
        // With nothing registered, fail gets the IllegalArgumentException itself, which Android's
        // unregisterReceiver throws for an unknown receiver; complete still runs.
        assertTrue(fail.last is IllegalArgumentException)
        assertEquals(1, complete.calls.size)
    }

    @Test
    fun reportsConnectsAndDebouncesDisconnects() {
        openAdapter()
        val status = RecordingCallback()
        onBluetoothStatusChangeByJs(status)
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED)
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED)

        // One connect and two disconnects report [true, false], so the repeated disconnect is
        // dropped.
        assertEquals(listOf(true, false), status.calls.map { key(it[0], "state") })
        assertEquals(address, key(status.last, "deviceId"))
        assertEquals("Tordenix Speaker", key(status.last, "deviceName"))
    }

    @Test
    fun connectsOverRfcommAndDisconnects() {
        connect()
        assertEquals(1, complete.calls.size)

        val disconnected = RecordingCallback()
        onDeviceDisConnectionByJs(deviceDisConnectJSONObject(disconnected, fail))
        assertEquals("OK", key(disconnected.last, "status"))
        assertEquals(0, fail.calls.size)

        val other = "00:11:22:33:AA:CC"
        // A new connect after the disconnect replaces remoteDevice with the other address.
        onCreateDeviceConnectionByJs(deviceConnectJSONObject(other, success, fail))
        tordenixBluetooth!!.mConnectThread!!.join(5000)
        assertEquals(other, tordenixBluetooth!!.remoteDevice!!.address)
    }

    @Test
    fun sendsHexAndReceivesHexReplies() {
        connect()
        // The shadow socket exposes both ends: outputStreamSink reads what the module wrote, and
        // inputStreamFeeder supplies what the module reads.
        val socket = shadowOf(tordenixBluetooth!!.mmSocket!!)
        val received = RecordingCallback()
        onCharacteristicValueChangeByJs(received)

        val sent = RecordingCallback()
        onWritedataToDeviceByJs(writeToDeviceOptionJSONObject("0A1F", sent, fail))
        assertEquals("OK", key(sent.last, "status"))
        // "0A1F" goes out as the two bytes 0x0A and 0x1F.
        assertArrayEquals(byteArrayOf(0x0A, 0x1F), socket.outputStreamSink.readNBytes(2))

        // -1 is the byte 0xFF. The reply arrives on the module's reading thread, so the test polls
        // every 10 ms for up to 5 s and expects the upper-case string "FF01".
        socket.inputStreamFeeder.write(byteArrayOf(-1, 0x01))
        socket.inputStreamFeeder.flush()
        val deadline = System.currentTimeMillis() + 5000
        while (received.calls.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals("FF01", received.last)

        onCloseCharacteristicValueChangeByJs(unRegisterOptionJSONObject(success))
        assertEquals("OK", key(success.last, "status"))
        // Closing the listener also clears the module's receivingCharacteristicValue flag.
        assertEquals(false, receivingCharacteristicValue)
        // Ends the connection; every callback of deviceDisConnectJSONObject is optional.
        onDeviceDisConnectionByJs(deviceDisConnectJSONObject())
    }

    @Test
    fun writingWithNoSocketFails() {
        openAdapter()
        onWritedataToDeviceByJs(writeToDeviceOptionJSONObject("0A", success, fail, complete))
        // With no socket, the write fails with the message "socket closed", and complete still
        // runs.
        assertEquals("socket closed", key(fail.last, "message"))
        assertEquals(1, complete.calls.size)
    }

    @Test
    fun connectsAndDisconnectsA2dp() {
        openAdapter()
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        // Shadow.newInstanceOf builds a BluetoothA2dp without running its constructor. The adapter
        // hands it to the module as the A2DP proxy, and ShadowA2dpDevice answers its connect and
        // disconnect.
        adapter.setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp::class.java))
        onCreateDeviceA2dpByJs(deviceConnectJSONObject(address, success, fail, complete))
        assertEquals(setOf(address), ShadowA2dpDevice.connected)
        assertEquals(1, complete.calls.size)

        onDisconnectA2dpByJs(deviceConnectJSONObject(address, success, fail))
        assertEquals("OK", key(success.last, "status"))
        // The disconnect removed the address from the shadow's set.
        assertTrue(ShadowA2dpDevice.connected.isEmpty())
        assertEquals(0, fail.calls.size)
    }

    @Test
    fun disconnectsTheHeadset() {
        openAdapter()
        val headset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
        // The headset proxy starts out with the device connected, and after the call its list of
        // connected devices is empty.
        shadowOf(headset).addConnectedDevice(device)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset)
        onDisconnectHeadsetByJs(deviceConnectJSONObject(address, success, fail, complete))
        assertEquals("OK", key(success.last, "status"))
        assertTrue(headset.connectedDevices.isEmpty())
    }
}
