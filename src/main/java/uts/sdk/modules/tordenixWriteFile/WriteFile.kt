/*
 * Opens the file at construction, creating missing parent directories and truncating existing
 * content; each onWriteByteToFile appends after the previous batch until onWriteClose flushes and
 * closes the stream.
 */
package uts.sdk.modules.tordenixWriteFile

import io.dcloud.uts.UTSArray
import java.io.File
import java.io.FileOutputStream

open class WriteFile(path: String) {
	open var file: File = File(path);
	var fos: FileOutputStream;
	init {
		val parentFile = file.getParentFile();
		if (parentFile != null && !parentFile.exists()) {
			parentFile.mkdirs();
		}
		if (!file.exists()) {
			file.createNewFile();
		}
		fos = FileOutputStream(file)
	}
	open fun onWriteByteToFile(bytes: UTSArray<Number>, callback: (() -> Unit)?, errorCallBack: ((Any) -> Unit)?) {
		try {
			val byteData = numberArrayToByteArray(bytes);
			fos.write(byteData)
			if (callback != null) {
				callback.invoke();
			}
		} catch (e: Throwable) {
			if (errorCallBack != null) {
				errorCallBack.invoke(e)
			}
		}
	}
	open fun onWriteClose() {
		fos.flush();
		fos.close();
	}
}
