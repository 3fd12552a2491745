/*
 * Keeps one retry label as a RowScope composable lambda, matching a Row-based button content slot.
 */
package com.lorvaria.arbol

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val mainRetryButtonText: @Composable RowScope.() -> Unit =
    {
            Text("Volver a intentar")
    }
