// Stand-in for the fleet relay (a server that commands other machines, not rebuilt here): a plain HTTPS
// server on port 443 of the address the hosts file gives relay.example (and portal.example), serving the
// paths the app's RelayClient, repositories and screens use. It keeps the fleet in memory (see Fleet);
// each computer is a Computer that answers envelopes from its own state. Tests start it with what they
// need; `start()` replaces any relay still running in this JVM.
package stubs.relay

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A refusal: the status and the error text the relay answers with. */
class HttpError(val status: Int, message: String) : Exception(message)

/** One request, as a route sees it. */
class Call(val exchange: HttpExchange, val params: Map<String, String>, val body: ByteArray) {
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val bearer: String? = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    fun json(): JsonObject = if (body.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(String(body)) as JsonObject
}

/** What a route answers: JSON, or raw bytes with a content type and extra headers. */
class Answer(val status: Int, val bytes: ByteArray, val type: String, val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun json(e: JsonElement, status: Int = 200) = Answer(status, e.toString().toByteArray(), "application/json")
    }
}

class Route(val method: String, pattern: String, val handler: Fleet.(Call) -> Answer) {
    private val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
    private val regex = Regex("^" + pattern.replace(Regex("\\{\\w+}"), "([^/]+)") + "$")
    fun match(method: String, path: String): Map<String, String>? {
        if (method != this.method) return null
        val m = regex.matchEntire(path) ?: return null
        return names.zip(m.groupValues.drop(1)).toMap()
    }
}

class RelayStandIn private constructor(private val server: HttpsServer, val fleet: Fleet) : AutoCloseable {

    override fun close() = server.stop(0)

    companion object {
        private const val RUNNING = "stubs.relay.running"

        /** Starts a relay with an empty fleet; [seed] fills it before the first request. */
        fun start(seed: Fleet.() -> Unit = {}): RelayStandIn {
            (System.getProperties()[RUNNING] as? AutoCloseable)?.close()
            val fleet = Fleet().apply(seed)
            val addr = InetSocketAddress(InetAddress.getByName("relay.example"), 443)
            val server = HttpsServer.create(addr, 64)
            server.httpsConfigurator = HttpsConfigurator(tls())
            server.executor = Executors.newCachedThreadPool { r -> Thread(r, "relay-stand-in").apply { isDaemon = true } }
            server.createContext("/") { ex -> serve(fleet, ex) }
            server.start()
            return RelayStandIn(server, fleet).also { System.getProperties()[RUNNING] = it }
        }

        /** The stand-ins' key and certificate for the code's fixed hosts, made by the build. */
        fun tls(): SSLContext {
            val ks = KeyStore.getInstance("PKCS12")
            FileInputStream(System.getProperty("standin.keystore", "target/stand-ins/server.p12")).use { ks.load(it, "standin".toCharArray()) }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "standin".toCharArray()) }
            return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        }

        private fun serve(fleet: Fleet, ex: HttpExchange) {
            val answer = try {
                val body = ex.requestBody.readBytes()
                val path = ex.requestURI.rawPath
                val (route, params) = fleet.routes.firstNotNullOfOrNull { r -> r.match(ex.requestMethod, path)?.let { r to it } }
                    ?: throw HttpError(404, "no such path: ${ex.requestMethod} $path")
                synchronized(fleet) { route.handler(fleet, Call(ex, params, body)) }
            } catch (e: HttpError) {
                Answer.json(buildJsonObject { put("error", e.message) }, e.status)
            } catch (e: Exception) {
                Answer.json(buildJsonObject { put("error", "bad request: ${e.message}") }, 400)
            }
            answer.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.responseHeaders.add("Content-Type", answer.type)
            ex.sendResponseHeaders(answer.status, if (answer.bytes.isEmpty()) -1 else answer.bytes.size.toLong())
            ex.responseBody.use { it.write(answer.bytes) }
        }
    }
}
