package com.lorvaria.arbol

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Top-level vals are built once, so every slot gets the same lambda instance on each recomposition
 * rather than a new one. Nothing here captures state, so text or icons never change at runtime.
 */
private val nameLabel: @Composable () -> Unit = {
    Text("Tu nombre")
}

private val headerRow: @Composable () -> Unit = {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
    ) {
        Image(
            painter = painterResource(R.drawable.tree_logo),
            contentDescription = "Árbol familiar",
            modifier = Modifier.size(39.dp)
        )
        Spacer(Modifier.width(9.dp))
        // maxLines = 1 keeps the title from wrapping beside the logo.
        Text(
            text = "Mi Árbol Genealógico",
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

private val settingsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Settings,
        contentDescription = "Configuración"
    )
}

/**
 * The RowScope receiver means these can fill only slots that provide one, such as button content,
 * not plain () -> Unit slots.
 */
private val cambiarModoButtonText: @Composable RowScope.() -> Unit = {
    Text("Cambiar modo")
}

/**
 * A null description makes accessibility services skip the icon, so the label next to it is what
 * they read.
 */
private val addFamilyButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PersonAdd, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("Agregar familiar")
}

private val verTodasText: @Composable RowScope.() -> Unit = {
    Text("Ver todas")
}

private val filledAddButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PersonAdd, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(5.dp))
    Text(
        text = "Agregar familiar",
        style = MaterialTheme.typography.labelMedium
    )
}

private val trashIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.DeleteOutline,
        contentDescription = "Papelera"
    )
}

private val searchPlaceholderText: @Composable () -> Unit = {
    Text("Buscar familiar o apodo")
}

private val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null)
}

private val todosText: @Composable () -> Unit = {
    Text("Todos")
}

private val favoritosText: @Composable () -> Unit = {
    Text("Favoritos")
}
