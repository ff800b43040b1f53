package net.obralio.commander.ui.screens

// kotlin/jvm/functions/Function1
object ComputersTabItemsKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one null result.
     */
    override fun invoke(item: Any?): Nothing? = null
}
