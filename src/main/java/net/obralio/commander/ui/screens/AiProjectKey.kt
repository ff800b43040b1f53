package net.obralio.commander.ui.screens

// Maps a list index to the key of the item at that index.
class AiProjectKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * An index outside items throws; the key function decides each key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
