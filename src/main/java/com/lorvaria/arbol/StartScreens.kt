package com.lorvaria.arbol

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The first screen: the owner writes their name and the first account is created with it.
 */
@Composable
fun WelcomeScreen(onCreate: (String) -> Unit, isCreating: Boolean, errorMessage: String?) {
    var name by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, androidx.compose.ui.Alignment.CenterVertically)
    ) {
        headerRow()
        Text("Guarda a tu familia en este teléfono. Empieza con tu nombre: serás la primera persona del árbol.")
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = nameLabel,
            singleLine = true,
            enabled = !isCreating,
            modifier = Modifier.fillMaxWidth()
        )
        Button(onClick = { onCreate(name) }, enabled = !isCreating, modifier = Modifier.fillMaxWidth()) {
            Text(if (isCreating) "Creando tu árbol…" else "Crear mi árbol")
        }
        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Shown when the account could not be opened; the retry runs the start again.
 */
@Composable
fun StartupProblemScreen(diagnostic: String, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, androidx.compose.ui.Alignment.CenterVertically)
    ) {
        Text("No se pudo abrir tu árbol", style = MaterialTheme.typography.titleMedium)
        Text(diagnostic, color = MaterialTheme.colorScheme.error)
        Button(onClick = onRetry, content = mainRetryButtonText)
    }
}

/**
 * The text shown to the user for a failure: its own message, or its kind when it has none.
 */
fun Throwable.diagnostic(): String = message?.takeIf { it.isNotBlank() } ?: javaClass.simpleName
