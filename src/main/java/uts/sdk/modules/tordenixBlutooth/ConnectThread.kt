/*
 * Wraps a resolve/reject callback pair in a Thread: running the thread resolves with a status of
 * "OK", while cancel rejects with status "error" on whichever thread calls it.
 */
package uts.sdk.modules.tordenixBlutooth

import io.dcloud.uts.UTSJSONObject

 open class ConnectThread constructor(
        resolve:(res:Any)->Unit,
        reject:(res:Any)->Unit) : Thread() {
        
		var connectResolve : (res:Any)->Unit = resolve
		var connectReject : (res:Any)->Unit = reject

        override fun run() {
			this.connectResolve(object : UTSJSONObject() {
				var status: String = "OK"
			})
        }

        open fun cancel() {
			this.connectReject(object : UTSJSONObject() {
				var status: String = "error"
			})
        }
}
