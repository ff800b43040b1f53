/*
 * Key function that ignores its item and always yields null.
 */
package net.obralio.commander.ui.screens

internal val itemKeyDefault: (Any?) -> Any? = { null }
