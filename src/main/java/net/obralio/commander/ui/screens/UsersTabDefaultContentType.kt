package net.obralio.commander.ui.screens

// Default content type for list items: none.
object UsersTabDefaultContentType : Function1<Any?, Any?> {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
