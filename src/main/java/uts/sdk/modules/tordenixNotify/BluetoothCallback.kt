/*
 * Receives GATT events for one Bluetooth connection and hands them to nullable callbacks defined
 * outside this class. A successful connect starts service discovery, and a disconnect clears the
 * GATT cache and closes it. Discovered service UUIDs go to the connect success or fail handlers,
 * and characteristic notifications pass their raw bytes on. Descriptor writes and MTU changes
 * report their outcome. Every callback is invoked with ?., so an unset one is skipped.
 * onServicesDiscovered only runs after the gatt.discoverServices() call made here on connect.
 */
package uts.sdk.modules.tordenixNotify

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.console

open class BluetoothCallback(
    blueTooth: MyBlueTooth,
): BluetoothGattCallback() {
    var blueTooth: MyBlueTooth = blueTooth
   
    open override fun onConnectionStateChange(
        gatt: BluetoothGatt, status: Int, newState: Int
    ) {
        super.onConnectionStateChange(gatt, status, newState)
        console.log(status, newState, BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTED)
        // Both conditions must hold; a connected state with a non-success status triggers neither
        // discovery nor the state callback.
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            // 搜索设备的服务
            gatt.discoverServices()
            // 存储一个设备已经连接的状态 主要是为了状态的回调
            onListerStateCallback?.invoke(true)
        }

        // Disconnection is handled whatever the status value is.
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // 防止有缓存 这里做一次清理
            val refreshMethod = gatt.javaClass.getMethod("refresh")
            refreshMethod.invoke(gatt)
            // 断开 清空数据
            gatt.close()
            // 存储一个设备已经断开的状态 主要是为了状态的回调
            onListerStateCallback?.invoke(false)
        }

    }
    // 当成功和web设备交换的服务过后这个会被执行 这个成功执行后才能说明服务正式连接成功 这里把已经连接的信息提供给 connect 执行成功回调
    open override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        super.onServicesDiscovered(gatt, status)
        console.log("BluetoothGatt.GATT_SUCCESS:", BluetoothGatt.GATT_SUCCESS, "status:", status)
        if (status == BluetoothGatt.GATT_SUCCESS) {
            val servicesList: MutableList<BluetoothGattService>? = gatt.getServices()
            // Only service UUIDs are collected, one entry per service, in the order getServices
            // returns them.
            var data: UTSArray<String> = UTSArray()
            if (servicesList != null) {
                for (service in servicesList) {
                    val serverUUID = service.getUuid().toString()
                    data.push(serverUUID)
    
                    // 遍历服务的特征
                    val characterList: MutableList<BluetoothGattCharacteristic> =
                            service.getCharacteristics()
                    // 遍历特征的uuid
                    for (character in characterList) {
                        val characteristicUUID = character.getUuid().toString()
                    }
                }
            }

            // When no services are found, neither success nor fail is invoked.
            if(data.length > 0) {
                // 把服务uuid列表交给连接成功回调
                connectSuccessOption?.success?.invoke(data)
            }

        } else {
            // The fail payload carries the GATT status as its code.
            connectSuccessOption?.fail?.invoke(
                object : UTSJSONObject() {
                        var code: Number = status
                        var msg = "服务发现失败"
                })
        }
    }

    // 蓝牙其他设备返回的数据都会走这里
    open override fun onCharacteristicChanged(gatt: BluetoothGatt ,   characteristic: BluetoothGattCharacteristic) {
        super.onCharacteristicChanged(gatt, characteristic)
        // getValue returns the characteristic's latest value as a raw byte array, passed on
        // unchanged.
        val hexData = characteristic.getValue()
        onListerCallback?.invoke(hexData)
    }

    // 这里监听设置数据监听的状态 
    open override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        super.onDescriptorWrite(gatt, descriptor, status)
        // Only a successful descriptor write is reported; a failed write invokes nothing.
        if (status == BluetoothGatt.GATT_SUCCESS && onNotifyCallback != null) {
            onNotifyCallback?.invoke(true)

        }
    }

    open override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        super.onMtuChanged(gatt, mtu, status)
        if (status == BluetoothGatt.GATT_SUCCESS) {
                onMtuOption?.success?.invoke()
        } else {
                onMtuOption?.fail?.invoke(
                    object : UTSJSONObject() {
                            // A fixed code of 400 is reported instead of the GATT status; status
                            // and mtu are only logged.
                            var code: Number = 400
                            var msg = "请求失败"
                    })
        console.log(status, mtu)
        }
    }
}
