package net.obralio.commander.usb

fun causeChain(t: Throwable): String {
    val parts = ArrayList<String>(); val seen = HashSet<Throwable>(); var c: Throwable? = t
    // The seen set stops cause cycles from looping forever.
    while (c != null && seen.add(c)) { parts.add(c.javaClass.simpleName + (c.message?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: "")); c = c.cause }
    return parts.joinToString("  ←  ")
}
