package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The button shown as the list's final lazy item (see MessageList). Tapping it doubles
// the number of messages to load, up to 1000.
internal fun LoadMoreItem(pageSize: MutableState<Int>): @Composable LazyItemScope.() -> Unit = {
    TextButton(
        onClick = { pageSize.value = minOf(1000, pageSize.value * 2) },
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        content = { Text("Load more") },
    )
}
