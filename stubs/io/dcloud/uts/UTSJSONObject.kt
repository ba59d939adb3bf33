// Stand-in for the uni-app runtime's UTSJSONObject and UTSCallback: the objects and functions that
// pass between a page's JavaScript and the plug-ins.
package io.dcloud.uts

/** A JSON object: the keys of a map, or the properties that a subclass declares. */
open class UTSJSONObject() {
    private val values = LinkedHashMap<String, Any?>()

    constructor(map: kotlin.collections.Map<String, Any?>) : this() {
        values.putAll(map)
    }

    /** How the host reads a key. */
    operator fun get(key: String): Any? = entries()[key]

    private fun entries(): kotlin.collections.Map<String, Any?> {
        val all = LinkedHashMap<String, Any?>()
        var type: Class<*> = javaClass
        while (type != UTSJSONObject::class.java) {
            for (field in type.declaredFields) {
                if (field.isSynthetic || java.lang.reflect.Modifier.isStatic(field.modifiers) || all.containsKey(field.name)) continue
                field.isAccessible = true
                all[field.name] = field.get(this)
            }
            type = type.superclass
        }
        all.putAll(values)
        return all
    }

    override fun toString(): String = entries().toString()
}

/** A JavaScript function handed to a plug-in; fnJS keeps the Kotlin function made for it. */
abstract class UTSCallback {
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?): Any?
}
