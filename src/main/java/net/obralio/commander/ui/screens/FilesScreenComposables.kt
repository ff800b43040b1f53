package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val __FilesScreenKt_lambda1: @Composable () -> Unit = { Text("Files") }

private val __FilesScreenKt_lambda2: @Composable () -> Unit = { Icon(Icons.Default.Folder, "Folders") }

private val __FilesScreenKt_lambda3: @Composable () -> Unit = { Icon(Icons.Default.Upload, "Upload") }

private val __FilesScreenKt_lambda4: @Composable () -> Unit = { Text("Path") }

/**
 * The RowScope receiver matches the content slot of Material3 buttons.
 */
private val __FilesScreenKt_lambda5: @Composable RowScope.() -> Unit = { Text("Go") }

private val __FilesScreenKt_lambda6: @Composable () -> Unit = { Text("..") }

/**
 * A null description marks this icon as decorative, so accessibility services skip it, unlike the
 * "Folders" icon above.
 */
private val __FilesScreenKt_lambda7: @Composable () -> Unit = { Icon(Icons.Default.Folder, null) }

private val __FilesScreenKt_lambda8: @Composable () -> Unit = { Text("Click Upload to send a file to this folder.") }

private val __FilesScreenKt_lambda9: @Composable () -> Unit = { Text("Select a backend") }

private val __FilesScreenKt_lambda10: @Composable RowScope.() -> Unit = { Text("Open settings") }

/**
 * Passes its RowScope receiver on to lambda10, so editing that text changes both.
 */
private val __FilesScreenKt_lambda11: @Composable RowScope.() -> Unit = { __FilesScreenKt_lambda10(this) }

/**
 * Each lambda is built once when the file loads and then shared, so callers pass the same instance
 * on every recomposition.
 */
object FilesScreenComposables {
  internal val lambda_1 = __FilesScreenKt_lambda1
  internal val lambda_2 = __FilesScreenKt_lambda2
  internal val lambda_3 = __FilesScreenKt_lambda3
  internal val lambda_4 = __FilesScreenKt_lambda4
  internal val lambda_5 = __FilesScreenKt_lambda5
  internal val lambda_6 = __FilesScreenKt_lambda6
  internal val lambda_7 = __FilesScreenKt_lambda7
  internal val lambda_8 = __FilesScreenKt_lambda8
  internal val lambda_9 = __FilesScreenKt_lambda9
  internal val lambda_10 = __FilesScreenKt_lambda10
  internal val lambda_11 = __FilesScreenKt_lambda11
}
