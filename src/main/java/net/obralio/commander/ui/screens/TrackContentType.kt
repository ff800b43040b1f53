/*
 * Adapts a per-track content-type function to the index-based form that lazy lists take.
 */
package net.obralio.commander.ui.screens

internal class TrackContentType(
    private val contentType: (Track) -> Any?,
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
