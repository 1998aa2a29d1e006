package com.obrinex.app

/**
 * Maps an index to key(items[index]). The index must be within items.
 */
class VcChatItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
