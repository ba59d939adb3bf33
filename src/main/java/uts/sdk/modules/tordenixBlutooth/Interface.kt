/*
 * Option and result types for the classic Bluetooth module. Each job comes twice: once as a class
 * with typed Kotlin lambdas, and once as a ...JSONObject class holding UTSCallback values, which
 * is what the ...ByJs functions take when JavaScript calls in. Every success, fail and complete
 * slot is optional; only deviceId and code must be given. Results reach success either as
 * successProps or as plain UTSJSONObject and UTSArray values.
 */
package uts.sdk.modules.tordenixBlutooth

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * code is 0 on success, and checkPermission also fills permission with the names of the granted
 * permissions.
 */
open class successProps(val code: Number, val message: String, val permission: UTSArray<String>? = null) : UTSJSONObject()

/**
 * Unlike successProps, code here is a String, so a failure compares against values such as "10001"
 * rather than numbers.
 */
open class failProps(val code: String, val message: String) : UTSJSONObject()

/** A discovered device, under the keys that getConnectDevice gives. */
open class deviceInfo(val deviceName: String?, val deviceId: String) : UTSJSONObject()

open class OpenBluetoothAdapterOptions(
	val success: ((res: successProps) -> Unit)? = null,
	val fail: ((err: failProps) -> Unit)? = null,
	val complete: (() -> Unit)? = null)

/**
 * success gets one entry per bonded device, each with deviceId, deviceName, isConnected and
 * isActive, as TordenixBluetoothTest reads them.
 */
open class getBondDevices(
	val success: ((devices: UTSArray<Any>) -> Unit)? = null,
	val fail: ((err: UTSJSONObject) -> Unit)? = null,
	val complete: (() -> Unit)? = null)

open class DeviceFoundOptions(
	val success: ((device: deviceInfo) -> Unit)? = null,
	val fail: (() -> Unit)? = null,
	val complete: (() -> Unit)? = null)

open class unRegisterOption(
	val success: ((res: UTSJSONObject) -> Unit)? = null,
	val fail: ((err: Any) -> Unit)? = null,
	val complete: (() -> Unit)? = null)

/**
 * deviceId is a MAC address such as 00:11:22:33:AA:BB, and the tests use the same options for
 * RFCOMM, A2DP and headset calls.
 */
open class deviceConnect(
	val deviceId: String,
	val success: ((res: Any) -> Unit)? = null,
	val fail: ((err: Any) -> Unit)? = null,
	val complete: (() -> Unit)? = null)

open class deviceDisConnect(
	val success: ((res: UTSJSONObject) -> Unit)? = null,
	val fail: ((err: Any) -> Unit)? = null,
	val complete: (() -> Unit)? = null)

/** code is the hex string to send. */
open class writeToDeviceOption(
	val code: String,
	val success: ((res: UTSJSONObject) -> Unit)? = null,
	val fail: ((err: Any) -> Unit)? = null,
	val complete: (() -> Unit)? = null)

open class OpenBluetoothAdapterOptionsJSONObject(val success: UTSCallback? = null, val fail: UTSCallback? = null, val complete: UTSCallback? = null) : UTSJSONObject()

open class getBondDevicesJSONObject(val success: UTSCallback? = null, val fail: UTSCallback? = null, val complete: UTSCallback? = null) : UTSJSONObject()

open class DeviceFoundOptionsJSONObject(val success: UTSCallback? = null, val fail: UTSCallback? = null, val complete: UTSCallback? = null) : UTSJSONObject()

open class unRegisterOptionJSONObject(val success: UTSCallback? = null, val fail: UTSCallback? = null, val complete: UTSCallback? = null) : UTSJSONObject()

open class deviceConnectJSONObject(val deviceId: String, val success: UTSCallback? = null, val fail: UTSCallback? = null, val complete: UTSCallback? = null) : UTSJSONObject()

open class deviceDisConnectJSONObject(val success: UTSCallback? = null, val fail: UTSCallback? = null, val complete: UTSCallback? = null) : UTSJSONObject()

open class writeToDeviceOptionJSONObject(val code: String, val success: UTSCallback? = null, val fail: UTSCallback? = null, val complete: UTSCallback? = null) : UTSJSONObject()
