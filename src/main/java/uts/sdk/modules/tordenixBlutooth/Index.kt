/*
 * Exposes Bluetooth operations to a JavaScript layer as top-level functions that forward to one
 * shared TordenixBluetooth instance, created lazily. Each ...ByJs function wraps the JSON-object
 * options from JS in a typed options object whose success, fail and complete lambdas pass results
 * straight back to the JS callbacks, then calls its typed counterpart. openBluetoothAdapter must
 * run first: it creates the shared instance, and every other device call uses a safe call on it,
 * so before that those calls do nothing and no callback fires. Also holds hex/byte conversion
 * helpers and a location-permission check that reports code 0, "10002" or "10003".
 */
package uts.sdk.modules.tordenixBlutooth

import android.content.Context
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.utsArrayOf
import java.lang.reflect.InvocationTargetException

/**
 * Within this file this flag is only ever set to false, by onCloseCharacteristicValueChange.
 */
var receivingCharacteristicValue: Boolean = false
val context: Context? = UTSAndroid.getAppContext()
/**
 * Stays null until openBluetoothAdapter runs, and after that the same instance is reused.
 */
var tordenixBluetooth: TordenixBluetooth? = null
fun checkPermission(options: OpenBluetoothAdapterOptions) {
	val permission = utsArrayOf<String>("android.permission.ACCESS_FINE_LOCATION");
	// When the permission is already granted, success gets the requested permission at once.
	// getUniActivity() must be non-null here or this throws.
	if (!UTSAndroid.checkSystemPermissionGranted(UTSAndroid.getUniActivity()!!, permission)) {
		// The first lambda runs with the grant result. The second runs on denial and is the only
		// place code "10003" comes from.
		UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, permission, { grantAll, grantedList ->
			if (grantAll) {
				options.success?.invoke(
					successProps(
						code = 0,
						message = "success",
						permission = permission
					)
				);
			} else {
				// A partial grant still counts as success if fine location is among the granted
				// permissions. In that case success reports grantedList rather than the requested
				// array.
				if (grantedList.includes("android.permission.ACCESS_FINE_LOCATION")) {
					options.success?.invoke(
						successProps(
							code = 0,
							message = "success",
							permission = grantedList
						)
					);
				} else {
					options.fail?.invoke(
						failProps(
							code = "10002",
							message = "The user has denied Bluetooth permissions"
						)
					);
				}
			}
		}, { doNotAskAgain, _ ->
			if (doNotAskAgain) {
				// Only reached when doNotAskAgain is true. A denial that may still be asked again
				// gets no callback from this lambda.
				options.fail?.invoke(
					failProps(
						code = "10003",
						message = "The user has denied Bluetooth permissions and chosen not to be asked again"
					)
				);
			}
		});
	} else {
		options.success?.invoke(
			successProps(
				code = 0,
				message = "success",
				permission = permission
			)
		);
	}
}

/**
 * Starts as a no-op. Only one listener is held, so each onCharacteristicValueChange call replaces
 * the previous one.
 */
var myCallback: ((res: String) -> Unit) = { res ->

}
/**
 * Expects an even-length string of hex digits. Each pair of characters becomes one byte, high
 * nibble first, so the result has len / 2 bytes.
 */
fun hexStringToByteArray(hexString: String): ByteArray {
	val len = hexString.length;
	val data = ByteArray(len / 2)
	var i = 0
	while (i < len) {
		// Example "1A": digit('1') = 1, shifted left by 4 gives 16, plus digit('A') = 10 gives 26,
		// stored as byte 0x1A. "FF" gives 255, which toByte stores as -1.
		data[i / 2] = ((Character.digit(hexString[i], 16) shl 4) + Character.digit(
			hexString[i + 1],
			16
		)).toByte()
		i += 2
	}
	return data
}

/**
 * Converts only the first len bytes to uppercase hex. A len larger than bytes.size makes
 * copyOfRange throw.
 */
fun ByteArrayToHexString(bytes: ByteArray, len: Int): String {
	val hexArray = "0123456789ABCDEF".toCharArray();
	val bytes1 = bytes.copyOfRange(0, len)
	val hexChars = CharArray(bytes1.size * 2)
	var j = 0
	var v: Int
	while (j < bytes1.size) {
		// Masking with 0xFF undoes sign extension, so byte -1 becomes 255 and maps to "FF" instead
		// of a negative index.
		v = bytes1[j].toInt() and 0xFF
		// ushr(4) picks the high nibble and `and 0x0F` the low one. For 0x3C that is '3' then 'C'.
		hexChars[j * 2] = hexArray[v.ushr(4)]
		hexChars[j * 2 + 1] = hexArray[v and 0x0F]
		j++
	}
	return String(hexChars);
}

fun onCharacteristicValueChange(callback: ((res: String) -> Unit)) {
	myCallback = callback;
}

/**
 * Clears the flag and reports {status: "OK"}. complete runs after either success or fail. With
 * null options only the flag is cleared.
 */
fun onCloseCharacteristicValueChange(options: unRegisterOption?) {
	try {
		receivingCharacteristicValue = false


	   if(options != null) options?.success?.invoke(
			
				object : UTSJSONObject() {
					var status = "OK"
				}
			
		)
	} catch (e: Throwable) {
	  if(options != null) options?.fail?.invoke(e);
	
   }

  if(options != null) options?.complete?.invoke();
}

/**
 * Creates the shared instance on the first call, so every later call reuses the same instance.
 */
fun openBluetoothAdapter(options: OpenBluetoothAdapterOptions) {
	if (tordenixBluetooth == null) {
		tordenixBluetooth = TordenixBluetooth()
	}
	tordenixBluetooth?.openBluetoothAdapter(options)
}

/**
 * The checked reflection exceptions are declared for Java callers. If no adapter has been opened,
 * the call does nothing.
 */
@Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
fun getConnectDevice(options: getBondDevices?) {
	tordenixBluetooth?.onGetBondDevice(options)
}


fun onStartDiscovery(options: OpenBluetoothAdapterOptions?){
	tordenixBluetooth?.onStartDiscovery(options)
}


fun onBluetoothDeviceValueChange(options: DeviceFoundOptions?){
	tordenixBluetooth?.onBluetoothDeviceFound(options)
}
 

fun onBluetoothStatusChange(callback:((res:Any)->Unit)?){
	tordenixBluetooth?.onBluetoothAdapterChange(callback)
}

fun onUnRegisterListener(options: unRegisterOption?){
	tordenixBluetooth?.onUnRegisterListener(options)
}

// 连接设备
fun onCreateDeviceConnection(options:deviceConnect){
	tordenixBluetooth?.onCreateDeviceConnection(options)
}

// 断开连接
fun onDeviceDisConnection(options:deviceDisConnect){
	tordenixBluetooth?.onDeviceDisConnection(options)
}

// 连接A2DP
fun onCreateDeviceA2dp(options:deviceConnect){
	tordenixBluetooth?.onCreateDeviceA2dp(options)
}

// 断开A2DP连接
fun onDisconnectA2dp(options:deviceConnect){
	tordenixBluetooth?.onDisconnectA2dp(options)
}

// 断开Headset连接
fun onDisconnectHeadset(options:deviceConnect){
	tordenixBluetooth?.onDisconnectHeadset(options)
}

// 写入数据
fun onWritedataToDevice(options:writeToDeviceOption?){
	tordenixBluetooth?.onWritedataToDevice(options)
}

/**
 * Relays the permission result unchanged to the JS callbacks.
 */
fun checkPermissionByJs(options: OpenBluetoothAdapterOptionsJSONObject) {
	checkPermission(OpenBluetoothAdapterOptions(
		success = { res ->
			options.success?.invoke(res);
		},
		fail = { err ->
			options.fail?.invoke(err);
		},
		complete = {
			options.complete?.invoke();
		}
	))
}
/**
 * Caches the wrapper in callback.fnJS, so registering the same UTSCallback again reuses one
 * lambda. The first time, it stores a lambda that forwards the string to callback.invoke.
 */
fun onCharacteristicValueChangeByJs(callback: UTSCallback) {
	val myFunction = if (callback.fnJS != null) callback.fnJS else {
		callback.fnJS = { res: String -> callback.invoke(res) };
		callback.fnJS
	}
	// Unchecked cast of the cached fnJS to the String listener type expected by
	// onCharacteristicValueChange.
	onCharacteristicValueChange(myFunction as ((res: String) -> Unit))
}
/**
 * Null JS options become null, so closing then only clears the flag and fires no callbacks.
 */
fun onCloseCharacteristicValueChangeByJs(options: unRegisterOptionJSONObject?) { 
	onCloseCharacteristicValueChange(
		if(options!=null) unRegisterOption(
		success = { res ->
			options.success?.invoke(res);
		},
		fail = { err ->
			options.fail?.invoke(err);
		},
		complete = {
			options.complete?.invoke();
		}
	) else null)
}
fun openBluetoothAdapterByJs(options: OpenBluetoothAdapterOptionsJSONObject) {
	openBluetoothAdapter(OpenBluetoothAdapterOptions(
		success = { res ->
			options.success?.invoke(res);
		},
		fail = { err ->
			options.fail?.invoke(err);
		},
		complete = {
			options.complete?.invoke();
		}
	))
}

@Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
fun getConnectDeviceByJs(options: getBondDevicesJSONObject?) {
	// Null options are passed on as null rather than wrapped.
	getConnectDevice(
		if(options!=null) getBondDevices(
		success = { devices ->
			options.success?.invoke(devices);
		},
		fail = { err ->
			options.fail?.invoke(err);
		},
		complete = {
			options.complete?.invoke();
		}
	) else null)
}

fun onStartDiscoveryByJs(options: OpenBluetoothAdapterOptionsJSONObject?) {
	onStartDiscovery(
		if(options!=null) OpenBluetoothAdapterOptions(
			success = { res ->
				options.success?.invoke(res);
			},
			fail = { err ->
				options.fail?.invoke(err);
			},
			complete = {
				options.complete?.invoke();
			}
		) else null)
	
}

/**
 * Unlike the other wrappers, fail here takes no argument and relays none.
 */
fun onBluetoothDeviceValueChangeByJs(options: DeviceFoundOptionsJSONObject?) {
	onBluetoothDeviceValueChange(
		if(options!=null) DeviceFoundOptions(
			success = { deviceinfo ->
				options.success?.invoke(deviceinfo);
			},
			fail = {
				options.fail?.invoke();
			},
			complete = {
				options.complete?.invoke();
			}
		) else null)
}

/**
 * A null callback is passed on as null. Otherwise fnJS is cached the same way as for the
 * characteristic listener, but typed for Any.
 */
fun onBluetoothStatusChangeByJs(callback: UTSCallback?) {
	val myFunction = if(callback == null ) null else ((if (callback.fnJS != null) callback.fnJS else {
		callback.fnJS = { res: Any -> callback.invoke(res) };
		callback.fnJS
	}) as ((res: Any) -> Unit))
	onBluetoothStatusChange(myFunction)
}

fun onUnRegisterListenerByJs( options:unRegisterOptionJSONObject?) { 
	onUnRegisterListener(
		if(options!=null) unRegisterOption(
			success = { res ->
				options.success?.invoke(res);
			},
			fail = { err ->
				options.fail?.invoke(err);
			},
			complete = {
				options.complete?.invoke();
			}
		) else null)
	
}

/**
 * Only this wrapper and the A2DP and headset wrappers copy deviceId into the typed options.
 */
fun onCreateDeviceConnectionByJs(options:deviceConnectJSONObject){
	onCreateDeviceConnection(deviceConnect(
		deviceId = options.deviceId,
		success = { res ->
			options.success?.invoke(res);
		},
		fail = { err ->
			options.fail?.invoke(err);
		},
		complete = {
			options.complete?.invoke();
		}
	))
	
}

/**
 * deviceDisConnect is built without a deviceId, so only the callbacks are carried over.
 */
fun onDeviceDisConnectionByJs(options:deviceDisConnectJSONObject){
	onDeviceDisConnection(deviceDisConnect(
		success = { res ->
			options.success?.invoke(res);
		},
		fail = { err ->
			options.fail?.invoke(err);
		},
		complete = {
			options.complete?.invoke();
		}
	))
	
}

// 连接A2DP
fun onCreateDeviceA2dpByJs(options:deviceConnectJSONObject) { 
	onCreateDeviceA2dp(deviceConnect(
		deviceId = options.deviceId,
		success = { res ->
			options.success?.invoke(res);
		},
		fail = { err ->
			options.fail?.invoke(err);
		},
		complete = {
			options.complete?.invoke();
		}
	))
}

fun onDisconnectA2dpByJs(options:deviceConnectJSONObject){
	onDisconnectA2dp(deviceConnect(
		deviceId = options.deviceId,
		success = { res ->
			options.success?.invoke(res);
		},
		fail = { err ->
			options.fail?.invoke(err);
		},
		complete = {
			options.complete?.invoke();
		}
	))
}

fun onDisconnectHeadsetByJs(options:deviceConnectJSONObject){
	onDisconnectHeadset(deviceConnect(
		deviceId = options.deviceId,
		success = { res ->
			options.success?.invoke(res);
		},
		fail = { err ->
			options.fail?.invoke(err);
		},
		complete = {
			options.complete?.invoke();
		}
	))
}

/**
 * Copies options.code into the write options along with the callbacks. Null options pass null.
 */
fun onWritedataToDeviceByJs(options: writeToDeviceOptionJSONObject?){
	onWritedataToDevice(
		if(options!=null) writeToDeviceOption(
		code = options.code,
		success = { res ->
			options.success?.invoke(res);
		},
		fail = { err ->
			options.fail?.invoke(err);
		},
		complete = {
			options.complete?.invoke();
		}
	)else null)
}
