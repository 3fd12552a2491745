package com.lorvaria.arbol

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composables "singleton" en caché: lambdas idénticas entre recomposiciones.
 */
internal object ComposableSingletons {
    val officialNameKeptText: @Composable () -> Unit = { Text("El nombre oficial se conserva.") }
    val paternalLastNameLabel: @Composable () -> Unit = { Text("Apellido paterno") }
    val maternalLastNameLabel: @Composable () -> Unit = { Text("Apellido materno") }
    val phoneLabel: @Composable () -> Unit = { Text("Teléfono") }
    val emailLabel: @Composable () -> Unit = { Text("Correo electrónico") }
    val addressLabel: @Composable () -> Unit = { Text("Domicilio") }
    /**
     * These take a RowScope receiver so they can go straight into a Button or TextButton content
     * slot. The plain () -> Unit ones fit label and dialog text slots.
     */
    val chooseParentsButtonText: @Composable RowScope.() -> Unit = { Text("Elegir padre, madre y parejas") }
    val addRelativeButtonText: @Composable RowScope.() -> Unit = { Text("Agregar familiar relacionado") }
    /**
     * The icon has no content description because the Text beside it already names the action, so
     * a screen reader does not announce it twice.
     */
    val sendToTrashButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.DeleteOutline, null)
        Text("Enviar a la papelera")
    }
    val closeButtonText: @Composable RowScope.() -> Unit = { Text("Cerrar") }
    val saveButtonText: @Composable RowScope.() -> Unit = { Text("Guardar") }
    val confirmSendTextButtonText: @Composable RowScope.() -> Unit = { Text("Sí, enviar") }
    val cancelTextButtonText: @Composable RowScope.() -> Unit = { Text("Cancelar") }
    /**
     * This has the same wording as sendToTrashButtonContent but no RowScope receiver, for slots
     * that do not supply one.
     */
    val sendToTrashText: @Composable () -> Unit = { Text("Enviar a la papelera") }
    val trashExplanationText: @Composable () -> Unit = {
        Text("La ficha se ocultará sólo en esta cuenta y podrás restaurarla desde la papelera. El árbol de quien la compartió no cambiará.")
    }
    val doneTextButtonText: @Composable RowScope.() -> Unit = { Text("Listo") }
    val settingsText: @Composable () -> Unit = { Text("Configuración") }
    val switchAccountButtonText: @Composable RowScope.() -> Unit = { Text("Cambiar de cuenta") }
}
