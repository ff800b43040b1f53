// Part of the fleet relay stand-in (see RelayStandIn.kt): a computer's file ops, served from a folder it
// makes (SharedFolder.root); paths are taken from that folder, "/" being the folder itself.
package stubs.relay

import java.io.File
import java.nio.file.Files as NioFiles
import java.nio.file.attribute.PosixFilePermissions
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The folder a computer serves its files from. */
class SharedFolder {
    val root: File = NioFiles.createTempDirectory("standin-files").toFile().apply { deleteOnExit() }

    fun at(args: JsonObject): File {
        val path = args["path"]?.jsonPrimitive?.content ?: throw OpError(400, "path missing")
        val f = File(root, path.trimStart('/')).canonicalFile
        if (f != root.canonicalFile && !f.path.startsWith(root.canonicalPath + File.separator)) throw OpError(403, "outside the shared folder: $path")
        if (!f.exists()) throw OpError(404, "no such file or directory: $path")
        return f
    }
}

/** This computer's shared folder, made on first use. */
val Computer.sharedFolder: SharedFolder get() = part(SharedFolder::class) { SharedFolder() }

internal fun Computer.filesOps() {
    op("files.list") { a, _ ->
        val dir = sharedFolder.at(a)
        if (!dir.isDirectory) throw OpError(400, "not a folder: ${a["path"]!!.jsonPrimitive.content}")
        val entries = dir.listFiles()!!.sortedWith(compareBy({ !it.isDirectory }, { it.name })).map {
            buildJsonObject {
                put("name", it.name); put("type", if (it.isDirectory) "dir" else "file"); put("size", it.length())
                put("mode", PosixFilePermissions.toString(NioFiles.getPosixFilePermissions(it.toPath())))
            }
        }
        buildJsonObject { put("path", a["path"]!!.jsonPrimitive.content); put("entries", JsonArray(entries)) }
    }
    op("files.read") { a, _ ->
        val f = sharedFolder.at(a)
        if (!f.isFile) throw OpError(400, "not a file: ${a["path"]!!.jsonPrimitive.content}")
        buildJsonObject { put("size", f.length()); put("data_b64", Base64.getEncoder().encodeToString(f.readBytes())) }
    }
    op("files.write") { a, _ ->
        val path = a["path"]?.jsonPrimitive?.content ?: throw OpError(400, "path missing")
        val folder = sharedFolder.at(buildJsonObject { put("path", path.substringBeforeLast('/')) })
        val f = File(folder, path.substringAfterLast('/'))
        f.writeBytes(Base64.getDecoder().decode(a["data_b64"]!!.jsonPrimitive.content))
        buildJsonObject { put("path", path); put("size", f.length()) }
    }
    op("files.delete") { a, _ ->
        val f = sharedFolder.at(a)
        if (f == sharedFolder.root.canonicalFile || !f.deleteRecursively()) throw OpError(409, "cannot delete ${a["path"]!!.jsonPrimitive.content}")
        buildJsonObject { put("deleted", a["path"]!!.jsonPrimitive.content) }
    }
}
