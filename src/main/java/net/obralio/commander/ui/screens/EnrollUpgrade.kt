package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import net.obralio.commander.CommanderApp
import net.obralio.commander.auth.KeystoreAuth

/** Sends the new public key and attestation chain to the relay; a blank label falls back to "Phone". */
internal suspend fun enrollUpgrade(em: KeystoreAuth.EnrollmentMaterial, label: MutableState<String>): String =
    CommanderApp.instance.relay.authEnrollUpgrade(em.publicKeyPem, em.attestationChainPem, getLabelText(label).ifBlank { "Phone" })
