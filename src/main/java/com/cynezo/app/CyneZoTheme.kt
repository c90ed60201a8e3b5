package com.cynezo.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Thème de l'application : le MaterialTheme de material3.
 */
@Composable
fun CyneZoTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
