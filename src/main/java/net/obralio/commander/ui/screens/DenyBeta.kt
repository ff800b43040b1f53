/*
 * Posts a deny decision to the user's beta endpoint and returns a confirmation.
 */
package net.obralio.commander.ui.screens

internal suspend fun denyBeta(uid: String): String {
        relay.admin("POST", "users/$uid/beta", body = jsonOf("decision" to "deny"))
        return "Beta denied"
    }
