/*
 * Defines three fixed button labels as top-level RowScope composable lambdas, so the same
 * instances reach button content slots on each recomposition.
 */
package com.lorvaria.arbol

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val photoCropCancelarButtonText: @Composable RowScope.() -> Unit =
    {
            Text("Cancelar")
    }

internal val photoCropUsarFotoButtonText: @Composable RowScope.() -> Unit =
    {
            Text("Usar foto")
    }

internal val photoCropCerrarButtonText: @Composable RowScope.() -> Unit =
    {
            Text("Cerrar")
    }
