/*
 * Drives the Bluetooth LE functions exposed to JavaScript against Robolectric's shadow adapter,
 * device and GATT. setUp turns the adapter on and builds one device with a service that holds a
 * write-and-notify characteristic. It also arranges for every GATT connected to that device to
 * expose that service. Tests call init, then connect, then the operation under test, and they play
 * the peer's side by calling the captured gattCallback directly. The shared success, fail and
 * complete recorders count calls across every step of a test, which is why the expected counts
 * include init's success.
 */
package uts.sdk.modules.tordenixNotify

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import io.dcloud.uts.RecordingCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.startHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class MyBlueToothTest {
    private val address = "C0:FF:EE:00:00:01"
    private val serviceId = "0000ffe0-0000-1000-8000-00805f9b34fb"
    private val characteristicId = "0000ffe1-0000-1000-8000-00805f9b34fb"
    private lateinit var adapter: BluetoothAdapter
    private lateinit var device: BluetoothDevice
    private lateinit var characteristic: BluetoothGattCharacteristic
    /**
     * JUnit makes a new instance for each test, so these recorders start empty each time. The same
     * three are handed to many calls, and the counts checked below add up over all of those calls.
     */
    private val success = RecordingCallback()
    private val fail = RecordingCallback()
    private val complete = RecordingCallback()

    @Before
    fun setUp() {
        startHost()
        // myBlueTooth is package-level and outlives a test instance. Clearing it puts the module
        // back into its uninitialised state, which callsBeforeInitFireNoCallback relies on.
        myBlueTooth = null
        adapter = BluetoothAdapter.getDefaultAdapter()
        // The shadow adapter has to report itself enabled, or init fails, as
        // initFailsWithTheAdapterOff shows.
        shadowOf(adapter).setEnabled(true)
        device = adapter.getRemoteDevice(address)
        characteristic = BluetoothGattCharacteristic(UUID.fromString(characteristicId),
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        // The characteristic gets a descriptor so that turning notifications on has descriptor
        // bytes to write, which turnsNotificationsOnAndReceivesValues checks.
        characteristic.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
        val service = BluetoothGattService(UUID.fromString(serviceId), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        // Every GATT opened to the device is given the service, so discovery after a connect finds
        // serviceId.
        shadowOf(device).setGattConnectionInterceptor { gatt -> shadowOf(gatt).addDiscoverableService(service) }
    }

    private fun init() = onInitBletoothByJs(initOptionJSONObject(success, fail))

    /**
     * This is always the newest GATT opened to the device, wrapped in its shadow.
     */
    private fun gatt(): ShadowBluetoothGatt = shadowOf(shadowOf(device).bluetoothGatts.last())

    /**
     * Order matters: init comes first because calls made before it fire no callback, and
     * notifyConnection then plays the device accepting the link. The returned recorder is
     * connect's own success callback, kept apart from success so that connecting adds nothing to
     * success's count.
     */
    private fun connect(): RecordingCallback {
        init()
        val connected = RecordingCallback()
        onDeviceConnectByJs(connectOptionJSONObject(address, connected, fail))
        gatt().notifyConnection(address)
        return connected
    }

    /**
     * Results arrive as UTSJSONObject, and the get operator reads both map keys and declared
     * fields by name.
     */
    private fun key(res: Any?, name: String) = (res as UTSJSONObject)[name]

    @Test
    fun initialisesAndCloses() {
        init()
        assertEquals(1, success.calls.size)
        onCloseBletoothByJs(closeOptionJSONObject(success, fail))
        assertEquals(2, success.calls.size)
        assertEquals(0, fail.calls.size)
    }

    @Test
    fun initFailsWithTheAdapterOff() {
        shadowOf(adapter).setEnabled(false)
        init()
        assertEquals(1, fail.calls.size)
        assertEquals(0, success.calls.size)
    }

    @Test
    fun callsBeforeInitFireNoCallback() {
        onStartScanningByJs(scannOptionJSONObject(success, fail, RecordingCallback()))
        onDeviceConnectByJs(connectOptionJSONObject(address, success, fail))
        onWriteValueByJs(writeOptionJSONObject("01", serviceId, characteristicId, 1, success, fail, complete))
        setMtuByJs(mtuOptionJSONObject(address, 100, success, fail))
        // None of the four calls made before init may reach any callback, not even fail.
        assertEquals(0, success.calls.size + fail.calls.size + complete.calls.size)
    }

    @Test
    fun scansEachDeviceAndStops() {
        init()
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // The result is queued before scanning starts, and the test expects it to reach found
        // during the onStartScanningByJs call itself.
        scanner.addScanResult(ScanResult(device, null, -42, 0))
        val found = RecordingCallback()
        onStartScanningByJs(scannOptionJSONObject(success, fail, found))
        // The count of 2 is init's success plus the one for starting the scan. Each found device
        // goes to found, with its address as deviceId and its signal as rssi, here -42.
        assertEquals(2, success.calls.size)
        assertEquals(listOf(address, -42), listOf(key(found.last, "deviceId"), key(found.last, "rssi")))

        onStopScanningByJs(stopOptionJSONObject(success, fail))
        assertEquals(3, success.calls.size)
        // Stopping has to unregister the scan callback from the shadow scanner.
        assertTrue(scanner.scanCallbacks.isEmpty())
    }

    @Test
    fun connectsWithServiceUuidsWatchesStateAndDisconnects() {
        val states = RecordingCallback()
        // The state listener is registered before connecting so that it records the connect as
        // true; the first argument of each call is the connected flag.
        onListerConnectStateByJs(states)
        val connected = connect()
        // connect succeeds with the discovered service UUIDs as strings, here the one service from
        // setUp.
        assertEquals(listOf(serviceId), connected.last)

        onDisConnectByJs(disOptionJSONObject(success, fail, complete))
        assertEquals(listOf(true, false), states.calls.map { it[0] })
        // The count of 2 is init's success plus the disconnect's; connect's success went to its
        // own recorder.
        assertEquals(2, success.calls.size)
        assertEquals(1, complete.calls.size)
        // Disconnecting must close the GATT, not only drop the link.
        assertTrue(gatt().isClosed)
    }

    @Test
    fun aFailedDiscoveryOrADroppedLinkIsReported() {
        val states = RecordingCallback()
        onListerConnectStateByJs(states)
        connect()
        // The local gatt is the BluetoothGatt handed to the callbacks, while gatt() still calls
        // the helper and returns the shadow.
        val gatt = shadowOf(device).bluetoothGatts.last()
        // The test expects a failed discovery to reach fail with the GATT status itself as the
        // code.
        gatt().gattCallback.onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE)
        assertEquals(BluetoothGatt.GATT_FAILURE, key(fail.last, "code"))

        // 8: the link timed out, as when the device goes out of range.
        gatt().gattCallback.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED)
        // The dropped link, with no disconnect call made, must still reach the state listener as
        // false and close the GATT.
        assertEquals(listOf(true, false), states.calls.map { it[0] })
        assertTrue(gatt().isClosed)
    }

    @Test
    fun aDeviceThatCantBeHadFails() {
        init()
        onDeviceConnectByJs(connectOptionJSONObject("not an address", success, fail))
        // An address string Android can't use must end in fail with code 10002 rather than
        // throwing.
        assertEquals(10002, key(fail.last, "code"))
    }

    @Test
    fun writesAHexValue() {
        connect()
        // 0aff is read two hex digits per byte, giving 0x0a and 0xff, and 0xff as a signed Kotlin
        // byte is -1.
        onWriteValueByJs(writeOptionJSONObject("0aff", serviceId, characteristicId, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, success, fail, complete))
        assertArrayEquals(byteArrayOf(0x0a, -1), gatt().latestWrittenBytes)
        // The write type from the options must be set on the characteristic.
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, characteristic.writeType)
        // The count of 2 is init's success plus the write's.
        assertEquals(2, success.calls.size)
        assertEquals(1, complete.calls.size)
    }

    @Test
    fun aMissingServiceOrCharacteristicFails() {
        connect()
        val missing = "0000aaaa-0000-1000-8000-00805f9b34fb"
        onWriteValueByJs(writeOptionJSONObject("01", missing, characteristicId, 1, success, fail, complete))
        onOpenNotifyByJs(notifyOptionJSONObject(serviceId, missing, true, success, fail, complete))
        // The codes are checked in call order: 10003 for the missing service on write, then 10004
        // for the missing characteristic on notify.
        assertEquals(listOf(10003, 10004), fail.calls.map { key(it[0], "code") })
        // complete fires on failure too, once per call.
        assertEquals(2, complete.calls.size)
    }

    @Test
    fun turnsNotificationsOnAndReceivesValues() {
        connect()
        val notifyState = RecordingCallback()
        val values = RecordingCallback()
        onListerNotifyByJs(notifyState)
        onListerValueChangeByJs(values)
        // Lets the shadow GATT accept turning on notification for this characteristic.
        gatt().allowCharacteristicNotification(characteristic)

        onOpenNotifyByJs(notifyOptionJSONObject(serviceId, characteristicId, true, success, fail, complete))
        // success receives the requested state: true here, and false after turning it off.
        assertEquals(true, success.last)
        assertEquals(listOf(true), notifyState.calls.map { it[0] })
        // Turning notification on must also write ENABLE_NOTIFICATION_VALUE, seen as the latest
        // bytes written over this GATT.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatt().latestWrittenBytes)

        characteristic.setValue(byteArrayOf(1, 2, 3))
        // Plays the device sending a value through the two-argument onCharacteristicChanged; the
        // value listener must get the raw bytes.
        gatt().gattCallback.onCharacteristicChanged(shadowOf(device).bluetoothGatts.last(), characteristic)
        assertArrayEquals(byteArrayOf(1, 2, 3), values.last as ByteArray)

        onOpenNotifyByJs(notifyOptionJSONObject(serviceId, characteristicId, false, success, fail, complete))
        assertEquals(false, success.last)
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, gatt().latestWrittenBytes)
    }

    @Test
    fun setsTheMtuAndReportsARefusal() {
        connect()
        setMtuByJs(mtuOptionJSONObject(address, 185, success, fail))
        // The count of 2 is init's success plus the one for the MTU request, given before the
        // device answers.
        assertEquals(2, success.calls.size)

        // An MTU answer with GATT_FAILURE that arrives later must reach fail with code 400.
        gatt().gattCallback.onMtuChanged(shadowOf(device).bluetoothGatts.last(), 23, BluetoothGatt.GATT_FAILURE)
        assertEquals(400, key(fail.last, "code"))
    }
}
