package net.obralio.commander.ui.screens

/**
 * Maps a list index to its item's key; an out-of-range index throws.
 */
class UsersTabItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Returns the key of the item at index [i].
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
