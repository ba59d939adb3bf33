/*
 * Stands in for the uni-app host in tests: startHost hands a resumed activity and the application
 * to UTSAndroid.init, and RecordingCallback keeps each call's arguments for the asserts.
 */
package io.dcloud.uts

import android.app.Activity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The host's part in a test: the application and a page's activity go to the runtime. */
fun startHost(): Activity {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    UTSAndroid.init(RuntimeEnvironment.getApplication(), activity)
    return activity
}

/** A JavaScript callback that keeps the arguments of each call. */
class RecordingCallback : UTSCallback() {
    /**
     * Callbacks can arrive on other threads, such as the module's connect or reading thread, so
     * the list is copy-on-write.
     */
    val calls = java.util.concurrent.CopyOnWriteArrayList<List<Any?>>()

    override fun invoke(vararg args: Any?): Any? {
        calls.add(args.toList())
        return null
    }

    /** The first argument of the last call. */
    val last: Any? get() = calls.last().firstOrNull()
}
