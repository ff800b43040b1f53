// Stand-in for the Android Keystore (a device part): a JCA provider named "AndroidKeyStore" that keeps
// keys in memory. It honours KeyGenParameterSpec's alias, key size, curve and StrongBox request (this
// "device" has no StrongBox), and gives EC keys a self-signed attestation chain whose leaf carries the
// attestation challenge. Private EC keys stay inside it (no encoding) and sign through its own
// Signature; one made with setUserAuthenticationRequired signs only after the user passed the unlock
// prompt (Robolectric's biometric prompt shadow, see passUnlockPrompt) once the signature was
// initialised. Installed, empty, by the tests' setup and the start command.
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.SignatureException
import java.security.SignatureSpi
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.robolectric.shadows.ShadowBiometricPrompt

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "in-memory stand-in for the Android Keystore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
        put("Signature.SHA256withECDSA", KeySignature::class.java.name)
        put("Signature.SHA256withECDSA SupportedKeyClasses", HeldKey::class.java.name)
    }

    /** A private key that never leaves the keystore. */
    class HeldKey(val alias: String, internal val key: PrivateKey) : PrivateKey {
        override fun getAlgorithm(): String = key.algorithm
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }

    /** SHA256withECDSA by a held key; an auth-bound key needs a passed prompt after initSign. */
    class KeySignature : SignatureSpi() {
        private val ecdsa = Signature.getInstance("SHA256withECDSA", BouncyCastleProvider())
        private var authBound = false
        private var initAt = 0L
        override fun engineInitSign(privateKey: PrivateKey) {
            val held = privateKey as? HeldKey ?: throw InvalidKeyException("not a key of this keystore")
            val entry = entries[held.alias] ?: throw InvalidKeyException("key ${held.alias} was deleted")
            authBound = entry.spec.isUserAuthenticationRequired
            initAt = clock.incrementAndGet()
            ecdsa.initSign(held.key)
        }
        override fun engineInitVerify(publicKey: PublicKey) = throw InvalidKeyException("verify with the public key")
        override fun engineUpdate(b: Byte) = ecdsa.update(b)
        override fun engineUpdate(b: ByteArray, off: Int, len: Int) = ecdsa.update(b, off, len)
        override fun engineSign(): ByteArray {
            if (authBound && unlockedAt < initAt) throw SignatureException("Key user not authenticated")
            return ecdsa.sign().also { initAt = clock.incrementAndGet() }
        }
        override fun engineVerify(sigBytes: ByteArray): Boolean = throw SignatureException("not initialised for verification")
        @Deprecated("JCA") override fun engineSetParameter(param: String?, value: Any?) = throw UnsupportedOperationException()
        @Deprecated("JCA") override fun engineGetParameter(param: String?): Any? = throw UnsupportedOperationException()
    }

    class Entry(val key: Key, val chain: Array<Certificate>?, val spec: KeyGenParameterSpec, val created: Date = Date())

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        /** Like Android's, an entry needs no protection parameter. */
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
            val e = entries[alias] ?: return null
            return when (val k = e.key) {
                is PrivateKey -> KeyStore.PrivateKeyEntry(k, e.chain)
                is SecretKey -> KeyStore.SecretKeyEntry(k)
                else -> null
            }
        }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.chain
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.chain?.firstOrNull()
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        /**
         * Android's keystore lets setKeyEntry import a key with its chain. In this stub every
         * import throws, so keys exist only through the generators below.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException("keys are made by the generators")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException("keys are made by the generators")
        /**
         * Android's keystore can hold trusted certificate entries. This stub throws here, and
         * engineIsCertificateEntry always answers false.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.chain?.firstOrNull() == cert }?.key
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("not a KeyGenParameterSpec")
        }
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            checkStrongBox(s)
            val bits = if (s.keySize > 0) s.keySize else 256
            // The key is a plain SecretKeySpec, so getEncoded returns its bytes and any software
            // AES cipher accepts it. A real Android Keystore secret key gives null from getEncoded
            // and works only through the keystore's own ciphers.
            val key = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
            entries[s.keystoreAlias] = Entry(key, null, s)
            return key
        }
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalStateException("a KeyGenParameterSpec is required")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("not a KeyGenParameterSpec")
        }
        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialised")
            checkStrongBox(s)
            // Only the curve named in the spec's ECGenParameterSpec is read. A key size set on its
            // own is ignored and gives secp256r1, whereas Android picks the curve from the key
            // size (384 gives P-384).
            val curve = (s.algorithmParameterSpec as? ECGenParameterSpec)?.name ?: "secp256r1"
            val pair = KeyPairGenerator.getInstance("EC", BouncyCastleProvider()).apply { initialize(ECGenParameterSpec(curve)) }.generateKeyPair()
            // In this stub every leaf is signed by the process-wide attestation root, even when
            // the challenge is null. For a signing key with no attestation challenge, Android
            // gives a single self-signed certificate instead, and a real attestation chain ends in
            // Google's root.
            val leaf = certificate(pair, attestationRoot.private, X500Name("CN=Android Keystore Key"),
                X500Name("CN=Keystore Stand-in Attestation"), s.attestationChallenge)
            val held = HeldKey(s.keystoreAlias, pair.private)
            entries[s.keystoreAlias] = Entry(held, arrayOf(leaf, attestationRootCert), s)
            return KeyPair(pair.public, held)
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        /** Where the attestation challenge sits in the leaf certificate (Android's key-description OID). */
        const val ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17"

        internal val entries = ConcurrentHashMap<String, Entry>()

        private val clock = AtomicLong()
        /** When the user last passed the unlock prompt (on [clock]). */
        @Volatile private var unlockedAt = 0L

        /** The user passes the unlock prompt now showing (Robolectric's biometric prompt shadow). */
        fun passUnlockPrompt() {
            unlockedAt = clock.incrementAndGet()
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        }

        private val attestationRoot: KeyPair =
            KeyPairGenerator.getInstance("EC", BouncyCastleProvider()).apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        private val attestationRootCert: X509Certificate = certificate(attestationRoot, attestationRoot.private,
            X500Name("CN=Keystore Stand-in Attestation"), X500Name("CN=Keystore Stand-in Attestation"), null)

        /** Puts this provider, with no keys, in place of any other "AndroidKeyStore" (one from an earlier test sandbox). */
        fun install() {
            entries.clear()
            if (Security.getProvider(NAME)?.javaClass == AndroidKeyStoreStandIn::class.java) return
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStandIn())
        }

        private fun checkStrongBox(s: KeyGenParameterSpec) {
            if (s.isStrongBoxBacked) throw StrongBoxUnavailableException("this device has no StrongBox")
        }

        private fun certificate(pair: KeyPair, signer: PrivateKey, subject: X500Name, issuer: X500Name, challenge: ByteArray?): X509Certificate {
            val now = System.currentTimeMillis()
            val b = JcaX509v3CertificateBuilder(issuer, BigInteger(64, SecureRandom()),
                Date(now - 60_000), Date(now + 365L * 24 * 3600 * 1000), subject, pair.public)
            if (challenge != null) b.addExtension(ASN1ObjectIdentifier(ATTESTATION_OID), false, DEROctetString(challenge))
            return JcaX509CertificateConverter().getCertificate(b.build(JcaContentSignerBuilder("SHA256withECDSA").build(signer)))
        }
    }
}
