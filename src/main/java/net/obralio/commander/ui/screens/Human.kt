package net.obralio.commander.ui.screens

/** A byte count for people: "512 B", "1.5 KB", … up to TB. */
fun human(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val u = arrayOf("KB", "MB", "GB", "TB")
    var v = bytes.toDouble()
    var i = -1
    /**
     * The loop stops at TB. bytes >= 1024 guarantees at least one division, so i is never -1
     * at the format. Example: 1536 gives "1.5 KB".
     */
    while (v >= 1024 && i < u.lastIndex) { v /= 1024; i++ }
    return "%.1f %s".format(v, u[i])
}

/**
 * Without the JvmName, the extension and human(Long) would both compile to the same static JVM
 * method.
 */
@JvmName("humanExt")
fun Long.human(): String = human(this)
