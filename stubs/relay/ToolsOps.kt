// Part of the fleet relay stand-in (see RelayStandIn.kt): a stand-in computer's tools ops. It keeps a process
// table, systemd-like units, an apt repository and the installed packages, a performance profile and a
// journal; each op reads or changes them. Wake-on-LAN builds the magic packet it would broadcast.
package stubs.relay

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class Proc(val pid: Int, val comm: String, val cpu: Double, val rss: Long, val user: String = "me") {
    val cmd get() = "/usr/bin/$comm"
}

class SvcUnit(var active: String, var sub: String, val desc: String)

/** One journal entry; [priority] as syslog counts it (0 emerg … 3 err, 4 warning … 7 debug). */
class Entry(val ts: String, val provider: String, val unit: String, val priority: Int, val message: String)

class Tools {
    val procs = mutableListOf(Proc(1, "systemd", 0.1, 12_000_000, "root"), Proc(812, "ollama", 41.5, 3_200_000_000), Proc(977, "firefox", 12.0, 900_000_000))
    val units = linkedMapOf(
        "nginx.service" to SvcUnit("active", "running", "A high performance web server"),
        "ollama.service" to SvcUnit("active", "running", "Ollama"),
        "cups.service" to SvcUnit("inactive", "dead", "CUPS Scheduler"),
    )
    /** The repository: name → (version, description). */
    val repo = mutableMapOf("htop" to ("3.3.0" to "interactive process viewer"), "btop" to ("1.3.2" to "resource monitor"),
        "curl" to ("8.5.0" to "command line tool for transferring data"))
    /** Installed packages: name → version. */
    val installed = mutableMapOf("curl" to "7.88.1")
    var profile = "normal"
    val journal = mutableListOf<Entry>()
    /** Magic packets sent, by MAC. */
    val woken = mutableListOf<String>()

    fun upgradable() = JsonArray(installed.filter { (n, v) -> repo[n]?.first.let { it != null && it != v } }.map { (n, v) ->
        buildJsonObject { put("name", n); put("new", repo.getValue(n).first); put("old", v) }
    })
}

internal fun Computer.tools() = part(Tools::class) { Tools() }

private fun JsonObject.str(k: String) = this[k]?.jsonPrimitive?.content ?: throw OpError(400, "missing $k")

internal fun Computer.toolsOps() {
    op("proc.list") { _, _ ->
        buildJsonObject {
            put("procs", JsonArray(tools().procs.map {
                buildJsonObject { put("pid", it.pid); put("comm", it.comm); put("cpu", it.cpu); put("rss", it.rss); put("cmd", it.cmd) }
            }))
        }
    }
    op("proc.kill") { a, _ ->
        val pid = a["pid"]!!.jsonPrimitive.int
        val p = tools().procs.find { it.pid == pid } ?: throw OpError(404, "no such process")
        if (p.user == "root") throw OpError(403, "operation not permitted")
        // The process is removed whatever signal is named; the signal is only echoed back. Real
        // kill(2) leaves the process running for signals like 0 or SIGSTOP.
        tools().procs.remove(p)
        buildJsonObject { put("killed", pid); put("signal", a.str("signal")) }
    }
    op("svc.list") { _, _ ->
        buildJsonObject {
            put("units", JsonArray(tools().units.map { (name, u) ->
                buildJsonObject { put("unit", name); put("active", u.active); put("sub", u.sub); put("desc", u.desc) }
            }))
        }
    }
    op("svc.action") { a, _ ->
        val u = tools().units[a.str("unit")] ?: throw OpError(404, "Unit ${a.str("unit")} not found.")
        when (a.str("action")) {
            "start", "restart" -> { u.active = "active"; u.sub = "running" }
            "stop" -> { u.active = "inactive"; u.sub = "dead" }
            else -> throw OpError(400, "unknown action ${a.str("action")}")
        }
        buildJsonObject { put("unit", a.str("unit")); put("active", u.active) }
    }
    op("software.status") { _, _ -> buildJsonObject { put("profile", tools().profile) } }
    op("profile.set") { a, _ ->
        val p = a.str("profile")
        if (p !in setOf("normal", "advanced")) throw OpError(400, "unknown profile $p")
        tools().profile = p
        buildJsonObject { put("profile", p) }
    }
    op("apt.update") { _, _ -> buildJsonObject { put("upgradable", tools().upgradable()) } }
    op("apt.upgrade") { a, _ ->
        val t = tools()
        val name = a.str("name")
        val newest = t.repo[name]?.first
        if (name !in t.installed || newest == null || t.installed[name] == newest) throw OpError(409, "$name is not upgradable")
        t.installed[name] = newest
        buildJsonObject { put("upgradable", t.upgradable()) }
    }
    op("apt.search") { a, _ ->
        val q = a.str("query").lowercase()
        if (q.isBlank()) throw OpError(400, "empty search")
        val t = tools()
        buildJsonObject {
            put("packages", JsonArray(t.repo.filter { (n, v) -> q in n || q in v.second.lowercase() }.toSortedMap().map { (n, v) ->
                buildJsonObject { put("name", n); put("version", v.first); put("desc", v.second); put("installed", n in t.installed) }
            }))
        }
    }
    op("apt.install") { a, _ ->
        val t = tools()
        val name = a.str("name")
        val v = t.repo[name] ?: throw OpError(404, "Unable to locate package $name")
        // An installed package gives 409 here, whereas apt reports it as already installed and
        // succeeds.
        if (name in t.installed) throw OpError(409, "$name is already installed")
        t.installed[name] = v.first
        buildJsonObject { put("installed", name); put("version", v.first) }
    }
    op("wol.wake") { a, _ ->
        val mac = a.str("mac").trim().uppercase().replace('-', ':')
        if (!Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}").matches(mac)) throw OpError(400, "not a MAC address: ${a.str("mac")}")
        val bytes = mac.split(':').map { it.toInt(16).toByte() }
        val packet = ByteArray(6) { -1 } + (1..16).flatMap { bytes }.toByteArray()
        tools().woken += mac
        buildJsonObject { put("mac", mac); put("bytes", packet.size); put("broadcast", "255.255.255.255") }
    }
    op("logs.query") { a, _ ->
        val provider = a.str("provider")
        val unit = a.str("unit")
        buildJsonObject {
            put("entries", JsonArray(tools().journal.filter { (provider.isEmpty() || it.provider == provider) && (unit.isEmpty() || it.unit == unit) }.map {
                buildJsonObject { put("ts", it.ts); put("provider", it.provider); put("unit", it.unit); put("priority", it.priority); put("message", it.message) }
            }))
        }
    }
}
