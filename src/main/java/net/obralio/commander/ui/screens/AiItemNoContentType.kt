package net.obralio.commander.ui.screens

// Default content type for lazy list items: none.
class AiItemNoContentType : (Any?) -> Any? {
    /**
     * One shared instance serves every list, since the class holds no state.
     */
    companion object {
        @JvmField
        val INSTANCE = AiItemNoContentType()
    }

    /**
     * Every item gets the same null content type, whatever its value.
     */
    override fun invoke(item: Any?): Nothing? = null
}
