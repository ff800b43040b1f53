/*
 * Adapts a per-item content-type function into a lookup by list index; indices outside items
 * throw.
 */
package net.obralio.commander.ui.screens

class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
