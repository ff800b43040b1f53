package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

/**
 * Holds one row's user, so each row's click stores that user's own id.
 */
internal class UsersTabOpenAction(
    private val u: JsonObject,
    private val open: MutableState<String?>,
) : Function0<Unit> {
    /**
     * Marks this user's dialog as open by storing the user's id.
     */
    override fun invoke() { setUsersTabOpen(open, s(u, "id")) }
}
