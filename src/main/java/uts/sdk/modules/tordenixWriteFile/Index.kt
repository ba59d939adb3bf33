/*
 * Keeps one module-wide WriteFile: initWriteFile opens it, onWriteToFile appends byte batches to
 * it, and onCloseWrite closes it and clears the slot so another path can be opened. Writes before
 * init or after close report "未初始化" to the error callback. The ByJs functions wrap the JSON
 * options and delegate.
 */
package uts.sdk.modules.tordenixWriteFile

import io.dcloud.uts.UTSArray

public fun numberArrayToByteArray(numberArray: UTSArray<Number>): ByteArray {
	val byteArray = ByteArray(numberArray.length as Int)
	for (index in 0 until (numberArray.length as Int)) {
		// Only the low 8 bits of an integer value survive, so 255 is stored as -1 and 256 as 0.
		byteArray[index] = numberArray[index].toByte()
	}
	return byteArray;
}
var writeFile: WriteFile? = null;
fun initWriteFile(option: InitOption) {
	// A second call while a file is open does nothing, and its callback is not invoked.
	if (writeFile == null) {

		writeFile = WriteFile(
			option.path
		);
		if (option.callback != null) {
			option.callback!!.invoke();
		}

	}
}
fun onWriteToFile(option: WriteOption) {
	if (writeFile == null) {
		if (option.errorCallback != null) {
			option.errorCallback!!.invoke("未初始化");
		}
	} else {
		if (writeFile != null) {
			writeFile?.onWriteByteToFile(option.bytes, option.callback, option.errorCallback);
		}
	}
}
fun onCloseWrite() {
	writeFile?.onWriteClose();
	writeFile = null;
}
//JS

fun initWriteFileByJs(option: InitOptionJSONObject) {
	initWriteFile(InitOption(
		path = option.path,
		callback = {
			if (option.callback != null) {
				option.callback.invoke();
			}
		}));
}
fun onWriteToFileByJs(option: WriteOptionJSONObject) {
	onWriteToFile(WriteOption(
		bytes = option.bytes,
		callback = {
			if (option.callback != null) {
				option.callback.invoke();
			}
		},
		errorCallback = { res ->
			if (option.errorCallback != null) {
				option.errorCallback.invoke(res)
			}
		}));
}
fun onCloseWriteByJs() {
	onCloseWrite();
}
