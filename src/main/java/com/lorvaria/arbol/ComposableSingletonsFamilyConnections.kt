/*
 * Holds fixed labels as top-level composable lambdas, each created once and reused on every
 * recomposition.
 */
package com.lorvaria.arbol

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Has no RowScope receiver, so it fits slots that take a plain composable lambda.
 */
internal val familyNoRegistradoText: @Composable () -> Unit =
    {
            Text("No registrado")
    }

internal val familyGuardarParentescosButtonText: @Composable RowScope.() -> Unit =
    {
            Text("Guardar parentescos")
    }

internal val familyCancelarButtonText: @Composable RowScope.() -> Unit =
    {
            Text("Cancelar")
    }
