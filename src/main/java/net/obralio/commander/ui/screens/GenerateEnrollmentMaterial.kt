/*
 * Passes the caller's nonce unchanged to KeystoreAuth.generate and returns its enrollment
 * material.
 */
package net.obralio.commander.ui.screens

import net.obralio.commander.auth.KeystoreAuth

internal fun generateEnrollmentMaterial(nonce: ByteArray): KeystoreAuth.EnrollmentMaterial =
    KeystoreAuth.generate(nonce)
