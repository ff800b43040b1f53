// Part of the fleet relay stand-in (see RelayStandIn.kt): the app-update paths, serving the newest
// Commander APK the fleet offers (its version and its file), published by a test.
package stubs.relay

import java.util.WeakHashMap
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** An APK the fleet offers; [asked] counts the phones' checks for the newest one. */
class AppRelease(val versionName: String, val bytes: ByteArray) {
    var asked = 0
}

private val releases = WeakHashMap<Fleet, AppRelease>()

/** The newest APK this fleet offers (none until one is published). */
var Fleet.appRelease: AppRelease?
    get() = releases[this]
    set(v) { releases[this] = v }

internal fun Fleet.appUpdateRoutes() {
    route("GET", "$BASE/app/latest") { _ ->
        val r = appRelease ?: throw HttpError(404, "no app release")
        r.asked++
        Answer.json(buildJsonObject {
            put("version_name", r.versionName)
            put("size_bytes", r.bytes.size)
            put("url", "$BASE/app/apk/commander-${r.versionName}.apk")
        })
    }
    route("GET", "$BASE/app/apk/{file}") { c ->
        val r = appRelease?.takeIf { c.params["file"] == "commander-${it.versionName}.apk" } ?: throw HttpError(404, "no such APK")
        Answer(200, r.bytes, "application/vnd.android.package-archive")
    }
}
