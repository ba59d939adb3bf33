/*
 * Bluetooth control module: one shared MyBlueTooth instance plus top-level callback slots, with a
 * JS-facing layer whose ByJs functions turn JSON option objects into typed options and pass them
 * to the plain functions, which call the instance. onInitBletooth must run first, because every
 * other call that needs the instance returns silently while it is null, and no success or fail
 * callback fires. The listener functions only store their lambda in a top-level variable and never
 * call it here, so a newer registration replaces the older one.
 */
package uts.sdk.modules.tordenixNotify

import android.app.Activity

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * Read once when the file's top-level values are first initialized, so it may stay null if no
 * activity exists at that moment.
 */
val activity: Activity? = UTSAndroid.getUniActivity();


/// 当前使用的蓝牙实例
var myBlueTooth: MyBlueTooth? = null;
/**
 * Creates the instance only on the first call; later calls reuse it but still run init with the
 * new option.
 */
fun onInitBletooth(option: initOption) {
    if (myBlueTooth == null) {
        myBlueTooth = MyBlueTooth();
    }
    myBlueTooth?.init(option);
}

fun onCloseBletooth(option: closeOption) {
    if (myBlueTooth == null) {
        return;
    }
    myBlueTooth?.closeBle(option);
}

fun onDeviceConnect(option: connectOption) {
    if (myBlueTooth == null) {
        return;
    }
    // Stored before connectGatt is called, so the top-level connectSuccessOption already holds
    // this request when the connection starts.
    connectSuccessOption = option;
    myBlueTooth?.connectGatt(option);

}

fun onDisConnect(option: disOption) {
    if (myBlueTooth == null) {
        return;
    }
    myBlueTooth?.disConnectBle(option);
    // Cleared after disconnecting, so a listener set through onListerNotify is dropped and must be
    // registered again for the next connection.
    onNotifyCallback = null;
}

var onListerStateCallback: ((isConnect: Boolean) -> Unit)? = null;
/// 设备状态变化监听
fun onListerConnectState(stateCallback: (isConnect: Boolean) -> Unit) {
    onListerStateCallback = stateCallback;
}

/// 写入数据
fun onWriteValue(option: writeOption) {
    if (myBlueTooth == null) {
        return;
    }
    myBlueTooth?.writeValue(option);
}

/// 开启或者关闭监听
fun onOpenNotify(option: notifyOption) {
    if (myBlueTooth == null) {
        return;
    }
    myBlueTooth?.openNotify(option);
}

var onNotifyCallback: ((isOpen: Boolean) -> Unit)? = null;
/// 监听设备打开或者关闭监听回调
fun onListerNotify(notifyCallback: (isOpen: Boolean) -> Unit) {
    onNotifyCallback = notifyCallback;
}

var onListerCallback: ((array: ByteArray) -> Unit)? = null;
/// 监听对方设备传过来的数据
fun onListerValueChange(listerCallback: (array: ByteArray) -> Unit) {
    onListerCallback = listerCallback;
}

/// 开启扫描
fun onStartScanning(option: scannOption) {
    if (myBlueTooth == null) {
        return;
    }
    myBlueTooth?.startScanning(option);
}

/// 关闭扫描
fun onStopScanning(option: stopOption) {
    if (myBlueTooth == null) {
        return;
    }
    myBlueTooth?.stopScanning(option);
}

/// 设置MTU
fun setMtu(option: mtuOption) {
    if (myBlueTooth == null) {
        return;
    }
    myBlueTooth?.setMtu(option);
}
var onMtuOption: mtuOption? = null;
var connectSuccessOption: connectOption? = null;



/**
 * Convert a Hexadecimal String to Byte Array
 * @param hex
 * The Hex String to convert
 * @return byte[] Converted Array of Bytes
 */
fun hexStringToByteArray(hex: String): ByteArray {
    // Integer division drops a trailing odd character, and each pair is parsed as base 16, so
    // "0aFF" gives [10, -1] because toByte wraps 255 to -1; a non-hex pair makes toInt throw
    // NumberFormatException.
    val bs = ByteArray(hex.length / 2);
    for (index in bs.indices) {
        bs[index] = hex.substring(index * 2, index * 2 + 2).toInt(16).toByte();
    }
    return bs;
};


/// 方法对JS导出的接口
/// 初始化蓝牙
fun onInitBletoothByJs(option: initOptionJSONObject) {
    // The JSON callbacks are optional, so each is called with ?.invoke, and a missing success or
    // fail is simply skipped.
    onInitBletooth(initOption({
        option.success?.invoke();
    }, {
        option.fail?.invoke();
    }));
};

fun onCloseBletoothByJs(option: closeOptionJSONObject) {
    onCloseBletooth(closeOption({
        option.success?.invoke();
    }, { res: String ->
        option.fail?.invoke(res);
    }));
};

fun onDeviceConnectByJs(option: connectOptionJSONObject) {
    // The device id is passed through unchanged, and the service list from a successful connection
    // reaches JS as a UTSArray of strings.
    onDeviceConnect(connectOption(option.deviceId, { services: UTSArray<String> ->
        option.success?.invoke(services);
    }, { res: UTSJSONObject ->
        option.fail?.invoke(res);
    }));
};

fun onDisConnectByJs(option: disOptionJSONObject) {
    onDisConnect(disOption({
        option.success?.invoke();
    }, { res: String ->
        option.fail?.invoke(res);
    }, {
        option.complete?.invoke();
    }));
};

/// 设备状态变化监听
fun onListerConnectStateByJs(stateCallback: UTSCallback) {
    // The Kotlin lambda is cached in fnJS on the first call and reused afterwards, so the same
    // UTSCallback always maps to the same lambda; the cast is needed because fnJS is not typed as
    // a function of Boolean.
    onListerConnectState((if (stateCallback.fnJS != null) stateCallback.fnJS else {
        stateCallback.fnJS = { res: Boolean ->
            stateCallback.invoke(res);
        };
        stateCallback.fnJS;
    }) as ((res: Boolean)->Unit));
};

/// 写入数据
fun onWriteValueByJs(option: writeOptionJSONObject) {
    // The arguments are passed by position, so their order must match the writeOption constructor.
    onWriteValue(writeOption(
        /**
         * 写入内容
         */
        option.value,
        /**
         * 服务id
         */
        option.serviceId,
        /**
         * 特征id
         */
        option.characteristicId,
        /**
         * 写入方式
         */
        option.writeType,
        {
            option.success?.invoke();
        },
        { res: UTSJSONObject ->
            option.fail?.invoke(res);
        },
        {
            option.complete?.invoke();
        }));
};

/// 开启或者关闭监听
fun onOpenNotifyByJs(option: notifyOptionJSONObject) {
    onOpenNotify(notifyOption(
        /**
         * 服务id
         */
        option.serviceId,
        /**
         * 特征id
         */
        option.characteristicId,
        /**
         * 是否开启监听
         */
        option.notify,
        { res: Boolean ->
            option.success?.invoke(res);
        },
        { res: UTSJSONObject ->
            option.fail?.invoke(res);
        },
        {
            option.complete?.invoke();
        }));
};

/// 监听设备打开或者关闭监听回调
fun onListerNotifyByJs(notifyCallback: UTSCallback) {
    onListerNotify((if (notifyCallback.fnJS != null) notifyCallback.fnJS else {
        notifyCallback.fnJS = { res: Boolean ->
            notifyCallback.invoke(res);
        };
        notifyCallback.fnJS;
    }) as ((res: Boolean)->Unit));
};

/// 监听对方设备传过来的数据
fun onListerValueChangeByJs(listerCallback: UTSCallback) {
    onListerValueChange((if (listerCallback.fnJS != null) listerCallback.fnJS else {
        // Same caching as the state listener, but the lambda takes the raw ByteArray received from
        // the device.
        listerCallback.fnJS = { res: ByteArray ->
            listerCallback.invoke(res);
        };
        listerCallback.fnJS;
    }) as ((res: ByteArray)->Unit));
};

/// 开启扫描
fun onStartScanningByJs(option: scannOptionJSONObject) {
    onStartScanning(scannOption({
        option.success?.invoke();
    }, { code: Int ->
        option.fail?.invoke(code);
    }, { res: UTSJSONObject ->
        option.scanDevice.invoke(res);
    }));
};

/// 关闭扫描
fun onStopScanningByJs(option : stopOptionJSONObject) {
    onStopScanning(stopOption({
        option.success?.invoke();
    }, { res: String ->
        option.fail?.invoke(res);
    }));
};

/// 设置MTU
fun setMtuByJs(option : mtuOptionJSONObject) {
    // The device id and MTU value are passed through unchanged, and errors reach JS as a
    // UTSJSONObject.
    setMtu(mtuOption(option.deviceId, option.value, {
        option.success?.invoke();
    }, { err: UTSJSONObject ->
        option.fail?.invoke(err);
    }));
};
