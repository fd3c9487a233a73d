/*
 * Builds a lazy-list item key from the index and the item at it.
 */
package com.velvarex.tv.ui

internal class ItemKeyLambda(private val key: (index: Int, item: Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
