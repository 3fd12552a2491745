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

/**
 * Each slot is built once at top level, so every use passes the same lambda instance instead of
 * allocating a new one on each recomposition. The RowScope receiver lets it fill slots typed as
 * row content, such as a Material3 Button's.
 */
private val saveLocationText: @Composable RowScope.() -> Unit =
        {
            Text(
                "Elegir dónde guardar"
            )
        }

private val cancelText: @Composable RowScope.() -> Unit =
        {
            Text(
                "Cancelar"
            )
        }

/**
 * Without a receiver, this fits plain () -> Unit slots rather than row content.
 */
private val saveTreeText: @Composable () -> Unit =
        {
            Text(
                "Guardar árbol"
            )
        }

private val pdfTitleText: @Composable () -> Unit =
        {
            Text(
                "Título del PDF"
            )
        }

/**
 * This sets labelMedium explicitly, while the other texts here take the surrounding
 * LocalTextStyle.
 */
private val testText: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Probar",
                style = MaterialTheme.typography.labelMedium,
            )
        }

private val allowNotificationsText: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Permitir avisos",
                style = MaterialTheme.typography.labelMedium,
            )
        }

/**
 * The explicit size replaces Icon's default 24.dp, and the string is the content description that
 * accessibility services read aloud.
 */
private val notificationsInfoIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.Default.Info,
                "Información sobre avisos",
                Modifier.size(19.dp),
            )
        }

/**
 * A non-null description makes the icon-only control announceable to screen readers.
 */
private val previousMonthIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.Default.ChevronLeft,
                "Mes anterior"
            )
        }

private val nextMonthIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.Default.ChevronRight,
                "Mes siguiente"
            )
        }

private val closeText: @Composable RowScope.() -> Unit =
        {
            Text(
                "Cerrar"
            )
        }

private val trashText: @Composable () -> Unit =
        {
            Text(
                "Papelera"
            )
        }

private val restoreText: @Composable RowScope.() -> Unit =
        {
            Text(
                "Restaurar"
            )
        }

private val closeIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.Default.Close,
                "Cerrar"
            )
        }

private val galleryText: @Composable RowScope.() -> Unit =
        {
            Text(
                "Galería"
            )
        }

private val cameraText: @Composable RowScope.() -> Unit =
        {
            Text(
                "Cámara"
            )
        }

private val nameRequiredLabel: @Composable () -> Unit =
        {
            Text(
                "Nombre (obligatorio)"
            )
        }

private val nicknameOptionalLabel: @Composable () -> Unit =
        {
            Text(
                "Apodo (opcional)"
            )
        }

private val nameExampleText: @Composable () -> Unit =
        {
            Text(
                "Ejemplo: Gela"
            )
        }
