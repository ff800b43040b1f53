// Part of the fleet relay stand-in (see RelayStandIn.kt): a computer's terminal sessions. Each runs a real
// shell (sh -i) in a folder the computer makes; bytes typed into the session go to the shell's input, and
// what the shell writes becomes the session's frames.
package stubs.relay

import java.io.File
import java.nio.file.Files
import kotlin.concurrent.thread

/** The shells of a computer's open terminal sessions, by session id, and the folder they start in. */
class Shells {
    val home: File = Files.createTempDirectory("standin-shell").toFile().apply { deleteOnExit() }
    val running = mutableMapOf<String, Process>()
}

val Computer.shells: Shells get() = part(Shells::class) { Shells() }

internal fun Computer.terminalOps() {
    onOpen += { s, _ ->
        if (s.kind == "terminal") {
            val p = ProcessBuilder("sh", "-i").directory(shells.home).redirectErrorStream(true).start()
            shells.running[s.id] = p
            thread(isDaemon = true, name = "stand-in shell ${s.id}") {
                val buf = ByteArray(4096)
                runCatching {
                    p.inputStream.use { out ->
                        while (true) {
                            val n = out.read(buf)
                            if (n < 0) break
                            s.frames += (s.frames.size + 1) to buf.copyOf(n)
                        }
                    }
                }
            }
        }
    }
    onClose += { s -> shells.running.remove(s.id)?.destroy() }
    onTyped = { s, bytes ->
        val p = shells.running[s.id] ?: throw HttpError(400, "not a terminal session")
        p.outputStream.write(bytes)
        p.outputStream.flush()
    }
}
