/*
 * Clears the user's suspended flag through the admin relay and returns a confirmation.
 */
package net.obralio.commander.ui.screens

internal suspend fun restoreAccount(uid: String): String {
        relay.admin("POST", "users/$uid/suspend", body = jsonOf("suspended" to false))
        return "Account restored"
    }
