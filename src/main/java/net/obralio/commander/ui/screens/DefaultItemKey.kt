/*
 * A shared function object that returns null as the key for every item.
 */
package net.obralio.commander.ui.screens

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
