/*
 * Carries data over one connected Bluetooth socket. run loops on the socket's input stream and
 * hands each read, as hex, to myCallback. write turns an option's hex code into bytes and sends
 * them. The most recent write option is kept so that a read failure can report to its fail
 * callback, and closeStream closes both streams.
 */
package uts.sdk.modules.tordenixBlutooth

import android.bluetooth.BluetoothSocket

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

import java.io.InputStream
import java.io.OutputStream

 open class ConnectedThread constructor(socket: BluetoothSocket) : Thread() {
		var mmInStream : InputStream
		var mmOutStream : OutputStream
		
		init {
			this.mmInStream = socket.getInputStream()
			this.mmOutStream = socket.getOutputStream()
		}

        /**
         * Set by each write call; run uses it to report a read error to the latest writer, and it
         * stays null until the first write.
         */
        var writeOptions : writeToDeviceOption?=null

        // Reads until receivingCharacteristicValue is cleared or the stream fails
        override fun run() {
			val  buffer = ByteArray(1024)  // 用于存放接收到蓝牙数据的数组
			receivingCharacteristicValue = true
			while (receivingCharacteristicValue) {
				try {
					val  len = this.mmInStream.read(buffer)
					myCallback(ByteArrayToHexString(buffer,len))
				} catch (e:Throwable) {
					if(this.writeOptions!=null) {
						 this.writeOptions?.fail?.invoke(e)
					}
					console.log(e)
					break
				}
			}
        }

        open fun write(
			option:writeToDeviceOption) {
			this.writeOptions = option
			try {
				val  bytes = hexStringToByteArray(option.code)
				this.mmOutStream.write(bytes)
				option.success?.invoke(object : UTSJSONObject() {
					var status: String = "OK"
				})
			} catch (e:Throwable) {
				console.log(e)
				option.fail?.invoke(e)
			}
        }

        open fun closeStream() {
			try {
				this.mmInStream.close()
				this.mmOutStream.close()
			} catch (e:Throwable) {
				console.log(e)
			}
        }
    }
