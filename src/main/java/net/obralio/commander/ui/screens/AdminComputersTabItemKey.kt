/*
 * Turns an index into a key by applying key to the entry of items at that index.
 */
package net.obralio.commander.ui.screens

class AdminComputersTabItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
