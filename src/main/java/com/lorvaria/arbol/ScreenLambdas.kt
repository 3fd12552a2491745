/*
 * Holds fixed Compose content, Spanish button and field labels, dialog titles, a warning, a
 * two-line notice and tree toolbar icons, as properties of one object, so screens pass the same
 * lambda instances into slots instead of building new ones. The receiver type shows where each
 * lambda fits: RowScope ones fit row-based slots such as button content, the ColumnScope one fits
 * column content, and plain ones fit title, text, label or icon slots. None reads state or
 * parameters, so each lambda's output is the same on every call.
 */
package com.lorvaria.arbol

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FitScreen
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Screen-level composable lambdas from the Screens file.
// It holds the cached lambdas for text buttons, labels, notices and small icons.
internal object ScreenLambdas {

    /**
     * Each value is built once and reused on every recomposition.
     */
    val cancelFullShareText: @Composable RowScope.() -> Unit = {
            Text(
                text = "Cancelar"
            )
    }

    /**
     * The title and the warning below take no receiver, which matches plain slots such as a
     * dialog's title and text.
     */
    val fullShareTitle: @Composable () -> Unit = {
        Text(
            text = "Compartir con permisos plenos"
        )
    }

    /**
     * The wording follows the FULL rule in PermissionRules: the recipient may modify its copy, but
     * received people are not sent on.
     */
    val fullShareWarningText: @Composable () -> Unit = {
        Text(
            text = "El destinatario podrá modificar su copia. La autorización será permanente; la redistribución posterior se habilitará cuando esté disponible la verificación de permisos en cadena. ¿Deseas continuar?"
        )
    }

    /**
     * Its ColumnScope receiver means both Texts stack when it is invoked inside a column, and both
     * use bodySmall from the current MaterialTheme, so their size follows the theme.
     */
    val historyNotice: @Composable ColumnScope.() -> Unit = {
            Text(
                text = "El registro detallado de envíos y recepciones estará disponible en una versión posterior.",
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                text = "Las donaciones realizadas siguen siendo válidas. Conserva los archivos enviados; el historial de operaciones aún está en desarrollo.",
                style = MaterialTheme.typography.bodySmall
            )
    }

    val addContactText: @Composable RowScope.() -> Unit = {
            Text(
                text = "Agregar"
            )
    }

    /**
     * Repeated "Cancelar" label; each copy is its own value even though the text is the same.
     */
    val cancelContactText: @Composable RowScope.() -> Unit = {
            Text(
                text = "Cancelar"
            )
    }

    val confirmIdentityTitle: @Composable () -> Unit = {
        Text(
            text = "Confirmar identidad entre teléfonos"
        )
    }

    val mergeFichasText: @Composable RowScope.() -> Unit = {
            Text(
                text = "Sí, unir las fichas"
            )
    }

    /**
     * Another "Cancelar", a value of its own like the one above.
     */
    val cancelBranchText: @Composable RowScope.() -> Unit = {
            Text(
                text = "Cancelar"
            )
    }

    val samePersonTitle: @Composable () -> Unit = {
        Text(
            text = "Confirmar: ¿es la misma persona?"
        )
    }

    /**
     * Unlike the other button labels, this has no RowScope receiver, so it fits only a slot that
     * expects a plain composable.
     */
    val keepSeparateText: @Composable () -> Unit = {
        Text(
            text = "Mantener fichas separadas"
        )
    }

    val acceptBranchText: @Composable RowScope.() -> Unit = {
            Text(
                text = "Aceptar e integrar"
            )
    }

    /**
     * contentDescription gives screen readers a label for the icon. The zoom, fit and export icons
     * share the 21.dp size.
     */
    val zoomOutIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ZoomOut,
            contentDescription = "Alejar",
            modifier = Modifier.size(21.dp)
        )
    }

    val zoomInIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ZoomIn,
            contentDescription = "Acercar",
            modifier = Modifier.size(21.dp)
        )
    }

    val fitTreeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.FitScreen,
            contentDescription = "Ajustar árbol",
            modifier = Modifier.size(21.dp)
        )
    }

    /**
     * At 20.dp, this icon is one step smaller than the other toolbar icons.
     */
    val legendIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Info,
            contentDescription = "Ver leyenda de conexiones",
            modifier = Modifier.size(20.dp)
        )
    }

    val exportIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.IosShare,
            contentDescription = "Exportar PDF o PNG",
            modifier = Modifier.size(21.dp)
        )
    }

    /**
     * This is only a label: the six-character minimum it states is not checked here.
     */
    val passwordLabel: @Composable () -> Unit = {
        Text("Contraseña (mínimo 6 caracteres)")
    }

    val confirmPasswordLabel: @Composable () -> Unit = {
        Text("Confirmar contraseña para un respaldo nuevo")
    }

    /**
     * From here to the end, every backup label takes a RowScope receiver for row-based slots such
     * as button content.
     */
    val saveBackupText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Guardar respaldo"
        )
    }
    val openBackupText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Abrir respaldo para restaurar"
        )
    }
    /**
     * The disable and enable labels are two separate values for the two weekly-backup states, and
     * the caller chooses which one to show.
     */
    val disableWeeklyText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Desactivar respaldo semanal"
        )
    }
    val enableWeeklyText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Elegir carpeta y activar respaldo semanal"
        )
    }
    val confirmRestoreText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Confirmar restauración completa"
        )
    }
}
