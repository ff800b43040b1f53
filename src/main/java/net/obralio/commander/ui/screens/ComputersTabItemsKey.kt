/*
 * A key function that returns null for every item it is given.
 */
package net.obralio.commander.ui.screens

object ComputersTabItemsKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
