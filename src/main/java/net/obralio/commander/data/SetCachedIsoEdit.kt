/*
 * Records the cached-image version, file name, hash and size in a preferences edit; a null or
 * blank version clears all four.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Replace the cached-image entries. A null or blank version clears all of them.
 */
fun setCachedIsoEdit(
    version: String?, filename: String?, sha256: String?, size: Long?,
    p: MutablePreferences,
) {
    if (version.isNullOrBlank()) {
        p.remove(Settings.KEY_CACHED_ISO_VER)
        p.remove(Settings.KEY_CACHED_ISO_FILE)
        p.remove(Settings.KEY_CACHED_ISO_SHA)
        p.remove(Settings.KEY_CACHED_ISO_SIZE)
    } else {
        p[Settings.KEY_CACHED_ISO_VER] = version
        // Null or blank fields are skipped, not removed, so an earlier file name, hash or size
        // stays beside the new version.
        if (filename != null && filename.isNotBlank()) p[Settings.KEY_CACHED_ISO_FILE] = filename
        if (sha256 != null && sha256.isNotBlank()) p[Settings.KEY_CACHED_ISO_SHA] = sha256
        if (size != null) p[Settings.KEY_CACHED_ISO_SIZE] = size
    }
}
