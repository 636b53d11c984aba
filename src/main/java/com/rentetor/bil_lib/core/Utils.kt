/*
 * Joins each element's toString() with the separator; an empty collection gives "", and a null
 * element appears as "null".
 */
package com.rentetor.bil_lib.core

import java.util.StringJoiner

fun <T> joinList(collection: Collection<T>, separator: CharSequence): String {
    val joiner = StringJoiner(separator)
    for (o in collection) {
        joiner.add(o.toString())
    }
    return joiner.toString()
}
