/*
 * Option types for the BLE module that MyBlueTooth serves: init, scan and stop, GATT connect and
 * disconnect, writes, notifications, MTU and close. Each Kotlin class holds typed lambdas that
 * MyBlueTooth calls directly. Its ...JSONObject twin carries the same fields as UTSCallback values
 * for calls from JavaScript. Failures built by MyBlueTooth's error helper arrive as a
 * UTSJSONObject with code and msg, while close, disconnect and stop failures get only a message
 * string.
 */
package uts.sdk.modules.tordenixNotify

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * Neither callback gets an argument: success means the adapter exists and is switched on, and fail
 * covers both a missing adapter and one that is off.
 */
open class initOption(val success: (() -> Unit)? = null, val fail: (() -> Unit)? = null)

open class closeOption(val success: (() -> Unit)? = null, val fail: ((res: String) -> Unit)? = null)

/** success gets the UUIDs of the device's services once they are discovered. */
open class connectOption(
    val deviceId: String,
    val success: ((services: UTSArray<String>) -> Unit)? = null,
    val fail: ((res: UTSJSONObject) -> Unit)? = null)

open class disOption(
    val success: (() -> Unit)? = null,
    val fail: ((res: String) -> Unit)? = null,
    val complete: (() -> Unit)? = null)

/** value is hex; writeType is Android's characteristic write type. */
open class writeOption(
    val value: String,
    val serviceId: String,
    val characteristicId: String,
    val writeType: Number,
    val success: (() -> Unit)? = null,
    val fail: ((res: UTSJSONObject) -> Unit)? = null,
    val complete: (() -> Unit)? = null)

/**
 * success gets notify back, so the same call serves both to enable and to disable notifications.
 */
open class notifyOption(
    val serviceId: String,
    val characteristicId: String,
    val notify: Boolean,
    val success: ((res: Boolean) -> Unit)? = null,
    val fail: ((res: UTSJSONObject) -> Unit)? = null,
    val complete: (() -> Unit)? = null)

/**
 * scanDevice is the one required callback and gets a {deviceId, name, rssi} object for each scan
 * result, while fail gets Android's ScanCallback error code.
 */
open class scannOption(
    val success: (() -> Unit)? = null,
    val fail: ((code: Int) -> Unit)? = null,
    val scanDevice: (device: UTSJSONObject) -> Unit)

open class stopOption(val success: (() -> Unit)? = null, val fail: ((res: String) -> Unit)? = null)

/**
 * value is the MTU to ask for and is passed to requestMtu as an Int.
 */
open class mtuOption(
    val deviceId: String,
    val value: Number,
    val success: (() -> Unit)? = null,
    val fail: ((err: UTSJSONObject) -> Unit)? = null)

open class initOptionJSONObject(val success: UTSCallback? = null, val fail: UTSCallback? = null) : UTSJSONObject()

open class closeOptionJSONObject(val success: UTSCallback? = null, val fail: UTSCallback? = null) : UTSJSONObject()

open class connectOptionJSONObject(val deviceId: String, val success: UTSCallback? = null, val fail: UTSCallback? = null) : UTSJSONObject()

open class disOptionJSONObject(val success: UTSCallback? = null, val fail: UTSCallback? = null, val complete: UTSCallback? = null) : UTSJSONObject()

open class writeOptionJSONObject(
    val value: String,
    val serviceId: String,
    val characteristicId: String,
    val writeType: Number,
    val success: UTSCallback? = null,
    val fail: UTSCallback? = null,
    val complete: UTSCallback? = null) : UTSJSONObject()

open class notifyOptionJSONObject(
    val serviceId: String,
    val characteristicId: String,
    val notify: Boolean,
    val success: UTSCallback? = null,
    val fail: UTSCallback? = null,
    val complete: UTSCallback? = null) : UTSJSONObject()

open class scannOptionJSONObject(val success: UTSCallback? = null, val fail: UTSCallback? = null, val scanDevice: UTSCallback) : UTSJSONObject()

open class stopOptionJSONObject(val success: UTSCallback? = null, val fail: UTSCallback? = null) : UTSJSONObject()

open class mtuOptionJSONObject(val deviceId: String, val value: Number, val success: UTSCallback? = null, val fail: UTSCallback? = null) : UTSJSONObject()
