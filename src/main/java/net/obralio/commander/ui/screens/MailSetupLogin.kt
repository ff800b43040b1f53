/*
 * Checks the entered login on an IO thread, then either hands the address and password to onSave
 * or writes the failure text into err.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.obralio.commander.mail.Mailbox

// Bare user names get the default mail domain appended before the login test.
internal suspend fun mailSetupLogin(
    onSave: (String, String) -> Unit,
    addr: MutableState<String>,
    pwd: MutableState<String>,
    testing: MutableState<Boolean>,
    err: MutableState<String>,
) {
    val cleanAddr = if (addr.value.contains('@')) addr.value.trim() else addr.value.trim() + "@mail.example"
    val fail = withContext(Dispatchers.IO) {
        Mailbox(cleanAddr, pwd.value.trim()).tryLogin()
    }
    // Reset before branching, so both success and failure end the connecting state.
    testing.value = false
    // A null result from tryLogin counts as success, and both saved values are trimmed.
    if (fail == null) onSave(cleanAddr, pwd.value.trim())
    else err.value = "Login failed: $fail"
}
