/*
 * Posts suspended=true for user uid and returns a confirmation message.
 */
package net.obralio.commander.ui.screens

internal suspend fun userDialogSuspend(uid: String): String {
    relay.admin("POST", "users/$uid/suspend", body = jsonOf("suspended" to true))
    return "Account suspended"
}
