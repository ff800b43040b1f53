/*
 * Shows the Material pause or play-arrow icon based on a playing flag, both as a composable
 * function and as a composable lambda object.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Pause icon while the box is playing, play icon otherwise. */
@Composable
internal fun PlayPauseIcon(playing: Boolean) {
    // The second argument is the content description that accessibility services read aloud.
    Icon(
        if (playing) Icons.Default.Pause else Icons.Default.PlayArrow,
        if (playing) "Pause" else "Play",
    )
}

/**
 * The flag is fixed at construction, so the shown icon changes only when a new instance is
 * supplied.
 */
private class MusicPlayPauseIconContent(private val isPlaying: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
            contentDescription = if (isPlaying) "Pause" else "Play",
        )
    }
}
