/*
 * Adapts Android's BluetoothProfile.ServiceListener to two callbacks. When a profile proxy
 * connects, the profile id and the proxy go to resolveCallback. When the service disconnects,
 * rejectCallBack receives a UTSJSONObject that holds the profile id under the key "profile".
 */
package uts.sdk.modules.tordenixBlutooth

import android.bluetooth.BluetoothProfile

import io.dcloud.uts.Map
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.utsArrayOf

open class  MProfileListener (
            resolveCallback:(profile:Int,proxy: BluetoothProfile)->Unit,
            rejectCallBack:(res:Any)->Unit):BluetoothProfile.ServiceListener {
			var resolveCallback : (profile:Int,proxy: BluetoothProfile)->Unit = resolveCallback
			var rejectCallBack : (res:Any)->Unit = rejectCallBack
    

        public override fun onServiceConnected(
            profile : Int,
            proxy:BluetoothProfile  
            ) {
                this.resolveCallback(profile,proxy)
            }

        public override fun onServiceDisconnected(profile: Int) {
            this.rejectCallBack(UTSJSONObject(Map<String, Any?>(utsArrayOf(utsArrayOf("profile", profile)))))
            
        }
    }
