/*
 * Stores fixed labels as top-level composable lambdas shared across recompositions. RowScope ones
 * fit button content slots, and plain ones fit slots that take no receiver.
 */
package com.lorvaria.arbol

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val updateDownloadButtonText: @Composable RowScope.() -> Unit =
    {
            Text("Descargar actualización")
    }

internal val updateLaterButtonText: @Composable RowScope.() -> Unit =
    {
            Text("Ahora no")
    }

/**
 * Plain lambda without RowScope, so it goes where a slot takes no receiver.
 */
internal val updateAvailableText: @Composable () -> Unit =
    {
            Text("Nueva versión disponible")
    }

internal val updateCloseButtonText: @Composable RowScope.() -> Unit =
    {
            Text("Cerrar")
    }

internal val updatesTitleText: @Composable () -> Unit =
    {
            Text("Actualizaciones")
    }

internal val updateUrlLabelText: @Composable () -> Unit =
    {
            Text("Dirección HTTPS de version.json")
    }

internal val updateUrlText: @Composable () -> Unit =
    {
            Text("https://tuservidor/.../version.json")
    }

internal val updateSaveAddressButtonText: @Composable RowScope.() -> Unit =
    {
            Text("Guardar dirección")
    }

/**
 * Shows the same text as updateDownloadButtonText but is a separate lambda, so either can change
 * alone.
 */
internal val updateDownloadDialogButtonText: @Composable RowScope.() -> Unit =
    {
            Text("Descargar actualización")
    }
