package net.obralio.commander.net

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The ops a computer answers, one [Envelope] each. */
object Ops {
    fun musicStreamOpen(path: String) = Envelope("music.stream_open", buildJsonObject { put("path", path) })
    fun musicStreamRead(streamId: String, offset: Long, length: Int) =
        Envelope("music.stream_read", buildJsonObject { put("stream_id", streamId); put("offset", offset); put("length", length) })
    fun musicStreamClose(streamId: String) = Envelope("music.stream_close", buildJsonObject { put("stream_id", streamId) })
    fun musicPlay(path: String) = Envelope("music.play", buildJsonObject { put("path", path) })
    fun musicPause() = Envelope("music.pause")
    fun musicResume() = Envelope("music.resume")
    fun musicNext() = Envelope("music.next")
    fun musicPrev() = Envelope("music.prev")
    fun musicSeek(secs: Double) = Envelope("music.seek", buildJsonObject { put("secs", secs) })
    fun musicVolume(level: Double) = Envelope("music.volume", buildJsonObject { put("level", level) })

    fun procKill(pid: Int, signal: String) = Envelope("proc.kill", buildJsonObject { put("pid", pid); put("signal", signal) })
    fun svcAction(unit: String, action: String) = Envelope("svc.action", buildJsonObject { put("unit", unit); put("action", action) })
    fun profileSet(key: String) = Envelope("profile.set", buildJsonObject { put("profile", key) })

    fun powerShutdown(delaySecs: Int) = Envelope("power.shutdown", buildJsonObject { put("delay", delaySecs) })
    fun powerReboot(delaySecs: Int) = Envelope("power.reboot", buildJsonObject { put("delay", delaySecs) })
    fun powerLock() = Envelope("power.lock")
    fun powerCancel() = Envelope("power.cancel")

    fun imageSource(source: Boolean) = Envelope("image.source", buildJsonObject { put("source", source) })
    fun imageSwitchCancel() = Envelope("image.switch_cancel")

    fun sshKeygen(label: String, hsmEscrow: Boolean) =
        Envelope("ssh.keygen", buildJsonObject { put("label", label); put("hsm_escrow", hsmEscrow) })

    // dashboard
    fun sysInfo() = Envelope("sys.info")
    fun imageStatus() = Envelope("image.status")

    // tools
    fun procList() = Envelope("proc.list")
    fun svcList() = Envelope("svc.list")
    fun softwareStatus() = Envelope("software.status")
    fun aptUpdate() = Envelope("apt.update")
    fun aptUpgrade(name: String) = Envelope("apt.upgrade", buildJsonObject { put("name", name) })
    fun aptSearch(query: String) = Envelope("apt.search", buildJsonObject { put("query", query) })
    fun aptInstall(name: String) = Envelope("apt.install", buildJsonObject { put("name", name) })
    fun wake(mac: String) = Envelope("wol.wake", buildJsonObject { put("mac", mac) })
    fun logs(provider: String, unit: String) = Envelope("logs.query", buildJsonObject { put("provider", provider); put("unit", unit) })

    // files
    fun filesList(path: String) = Envelope("files.list", buildJsonObject { put("path", path) })
    fun filesRead(path: String) = Envelope("files.read", buildJsonObject { put("path", path) })
    fun filesWrite(path: String, data: ByteArray) =
        Envelope("files.write", buildJsonObject { put("path", path); put("data_b64", android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP)) })
    fun filesDelete(path: String) = Envelope("files.delete", buildJsonObject { put("path", path) })

    // ssh
    fun sshList() = Envelope("ssh.list")
    fun sshRemove(id: String) = Envelope("ssh.remove", buildJsonObject { put("id", id) })

    // browser
    fun browserFetch(url: String) = Envelope("browser.fetch", buildJsonObject { put("url", url) })

    // music
    fun musicLibrary() = Envelope("music.library")
    fun musicStatus() = Envelope("music.status")
}
