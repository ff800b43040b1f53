/*
 * Sealed set of exactly four gate states, so a when over them needs no else branch.
 */
package net.obralio.commander.ui

internal sealed interface GateState {
    data object Loading : GateState

    data object SetupPin : GateState

    data object Locked : GateState

    data object Unlocked : GateState
}
