package com.obrinex.app

/**
 * Maps an index to contentType(items[index]). The index must be within items.
 */
class VcChatItemTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
