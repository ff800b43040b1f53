/*
 * Turns a per-item key function into an index-based lookup over items.
 */
package net.obralio.commander.ui.screens

internal fun <T> itemKeyAt(key: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { idx -> key(items[idx]) }
