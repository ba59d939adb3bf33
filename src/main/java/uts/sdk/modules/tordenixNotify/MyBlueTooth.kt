/*
 * Runs BLE through a single adapter, scan callback and GATT client, all held in this object. init
 * must run first, because scanning and connecting read bluetoothAdapter. connectGatt then sets
 * bluetoothGatt, which writeValue, openNotify and setMtu use, and closeBle tears all of it down.
 * Results go back through the option's lambdas, with errors as {code, msg} objects. connectGatt
 * and setMtu answer only later, from BluetoothCallback.
 */
package uts.sdk.modules.tordenixNotify

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context

import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.utsArrayOf

import java.util.UUID

/**
 * The module's BLE central: one adapter, one scan and one GATT connection at a time.
 */
open class MyBlueTooth {
    /**
     * Null until init runs, and still null after it when the Bluetooth service or the adapter is
     * missing, which init reports through fail.
     */
    open var bluetoothAdapter: BluetoothAdapter? = null

    /**
     * Set as soon as connectGatt starts, before the link is up. disConnectBle keeps the object,
     * and only closeBle clears it.
     */
    open var bluetoothGatt: BluetoothGatt? = null

    /**
     * Kept so that stopScan is handed the same callback instance that startScan registered, which
     * is how Android finds the scan to stop.
     */
    open var scanCallback: ScanCallback? = null

    open fun init(option: initOption) {
        bluetoothAdapter = (activity?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        if (bluetoothAdapter?.isEnabled == true) {
            option.success?.invoke()
        } else {
            option.fail?.invoke()
        }
    }

    open fun startScanning(option: scannOption) {
        // The scanner is null when there is no adapter and, on Android, while Bluetooth is off.
        val scanner = bluetoothAdapter?.bluetoothLeScanner
        if (scanner == null) {
            option.fail?.invoke(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
            return
        }
        scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                option.scanDevice(UTSJSONObject(Map<String, Any?>(utsArrayOf(utsArrayOf("deviceId", result.device.address),
                    utsArrayOf("name", result.device.name),
                    utsArrayOf("rssi", result.rssi)))))
            }

            override fun onScanFailed(errorCode: Int) {
                option.fail?.invoke(errorCode)
            }
        }
        scanner.startScan(scanCallback)
        // success fires as soon as the scan has started, before any result arrives; a later
        // failure reaches the same fail through onScanFailed.
        option.success?.invoke()
    }

    open fun stopScanning(option: stopOption) {
        try {
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
            scanCallback = null
            option.success?.invoke()
        } catch (e: Throwable) {
            option.fail?.invoke(e.message ?: e.toString())
        }
    }

    // The service UUIDs reach connectSuccessOption from BluetoothCallback.onServicesDiscovered.
    open fun connectGatt(option: connectOption) {
        try {
            // A missing adapter throws from !!, and a malformed address throws from
            // getRemoteDevice; both end up in fail with code 10002.
            val device = bluetoothAdapter!!.getRemoteDevice(option.deviceId)
            // autoConnect is false, so Android makes one direct connection attempt instead of
            // waiting for the device to come into range.
            bluetoothGatt = device.connectGatt(activity, false, BluetoothCallback(this))
        } catch (e: Throwable) {
            option.fail?.invoke(error(10002, e.message ?: e.toString()))
        }
    }

    open fun disConnectBle(option: disOption) {
        val gatt = bluetoothGatt
        if (gatt == null) {
            option.fail?.invoke("未连接")
        } else {
            try {
                gatt.disconnect()
                option.success?.invoke()
            } catch (e: Throwable) {
                option.fail?.invoke(e.message ?: e.toString())
            }
        }
        option.complete?.invoke()
    }

    open fun closeBle(option: closeOption) {
        try {
            if (scanCallback != null) {
                bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
                scanCallback = null
            }
            // Calls disconnect and then close so the GATT client is released; once bluetoothGatt
            // is null, later writes and notification calls fail with 10003.
            bluetoothGatt?.disconnect()
            bluetoothGatt?.close()
            bluetoothGatt = null
            option.success?.invoke()
        } catch (e: Throwable) {
            option.fail?.invoke(e.message ?: e.toString())
        }
    }

    open fun writeValue(option: writeOption) {
        // When the service or characteristic is missing, findCharacteristic has already called
        // fail, so only complete runs.
        val characteristic = findCharacteristic(option.serviceId, option.characteristicId, option.fail)
        if (characteristic != null) {
            // Android's write types: 1 writes without a response, 2 is the default acknowledged
            // write and 4 is a signed write.
            characteristic.writeType = option.writeType.toInt()
            characteristic.setValue(hexStringToByteArray(option.value))
            // bluetoothGatt can't be null here, because findCharacteristic returns null when it
            // is. true only means the write was queued; false comes back while another GATT
            // operation is still pending.
            if (bluetoothGatt!!.writeCharacteristic(characteristic)) {
                option.success?.invoke()
            } else {
                option.fail?.invoke(error(10005, "写入失败"))
            }
        }
        option.complete?.invoke()
    }

    // onDescriptorWrite then calls the onListerNotify listener.
    open fun openNotify(option: notifyOption) {
        val characteristic = findCharacteristic(option.serviceId, option.characteristicId, option.fail)
        if (characteristic != null) {
            val gatt = bluetoothGatt!!
            // Writing this descriptor with the enable or the disable value is what tells the
            // remote device to start or stop sending notifications.
            val descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
            descriptor?.setValue(if (option.notify) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
            // The && chain stops at the first false. Without a descriptor nothing is called, and
            // setCharacteristicNotification turns on local delivery before the descriptor is
            // written to the device.
            if (descriptor != null && gatt.setCharacteristicNotification(characteristic, option.notify) && gatt.writeDescriptor(descriptor)) {
                option.success?.invoke(option.notify)
            } else {
                option.fail?.invoke(error(10006, "通知设置失败"))
            }
        }
        option.complete?.invoke()
    }

    // BluetoothCallback.onMtuChanged answers through onMtuOption.
    open fun setMtu(option: mtuOption) {
        // Stored before the request, because the answer arrives asynchronously and has to find
        // this option.
        onMtuOption = option
        bluetoothGatt?.requestMtu(option.value.toInt())
    }

    /**
     * Returns null after calling fail: code 10003 when there is no connection or no such service,
     * and 10004 when the service lacks the characteristic.
     */
    private fun findCharacteristic(serviceId: String, characteristicId: String, fail: ((res: UTSJSONObject) -> Unit)?): BluetoothGattCharacteristic? {
        val service = bluetoothGatt?.getService(UUID.fromString(serviceId))
        if (service == null) {
            fail?.invoke(error(10003, "未找到服务"))
            return null
        }
        val characteristic = service.getCharacteristic(UUID.fromString(characteristicId))
        if (characteristic == null) {
            fail?.invoke(error(10004, "未找到特征"))
        }
        return characteristic
    }

    private fun error(code: Number, msg: String) = UTSJSONObject(Map<String, Any?>(utsArrayOf(utsArrayOf("code", code), utsArrayOf("msg", msg))))
}
