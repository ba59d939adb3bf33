/*
 * Wraps Android classic Bluetooth for UTS callers: it finds the adapter, lists bonded devices with
 * their link and media-audio state, scans, opens an RFCOMM socket, writes over it, and connects or
 * disconnects the A2DP and headset profiles. Results go back through each option object's success,
 * fail and complete callbacks. openBluetoothAdapter must run first, since the other methods read
 * bluetoothAdapter and several dereference it with !!. The socket opened by
 * onCreateDeviceConnection is kept in mmSocket and shared by onWritedataToDevice and
 * onDeviceDisConnection, and remoteDevice is reused across calls for the same address. Two
 * broadcast receivers, one for scan events and one for link changes, are kept in fields so that
 * registering again replaces them and onUnRegisterListener can drop both.
 */
package uts.sdk.modules.tordenixBlutooth

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager

import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.minus
import io.dcloud.uts.resolveUTSKeyIterator
import io.dcloud.uts.utsArrayOf

import java.util.UUID

open class TordenixBluetooth {
    /**
     * Null until openBluetoothAdapter runs, and it stays null on hardware without Bluetooth; the
     * methods that use !! on it throw in that case.
     */
    open var bluetoothAdapter: BluetoothAdapter? = null;

    /**
     * Kept so the scan receiver reads the callbacks from the latest onBluetoothDeviceFound call.
     */
    open var deviceFoundOptions: DeviceFoundOptions? = null;

    /**
     * Cached target of the connect and profile calls; it is replaced only when a call names a
     * different address.
     */
    open var remoteDevice: BluetoothDevice? = null;

    open var mConnectThread: ConnectThread? = null;

    open var mConnectedThread: ConnectedThread? = null;

    /**
     * RFCOMM socket shared by connect, write and disconnect; null before any connect and after a
     * disconnect, which write reports as "socket closed".
     */
    open var mmSocket: BluetoothSocket? = null;

    /**
     * Its success callback receives the ACL-connected events seen by the scan receiver.
     */
    open var connectOption:deviceConnect? = null

    /**
     * Receiver for onBluetoothDeviceFound; the next field holds the one for
     * onBluetoothAdapterChange.
     */
    open var broadcastReceiver:MyBroadcastReceiver?=null;
    open var adapterChangeReceiver:MyBroadcastReceiver?=null;

    /**
     * Last proxies obtained from getProfileProxy, used for the reflective connect and disconnect
     * calls.
     */
    open var mBluetoothA2dp:BluetoothA2dp?=null;
    open var mBluetoothHeadset:BluetoothHeadset?=null;
    open fun openBluetoothAdapter(options: OpenBluetoothAdapterOptions) {
        // getDefaultAdapter returns null on hardware without Bluetooth; an adapter that is present
        // but switched off still counts as success below.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The permission check reports only a denial; success and complete below tell of the adapter.
        checkPermission(OpenBluetoothAdapterOptions(fail = options.fail))

        if (bluetoothAdapter != null) {

            options.success?.invoke(successProps(0, "success"))

        } else {
            options.fail?.invoke(failProps("10001", "No Bluetooth adapter"))

        }


        // complete runs on both outcomes, after success or fail.
        options.complete?.invoke()

    }
    /**
     * Reports every bonded device as an object with deviceId (the MAC address), deviceName (which
     * may be null), isConnected and isActive; with no adapter only fail and complete run.
     */
    open fun onGetBondDevice(options: getBondDevices?){
        if (bluetoothAdapter == null){
            options?.fail?.invoke(object:UTSJSONObject(){
                var errorCode:String = "10001"
                var errorMessage:String = "No Bluetooth adapter"
            })
        }else{
            val deviceList = bluetoothAdapter!!.bondedDevices
            // context is dereferenced with !!, so it must be set before this call.
            val audioManager = context!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            var foundDevices:UTSArray<Any> = UTSArray<Any>()
            for (device in resolveUTSKeyIterator(deviceList)) {
                val deviceName: String? = device.name
                val address = device.address
                // isConnected is not public API on BluetoothDevice, so it is called by reflection;
                // an exception here leaves the method before success or complete.
                val isConnected = BluetoothDevice::class.java.getMethod("isConnected").invoke(device);
                var isAudioDevice = isActiveAudioDevice(audioManager, device)
                foundDevices.push(UTSJSONObject(Map<String, Any?>(utsArrayOf(utsArrayOf("deviceId", address),
                utsArrayOf("deviceName", deviceName),
                utsArrayOf("isConnected", isConnected),
                utsArrayOf("isActive", isAudioDevice)))))
            }

            // An empty bonded set still goes to success, as an empty array.
            options?.success?.invoke(foundDevices)

        }
        options?.complete?.invoke();
    }
    /**
     * True only when an output route of type Bluetooth A2DP has the same address, so a bonded
     * device that is not routed for media audio gives false.
     */
    open fun isActiveAudioDevice(audioManager: AudioManager, device: BluetoothDevice): Boolean {
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        for (audioDevice in resolveUTSKeyIterator(devices)) {
            if (audioDevice.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP &&
                audioDevice.address == device.address) {
                return true
            }
        }
        return false
    }
    //开启搜索
    open fun onStartDiscovery(options: OpenBluetoothAdapterOptions?) {
        // Fails without touching discovery when openBluetoothAdapter found no adapter.
        if (bluetoothAdapter == null) {
            options?.fail?.invoke(failProps("10001", "No Bluetooth adapter"));
            return
        }
        // A scan already running is cancelled so that startDiscovery begins it afresh.
        if (bluetoothAdapter != null && bluetoothAdapter!!.isDiscovering) {
            bluetoothAdapter?.cancelDiscovery();
        }
        // Only the start of the scan is reported here; each found device reaches the callbacks set
        // by onBluetoothDeviceFound.
        val result = bluetoothAdapter?.startDiscovery();
        // startDiscovery returns false when the scan can't start, as with Bluetooth off.
        if (result != true) {
            options?.fail?.invoke(failProps("10001", "No Bluetooth adapter"))
        } else {
            options?.success?.invoke(successProps(0, "success"))
        }
    }
    //监听搜索事件
    open fun onBluetoothDeviceFound(options: DeviceFoundOptions?) {
        // The cast throws when options is null, so a listener object must be passed.
        deviceFoundOptions = options as DeviceFoundOptions;

        // Seven actions are registered, but the receiver below acts only on ACTION_FOUND and
        // ACTION_ACL_CONNECTED; the rest are only logged.
        var filter = IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // A listener registered before is replaced, so its receiver is unregistered first.
        if (broadcastReceiver != null) context?.unregisterReceiver(broadcastReceiver);
        broadcastReceiver = MyBroadcastReceiver({ action: String, intent: Intent ->
                console.log(action)

                // Adapter-level actions such as ACTION_DISCOVERY_STARTED carry no EXTRA_DEVICE, so
                // device can be null.
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE);
                if (action == BluetoothDevice.ACTION_FOUND) {
                    if (device != null) {
                        val deviceName = device.name;
                        val deviceAddress = device.address;
                        // No deduplication is done, so each ACTION_FOUND broadcast for a device is
                        // passed on.
                        deviceFoundOptions?.success?.invoke(deviceInfo(deviceName, deviceAddress));
                    }
                }
                if(action == BluetoothDevice.ACTION_ACL_CONNECTED){
                    if(device != null){
                        // Any ACL link that comes up while this receiver is registered is reported
                        // with the BluetoothDevice object itself, whether or not
                        // onCreateDeviceConnection started it.
                        connectOption?.success?.invoke(UTSJSONObject(Map<String, Any?>(utsArrayOf(utsArrayOf("code", 0),
                            utsArrayOf("status", "ok"),
                            utsArrayOf("device", device)))));

                    }
                }

        });
        context?.registerReceiver(broadcastReceiver, filter);
    }


    //销毁取消广播事件
    open fun onUnRegisterListener(option: unRegisterOption?) {

        try {
            // Both listeners' receivers are unregistered. unregisterReceiver throws
            // IllegalArgumentException when neither is registered; that exception is passed to fail.
            if (adapterChangeReceiver != null) context?.unregisterReceiver(adapterChangeReceiver);
            if (broadcastReceiver != null || adapterChangeReceiver == null) context?.unregisterReceiver(broadcastReceiver);
            // Both fields are cleared, so a later listener call registers anew without
            // unregistering a dropped receiver.
            broadcastReceiver = null;
            adapterChangeReceiver = null;
            option?.success?.invoke(object:UTSJSONObject(){
                var status:String ="OK"
            })
        } catch (e: Throwable) {
            option?.fail?.invoke(e)
        }
        option?.complete?.invoke();
    }

    //连接设备
    open fun onCreateDeviceConnection(option: deviceConnect) {
        // remoteDevice is kept while the deviceId stays the same.
        if(remoteDevice?.address != option.deviceId){
            // Needs the adapter; getRemoteDevice throws IllegalArgumentException for a malformed
            // address, and that leaves this method before complete.
            remoteDevice = bluetoothAdapter!!.getRemoteDevice(option.deviceId)
        }
        // createBond only starts pairing and returns at once, so the socket connect below does not
        // wait for the bond to finish.
        if(remoteDevice?.bondState != BluetoothDevice.BOND_BONDED){
            remoteDevice?.createBond();
        }

        // The first lambda opens the socket and reports the result; the second closes whatever
        // socket is in mmSocket.
        mConnectThread = ConnectThread({ value: Any ->
             mmSocket =
                 remoteDevice!!.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            try {
                // Discovery is cancelled first because a running scan slows the connect and can
                // make it fail.
                bluetoothAdapter?.cancelDiscovery();
                mmSocket?.connect()
                option.success?.invoke(value)
            } catch (err:Throwable) {
                // If closing also throws, fail is not called and the error is only logged.
                try {
                    mmSocket?.close()
                    option.fail?.invoke(err)

                } catch (e:Throwable) {
                    console.log(e);
                }
            }
        }, { value: Any? ->
            try {
                mmSocket?.close();
            } catch ( e:Throwable){
                console.log(e);
            }

        })
        mConnectThread?.start();
        option.complete?.invoke();
    }

    //断开连接
    open fun onDeviceDisConnection(option:deviceDisConnect){
        // With no socket, nothing but complete is reported.
        if(mmSocket!= null){
            try{
                // The stream thread is closed before the socket it uses.
                mConnectedThread?.closeStream();
                mmSocket?.close();
                // Cleared so that onWritedataToDevice then answers "socket closed".
                mmSocket=  null;
                option?.success?.invoke(object:UTSJSONObject(){
                    var status:String ="OK"
                });


            } catch (e:Throwable){
                option?.fail?.invoke(e);
            }
        }
        option?.complete?.invoke();
    }


    //绑定设备
    open fun onCreateDeviceA2dp(option: deviceConnect) {
        // Same cached-device rule as onCreateDeviceConnection, and it also needs the adapter.
        if(remoteDevice?.address != option.deviceId){
            remoteDevice = bluetoothAdapter!!.getRemoteDevice(option.deviceId)
        }
        try{

            // getProfileProxy only starts binding to the A2DP service; the proxy comes later
            // through the listener's first lambda, so complete at the end can run before the
            // reflective connect is tried.
            bluetoothAdapter!!.getProfileProxy(context, MProfileListener({ profile, proxy ->
                if(profile == BluetoothProfile.A2DP){
                    mBluetoothA2dp = (proxy as BluetoothA2dp)
                    // connect is not public API on BluetoothA2dp, so it is looked up by
                    // reflection; what it throws inside the listener is passed to fail.
                    try {
                        var method = BluetoothA2dp::class.java.getDeclaredMethod("connect",BluetoothDevice::class.java);
                        method.invoke(mBluetoothA2dp,remoteDevice);
                    } catch (e:Throwable){
                        option?.fail?.invoke(e);
                    }

                }
            },{value:Any? ->
                mConnectThread?.cancel();
            } ), BluetoothProfile.A2DP);
        } catch (e:Throwable){
            // Only errors thrown while requesting the proxy land here; errors from the connect
            // call go through the inner catch.
            option?.fail?.invoke(e);
        }


        option?.complete?.invoke();
    }

    //解绑设备
    open fun onDisconnectA2dp(option: deviceConnect) {
        if(remoteDevice?.address != option.deviceId){
            remoteDevice = bluetoothAdapter!!.getRemoteDevice(option.deviceId)
        }
        try{

            // As in onCreateDeviceA2dp, the proxy arrives later, so complete may come before
            // success or fail.
            bluetoothAdapter!!.getProfileProxy(context, MProfileListener({ profile, proxy ->
                if(profile == BluetoothProfile.A2DP){
                    mBluetoothA2dp = (proxy as BluetoothA2dp)
                    try {
                        // disconnect is also hidden API, found by reflection on BluetoothA2dp.
                        var method = BluetoothA2dp::class.java.getDeclaredMethod("disconnect",BluetoothDevice::class.java);
                       var result = method.invoke(mBluetoothA2dp,remoteDevice);

                        // A null result also counts as success here; a false return is sent to fail.
                        if(result!=false ){
                            option?.success?.invoke(object:UTSJSONObject(){
                                var status:String ="OK"
                            })
                        } else {
                            option?.fail?.invoke(object:UTSJSONObject(){
                                var status:String ="error"
                            })
                        }
                    } catch (e:Throwable){
                        option?.fail?.invoke(e);
                    }

                }
            },{value:Any? ->
                mConnectThread?.cancel();
            } ), BluetoothProfile.A2DP);
        } catch (e:Throwable){
            option?.fail?.invoke(e);
        }


        option?.complete?.invoke();
    }

    //断开耳机
    open fun onDisconnectHeadset(option:deviceConnect){
        if(remoteDevice?.address != option.deviceId){
            remoteDevice = bluetoothAdapter!!.getRemoteDevice(option.deviceId)
        }

        try{

            // Uses the HEADSET profile, which carries call audio, while onDisconnectA2dp drops the
            // media link; the two are separate profile connections to one device.
            bluetoothAdapter!!.getProfileProxy(context, MProfileListener({ profile, proxy ->
                if(profile == BluetoothProfile.HEADSET){
                    mBluetoothHeadset = (proxy as BluetoothHeadset)
                    try {
                        var method = BluetoothHeadset::class.java.getDeclaredMethod("disconnect",BluetoothDevice::class.java);
                        var result = method.invoke(mBluetoothHeadset,remoteDevice);


                        // As with A2DP, only an explicit false from the reflective call goes to
                        // fail.
                        if(result != false){
                            option?.success?.invoke(object:UTSJSONObject(){
                                var status:String ="OK"
                            })
                        } else {
                            option?.fail?.invoke(object:UTSJSONObject(){
                                var status:String ="error"
                            })
                        }
                    } catch (e:Throwable){
                        option?.fail?.invoke(e);
                    }

                }
            },{value:Any? ->
                mConnectThread?.cancel();
            } ), BluetoothProfile.HEADSET);
        } catch (e:Throwable){
            option?.fail?.invoke(e);
        }


        option?.complete?.invoke();


    }


    //建立子线程，发送指定数据内容
    open fun onWritedataToDevice(option: writeToDeviceOption?) {
        try {
            // Needs the socket opened by onCreateDeviceConnection.
            if (mmSocket != null) {
                // Each call makes and starts a new ConnectedThread on the same socket and keeps it
                // in mConnectedThread, which onDeviceDisConnection closes; the option, with its
                // callbacks, is handed to write.
                mConnectedThread = ConnectedThread(mmSocket!!);
                mConnectedThread?.start();

                mConnectedThread?.write(option!!);
            } else {
                option?.fail?.invoke(object : UTSJSONObject() {
                    var message: String = "socket closed"
                })
            }


        } catch (e:Throwable){
            option?.fail?.invoke(e)
        }
        // complete runs whether the write was handed off, refused or threw.
        option?.complete?.invoke()
    }



    // 监听蓝牙状态变化
    open fun onBluetoothAdapterChange(callback: ((info: Any) -> Unit)?) {
        // Listens only for ACL link events, not the adapter's on/off state, and reports each as an
        // object with state, deviceName and deviceId.
        val filter = IntentFilter()
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        // Captured by the receiver lambda, so the debounce state lives as long as this
        // registration and restarts at 0 on every call to this method.
        var lastDisconnectTime: Number = 0
        val debounceThreshold: Number = 2000 // 2秒防抖阈值

        // This keeps its own receiver beside onBluetoothDeviceFound's, and replaces the one that an
        // earlier call registered; onUnRegisterListener unregisters both.
        if (adapterChangeReceiver != null) context?.unregisterReceiver(adapterChangeReceiver)
        adapterChangeReceiver = MyBroadcastReceiver({ action: String, intent: Intent ->
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                val deviceName = device?.name
                val deviceAddress = device?.address

                // 输出设备类型
                console.log(device?.type, BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothDevice.DEVICE_TYPE_DUAL);
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED == action) {
                    var now = Date.now()

                    console.log(lastDisconnectTime, now, now - lastDisconnectTime);

                    // Example, in milliseconds: disconnects at now=10000, 11500 and 12500 give
                    // gaps of 10000, 1500 and 2500; the first and third fire, and the second is
                    // dropped without moving lastDisconnectTime. Starting from 0, the first
                    // disconnect always fires.
                    if (now - lastDisconnectTime > debounceThreshold) {
                        lastDisconnectTime = now;
                        callback?.invoke(UTSJSONObject(Map<String, Any?>(utsArrayOf(utsArrayOf("state", false), utsArrayOf("deviceName", deviceName), utsArrayOf("deviceId", deviceAddress)))));
                        console.log("经典蓝牙设备断开连接: 名称=$deviceName, 地址=$deviceAddress");
                    }
                }else if (BluetoothDevice.ACTION_ACL_CONNECTED == action) {
                    // Connect events are not debounced, so each ACL_CONNECTED broadcast calls
                    // back.
                    callback?.invoke(UTSJSONObject(Map<String, Any?>(utsArrayOf(utsArrayOf("state", true), utsArrayOf("deviceName", deviceName), utsArrayOf("deviceId", deviceAddress)))))
                    console.log("经典蓝牙设备连接成功: 名称=$deviceName, 地址=$deviceAddress")
                }
        })

        context?.registerReceiver(adapterChangeReceiver, filter)
    }
}
