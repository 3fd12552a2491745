/*
 * Holds fixed Spanish-language labels and icons as top-level composable lambdas, so a screen can
 * pass one straight into a slot parameter instead of building the Text or Icon inline. The ones
 * typed with a RowScope receiver can only be invoked inside a RowScope, which matches slots whose
 * content lambda has that receiver. The others take no receiver and fit plain composable slots.
 * None keeps state; each call just emits its node.
 */
package com.lorvaria.arbol

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val saveLocationText: @Composable RowScope.() -> Unit =
        {
            Text(
                "Elegir dónde guardar"
            )
        }

internal val cancelText: @Composable RowScope.() -> Unit =
        {
            Text(
                "Cancelar"
            )
        }

internal val saveTreeText: @Composable () -> Unit =
        {
            Text(
                "Guardar árbol"
            )
        }

internal val pdfTitleText: @Composable () -> Unit =
        {
            Text(
                "Título del PDF"
            )
        }

/**
 * Unlike the plain labels, the style comes from MaterialTheme.typography.labelMedium, read during
 * composition, so it follows whichever theme encloses the caller.
 */
internal val testText: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Probar",
                style = MaterialTheme.typography.labelMedium,
            )
        }

internal val allowNotificationsText: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Permitir avisos",
                style = MaterialTheme.typography.labelMedium,
            )
        }

/**
 * The second argument is the content description read by accessibility services; the fixed 19.dp
 * size replaces Icon's default 24.dp.
 */
internal val notificationsInfoIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.Default.Info,
                "Información sobre avisos",
                Modifier.size(19.dp),
            )
        }

/**
 * The non-null content description makes screen readers announce the chevron; the icon keeps
 * Icon's default size.
 */
internal val previousMonthIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.Default.ChevronLeft,
                "Mes anterior"
            )
        }

internal val nextMonthIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.Default.ChevronRight,
                "Mes siguiente"
            )
        }

internal val closeText: @Composable RowScope.() -> Unit =
        {
            Text(
                "Cerrar"
            )
        }

internal val trashText: @Composable () -> Unit =
        {
            Text(
                "Papelera"
            )
        }

internal val restoreText: @Composable RowScope.() -> Unit =
        {
            Text(
                "Restaurar"
            )
        }

/**
 * Shares its description string with closeText but has no RowScope receiver, so it fits an icon
 * slot rather than a row-scoped one.
 */
internal val closeIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.Default.Close,
                "Cerrar"
            )
        }

internal val galleryText: @Composable RowScope.() -> Unit =
        {
            Text(
                "Galería"
            )
        }

internal val cameraText: @Composable RowScope.() -> Unit =
        {
            Text(
                "Cámara"
            )
        }

/**
 * The requirement exists only in the wording; nothing here enforces it.
 */
internal val nameRequiredLabel: @Composable () -> Unit =
        {
            Text(
                "Nombre (obligatorio)"
            )
        }

internal val nicknameOptionalLabel: @Composable () -> Unit =
        {
            Text(
                "Apodo (opcional)"
            )
        }

internal val nameExampleText: @Composable () -> Unit =
        {
            Text(
                "Ejemplo: Gela"
            )
        }
