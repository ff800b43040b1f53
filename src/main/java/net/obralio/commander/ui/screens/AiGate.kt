/*
 * Holds one mutable Long that only code in this file can reach.
 */
package net.obralio.commander.ui.screens

private object AiGate {
  /**
   * Volatile makes each write visible to other threads; starts at zero.
   */
  @Volatile var until: Long = 0L
}
