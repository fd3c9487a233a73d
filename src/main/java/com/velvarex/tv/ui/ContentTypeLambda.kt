/*
 * Gives every index a null content type; an out-of-range index throws.
 */
package com.velvarex.tv.ui

internal class ContentTypeLambda(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
