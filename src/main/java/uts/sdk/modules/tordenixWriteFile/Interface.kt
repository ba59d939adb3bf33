/*
 * Options for the file-writing module: InitOption names the file to write plus an optional
 * callback, WriteOption carries one record as a UTSArray of Numbers, and the JSONObject twins hold
 * UTSCallbacks for JavaScript.
 */
package uts.sdk.modules.tordenixWriteFile

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class InitOption(val path: String, val callback: (() -> Unit)? = null)

open class WriteOption(
	val bytes: UTSArray<Number>,
	val callback: (() -> Unit)? = null,
	val errorCallback: ((res: Any) -> Unit)? = null)

open class InitOptionJSONObject(val path: String, val callback: UTSCallback? = null) : UTSJSONObject()

open class WriteOptionJSONObject(val bytes: UTSArray<Number>, val callback: UTSCallback? = null, val errorCallback: UTSCallback? = null) : UTSJSONObject()
