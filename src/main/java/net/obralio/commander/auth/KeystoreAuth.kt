package net.obralio.commander.auth

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.Certificate
import java.security.spec.ECGenParameterSpec
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Phone-as-authenticator: a P-256 keypair in the Android Keystore. Each approval is signed after a
 * Keystore user-authentication prompt (device PIN/pattern/password or biometric via BiometricPrompt).
 * Enrollment returns the public key plus the Android attestation certificate chain.
 */
object KeystoreAuth {
    private const val ALIAS = "freezeos.authenticator"
    private const val IDENTITY_ALIAS = "freezeos.identity"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"

    /** Last failure reason from a sign attempt. */
    @Volatile var lastSignError: String? = null

    data class EnrollmentMaterial(val publicKeyPem: String, val attestationChainPem: String)

    /**
     * Only checks that the alias exists. A key invalidated by a lock-screen change still counts as
     * enrolled until signApproval reports it.
     */
    val isEnrolled: Boolean
        get() = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }.containsAlias(ALIAS)

    /**
     * Removes only the approval key; the identity key is kept.
     */
    fun delete() {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS)
    }

    /**
     * Generate the approval key in the Android Keystore. The key requires user authentication for every
     * use.
     */
    fun generate(attestationChallenge: ByteArray): EnrollmentMaterial {
        // If generation below throws, the previous approval key is already gone.
        delete() // a fresh enrollment replaces any prior key
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        val builder = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true)
        try {
            // A timeout of 0 means every signature needs its own unlock. The -1 fallback below
            // keeps the same per-use rule on platforms before API 30.
            builder.setUserAuthenticationParameters(
                0,
                KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL,
            )
        } catch (e: NoSuchMethodError) {
            // Older platforms lack setUserAuthenticationParameters.
            @Suppress("DEPRECATION")
            builder.setUserAuthenticationValidityDurationSeconds(-1)
        }
        // The challenge is embedded in the leaf attestation certificate, tying the chain to this
        // enrollment request.
        builder.setAttestationChallenge(attestationChallenge)
        // Prefer StrongBox (secure hardware); fall back if the device has none.
        val strongBoxed = runCatching {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                builder.setIsStrongBoxBacked(true)
                kpg.initialize(builder.build())
                kpg.generateKeyPair()
                true
            } else false
        }.getOrDefault(false)
        // Reached on devices before API P, or when the StrongBox attempt threw. Any exception in
        // that attempt is swallowed and retried here without StrongBox.
        if (!strongBoxed) {
            // The StrongBox attempt set this flag to true before it failed. It must be cleared, or
            // the rebuilt spec would ask for StrongBox again and fail the same way.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) builder.setIsStrongBoxBacked(false)
            kpg.initialize(builder.build())
            kpg.generateKeyPair()
        }
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val chain = ks.getCertificateChain(ALIAS) ?: emptyArray<Certificate>()
        // An empty or missing chain throws here. The first certificate is the leaf, which carries
        // the generated public key.
        val publicKey = chain.firstOrNull()?.publicKey ?: error("AndroidKeyStore returned no certificate for $ALIAS")
        val pub = publicKey.encoded // SubjectPublicKeyInfo DER == the PEM body
        // Certificates are joined by single newlines, with no trailing newline. toPem, by
        // contrast, ends with one.
        return EnrollmentMaterial(toPem("PUBLIC KEY", pub), chain.joinToString("\n") {
            "-----BEGIN CERTIFICATE-----\n" +
                "${Base64.encodeToString(it.encoded, Base64.DEFAULT).trim()}\n" +
                "-----END CERTIFICATE-----"
        })
    }

    // ─── Identity key ───────────────────────────────────────────────────────────────────────
    // A second keypair that is NOT bound to user authentication, so it signs without an unlock
    // prompt. It is not hardware-attested.

    fun hasIdentityKey(): Boolean =
        KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }.containsAlias(IDENTITY_ALIAS)

    fun deleteIdentityKey() {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        if (ks.containsAlias(IDENTITY_ALIAS)) ks.deleteEntry(IDENTITY_ALIAS)
    }

    /**
     * Only generates when the alias is absent. Otherwise it returns the existing key unchanged.
     */
    fun ensureIdentityKey(): String {
        if (!hasIdentityKey()) {
            val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
            val spec = KeyGenParameterSpec.Builder(
                IDENTITY_ALIAS,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build() // no setUserAuthenticationRequired: this key is not auth-bound
            kpg.initialize(spec)
            kpg.generateKeyPair()
        }
        return identityPublicKeyPem()
    }

    fun identityPublicKeyPem(): String {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // Throws when the key is absent, unlike approvalPublicKeyPem and identityFingerprint,
        // which return null.
        val key = ks.getCertificate(IDENTITY_ALIAS)?.publicKey ?: error("no identity key in AndroidKeyStore")
        return toPem("PUBLIC KEY", key.encoded)
    }

    /** SubjectPublicKeyInfo PEM of the USER-AUTHED approval key. */
    fun approvalPublicKeyPem(): String? {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val key = ks.getCertificate(ALIAS)?.publicKey ?: return null
        return toPem("PUBLIC KEY", key.encoded)
    }

    /** SHA-256 hex of the identity public key (SPKI DER). */
    fun identityFingerprint(): String? {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val key = ks.getCertificate(IDENTITY_ALIAS)?.publicKey ?: return null
        val digest = MessageDigest.getInstance("SHA-256").digest(key.encoded)
        // Lowercase hex, two characters per byte, so 32 digest bytes give 64 characters. A byte of
        // -1 prints as "ff".
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** ECDSA P-256 / SHA-256 signature (base64) of [payloadUtf8] by the identity key, or null if unavailable. */
    fun signIdentity(payloadUtf8: String): String? = runCatching {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // This returns null from signIdentity itself. Any exception thrown inside runCatching also
        // ends as null.
        val entry = ks.getEntry(IDENTITY_ALIAS, null) as? KeyStore.PrivateKeyEntry ?: return null
        val sig = Signature.getInstance("SHA256withECDSA").apply {
            initSign(entry.privateKey)
            update(payloadUtf8.toByteArray(Charsets.UTF_8))
        }
        // NO_WRAP keeps the signature on one line. toPem instead uses DEFAULT, which wraps lines.
        Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
    }.getOrNull()

    class SignUnavailable(message: String) : Exception(message)

    /**
     * Prompt unlock (KeyGuard PIN/pattern/password or biometric) and sign. Returns the base64 ECDSA
     * signature, or null if the user cancels or unlocking/signing fails. Throws [SignUnavailable] with a
     * reason if the key can't sign.
     */
    suspend fun signApproval(activity: FragmentActivity, payloadUtf8: String, title: String = "Approve sign-in", subtitle: String? = null): String? {
        // Cleared so a reason from an earlier attempt is not reported for this one.
        lastSignError = null
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val entry = ks.getEntry(ALIAS, null) as? KeyStore.PrivateKeyEntry
            ?: throw SignUnavailable("This phone has no sign-in key yet.")
        // Build the signature. A key invalidated by a screen-lock or biometric change throws
        // KeyPermanentlyInvalidatedException here; report it instead of crashing the caller.
        val sig = try {
            // initSign runs before the prompt because CryptoObject must wrap an initialized
            // Signature. For this key only update/sign are gated by the unlock.
            Signature.getInstance("SHA256withECDSA").apply { initSign(entry.privateKey) }
        } catch (e: KeyPermanentlyInvalidatedException) {
            throw SignUnavailable("This phone's sign-in key was invalidated (screen lock or biometrics changed). Set it up again.")
        } catch (e: Exception) {
            throw SignUnavailable("Sign-in key unusable: ${e.message ?: e.javaClass.simpleName}")
        }
        // Each path resumes the continuation exactly once: success, error, and a prompt that fails
        // to show. onAuthenticationFailed does not resume, so the coroutine stays suspended until
        // the prompt ends in success or error.
        return suspendCoroutine { cont ->
            val executor = ContextCompat.getMainExecutor(activity)
            val prompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    try {
                        // Use the crypto-bound signature returned by the prompt (required for auth-bound keys).
                        val s = result.cryptoObject?.signature ?: sig
                        s.update(payloadUtf8.toByteArray(Charsets.UTF_8))
                        cont.resume(Base64.encodeToString(s.sign(), Base64.NO_WRAP))
                    } catch (e: Exception) {
                        lastSignError = "Signing failed: ${e.message ?: e.javaClass.simpleName}"
                        cont.resume(null)
                    }
                }
                // Cancellations leave lastSignError null. That lets a caller tell a cancelled
                // unlock from a failed one when both return null.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // Cancellations → null without a reason. Other errors → reason.
                    if (errorCode != BiometricPrompt.ERROR_USER_CANCELED &&
                        errorCode != BiometricPrompt.ERROR_CANCELED &&
                        errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON
                    ) lastSignError = "Unlock failed: $errString"
                    cont.resume(null)
                }
                override fun onAuthenticationFailed() { /* wrong finger; prompt stays open */ }
            })
            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .apply { if (subtitle != null) setSubtitle(subtitle) }
                // Class 3 biometrics or the device PIN/pattern/password. Before API 30 a prompt bound
                // to a CryptoObject takes biometrics only, and then needs its own cancel button.
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
                )
                .apply {
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                        setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                        setNegativeButtonText("Cancel")
                    }
                }
            try {
                // Failures to build or show the prompt are reported like other unlock errors: null
                // plus a reason.
                prompt.authenticate(info.build(), BiometricPrompt.CryptoObject(sig))
            } catch (e: Exception) {
                lastSignError = "Could not show the unlock prompt: ${e.message ?: e.javaClass.simpleName}"
                cont.resume(null)
            }
        }
    }

    private fun toPem(label: String, der: ByteArray): String {
        val b64 = Base64.encodeToString(der, Base64.DEFAULT)
        return "-----BEGIN $label-----\n${b64.trim()}\n-----END $label-----\n"
    }
}
