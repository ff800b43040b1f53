/*
 * Builds a TLS socket factory and its matching X509 trust manager. A client certificate from a
 * PKCS12 file is presented only when one is supplied, and server certificates are checked against
 * the platform default CAs.
 */
package net.obralio.commander.net

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import javax.net.ssl.TrustManagerFactory

object MtlsKeystore {
    data class Bundle(
        val sslSocketFactory: SSLSocketFactory,
        val trustManager: X509TrustManager,
    )

    @Throws(FileNotFoundException::class)
    fun build(p12Path: String?, password: String?): Bundle {
        /**
         * A null, empty or blank path means no client key managers are used.
         */
        val path = p12Path?.takeIf { it.isNotBlank() }
        val km = if (path != null) {
            val file = File(path)
            // A path that names no regular file is not an error here. The code falls back to
            // having no client certificate.
            if (!file.isFile) {
                null
            } else {
                // A null password both loads and unlocks the store as an empty char array.
                val ks = KeyStore.getInstance("PKCS12")
                FileInputStream(file).use { fis ->
                    ks.load(fis, password?.toCharArray() ?: CharArray(0))
                }
                val kmf = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm(),
                )
                kmf.init(ks, password?.toCharArray() ?: CharArray(0))
                kmf.keyManagers
            }
        } else {
            null
        }

        // Trust store: the platform default CAs
        val tmf = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm(),
        )
        tmf.init(null as KeyStore?)
        /**
         * `first` throws NoSuchElementException if the factory offers no X509 trust manager.
         */
        val tm = tmf.trustManagers.first { it is X509TrustManager } as X509TrustManager

        val ctx = SSLContext.getInstance("TLS")
        ctx.init(km, tmf.trustManagers, null)

        return Bundle(ctx.socketFactory, tm)
    }
}
