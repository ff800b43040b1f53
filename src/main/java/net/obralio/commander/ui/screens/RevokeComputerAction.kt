/*
 * A suspend action that posts a revoke request for computer nid and then returns a confirmation
 * message.
 */
package net.obralio.commander.ui.screens

internal class RevokeComputerAction(
    private val nid: String
) : suspend () -> String {
    override suspend fun invoke(): String {
        relay.admin("POST", "computers/" + nid + "/revoke", body = jsonOf("revoked" to true))
        return "Computer revoked"
    }
}
