// Stand-in for the uni-app runtime's UTSArray, its Map and its iteration helper.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>() {
    val length: Number
        get() = size

    fun push(vararg items: E): Number {
        addAll(items)
        return size
    }

    fun includes(item: E): Boolean = contains(item)
}

fun <E> utsArrayOf(vararg items: E): UTSArray<E> {
    val array = UTSArray<E>()
    array.push(*items)
    return array
}

/** A map built from an array of [key, value] pairs. */
open class Map<K, V>(pairs: UTSArray<*>) : LinkedHashMap<K, V>() {
    init {
        @Suppress("UNCHECKED_CAST")
        for (pair in pairs) {
            pair as List<*>
            put(pair[0] as K, pair[1] as V)
        }
    }
}

fun <T> resolveUTSKeyIterator(items: Iterable<T>): Iterable<T> = items

fun <T> resolveUTSKeyIterator(items: Array<T>): Iterable<T> = items.asIterable()
