/*
 * Forwards every broadcast it receives to one callback, passing the intent's action string and the
 * intent itself.
 */
package uts.sdk.modules.tordenixBlutooth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

 open class MyBroadcastReceiver constructor(callback: (method:String,event: Intent)->Unit) : BroadcastReceiver() {
	var callback : (method:String,event: Intent)->Unit =callback

     override fun onReceive(context:Context,intent:Intent) {
		 // An intent with a null action throws here instead of reaching the callback.
		 this.callback(intent.action!!,intent)
    }
}
