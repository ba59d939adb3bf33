// Stand-in for the uni-app runtime's UTSAndroid: the host hands in its application context and the
// activity that shows the page, and forwards the activity's permission answers here.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

object UTSAndroid {
    private class PermissionRequest(
        val activity: Activity,
        val granted: (allGranted: Boolean, grantedList: UTSArray<String>) -> Unit,
        val denied: (doNotAskAgain: Boolean, deniedList: UTSArray<String>) -> Unit
    )

    private var context: Context? = null
    private var activity: Activity? = null
    private var lastRequestCode = 0
    private val requests = HashMap<Int, PermissionRequest>()

    /** The host's part: its application context and the activity of the page. */
    fun init(appContext: Context, uniActivity: Activity?) {
        context = appContext
        activity = uniActivity
    }

    fun getAppContext(): Context? = context

    val appContext: Context?
        @JvmName("appContext") get() = context

    fun getUniActivity(): Activity? = activity

    fun checkSystemPermissionGranted(activity: Activity, permissions: UTSArray<String>): Boolean =
        permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    fun requestSystemPermission(
        activity: Activity,
        permissions: UTSArray<String>,
        granted: (allGranted: Boolean, grantedList: UTSArray<String>) -> Unit,
        denied: (doNotAskAgain: Boolean, deniedList: UTSArray<String>) -> Unit
    ) {
        val requestCode = ++lastRequestCode
        requests[requestCode] = PermissionRequest(activity, granted, denied)
        activity.requestPermissions(permissions.toTypedArray(), requestCode)
    }

    /** Forwarded by the host's activity from its own onRequestPermissionsResult. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val request = requests.remove(requestCode) ?: return
        val grantedList = UTSArray<String>()
        val deniedList = UTSArray<String>()
        permissions.forEachIndexed { i, permission ->
            if (grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED) grantedList.push(permission)
            else deniedList.push(permission)
        }
        if (grantedList.isNotEmpty()) {
            request.granted(deniedList.isEmpty(), grantedList)
        }
        if (deniedList.isNotEmpty()) {
            request.denied(deniedList.any { !request.activity.shouldShowRequestPermissionRationale(it) }, deniedList)
        }
    }
}
