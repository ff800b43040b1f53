package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun MessageViewStarIcon(starred: MutableState<Boolean>) {
    Icon(
        if (starred.value) Icons.Default.Star else Icons.Default.StarBorder,
        contentDescription = if (starred.value) "Unstar" else "Star",
    )
}
