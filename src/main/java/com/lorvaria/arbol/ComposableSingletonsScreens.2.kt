package com.lorvaria.arbol

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp

/**
 * Held as a top-level value, so the lambda is created once and the same instance is passed on
 * every recomposition. The ColumnScope receiver matches the content slot of a Material3 Card.
 */
internal val prepareBranchCardContent: @Composable ColumnScope.() -> Unit = {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(Dp(15f)),
        Arrangement.Top,
        Alignment.CenterHorizontally
    ) {
        // contentDescription is null, so screen readers skip the icon and read only the text below
        // it.
        Icon(
            imageVector = Icons.Default.Upload,
            contentDescription = null,
            modifier = Modifier.size(Dp(33f)),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.height(Dp(8f)))
        Text(
            text = "Preparar una rama",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
/**
 * Keep the padding, icon size and 8 dp gap equal to prepareBranchCardContent so both cards share
 * one layout; only the icon, tint and extra label differ.
 */
internal val receiveBranchCardContent: @Composable ColumnScope.() -> Unit = {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(Dp(15f)),
        Arrangement.Top,
        Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Default.Download,
            contentDescription = null,
            modifier = Modifier.size(Dp(33f)),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(Dp(8f)))
        Text(
            text = "Recibir una rama",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            text = "Archivo protegido",
            style = MaterialTheme.typography.labelSmall
        )
    }
}
/**
 * maxLines = 2 lets the label wrap once; any longer text is cut at the second line.
 */
internal val sendIdentificationButtonContent: @Composable RowScope.() -> Unit = {
    val style = MaterialTheme.typography.labelSmall
    Text(
        text = "Enviar mi identificación",
        textAlign = TextAlign.Center,
        maxLines = 2,
        style = style
    )
}
internal val addIdentificationButtonContent: @Composable RowScope.() -> Unit = {
    val style = MaterialTheme.typography.labelSmall
    Text(
        text = "Agregar identificación recibida",
        textAlign = TextAlign.Center,
        maxLines = 2,
        style = style
    )
}
/**
 * Unlike the button contents, this has no receiver, so it fits label slots that take a plain
 * composable.
 */
internal val standardOptionLabel: @Composable () -> Unit = {
    Text(
        text = "Estándar"
    )
}
internal val fullOptionLabel: @Composable () -> Unit = {
    Text(
        text = "Plenos"
    )
}
internal val sendSecureBranchButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Enviar rama segura"
    )
}
internal val receiveFileButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Recibir archivo"
    )
}
internal val confirmShareButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Sí, compartir"
    )
}
