package net.obralio.commander.ui.screens

/** State of an operation: idle, busy with progress, done or failed. */
internal sealed interface Op {
    data object Idle : Op
    /**
     * frac may be null; label and detail are always present.
     */
    data class Busy(val label: String, val frac: Float?, val detail: String) : Op
    data class Done(val msg: String) : Op
    data class Failed(val msg: String) : Op
}
