/*
 * Adapts an item-level content-type function to index lookups over a list; out-of-range indexes
 * throw.
 */
package net.obralio.commander.ui.screens

class UsersTabItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Equivalent to `contentType(items[i])`.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
