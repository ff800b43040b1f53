/*
 * Adapts a per-item key function into a lookup by list index; indices outside items throw.
 */
package net.obralio.commander.ui.screens

class ItemKeyLambda(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
