package net.obralio.commander.ui.screens

import androidx.compose.ui.text.font.FontFamily

/** The monospace face used for buttons and codes. */
val Mono: FontFamily = FontFamily.Monospace
