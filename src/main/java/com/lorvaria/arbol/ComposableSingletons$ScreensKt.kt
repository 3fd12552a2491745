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
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Screen-level composable lambdas from the Screens file.
// It holds the cached lambdas for text buttons, labels, notices and small icons.
internal object `ComposableSingletons$ScreensKt` {

    /**
     * Each value is built once and reused on every recomposition. The first argument is its group
     * key and must stay distinct from the others. False marks the lambda as untracked, which fits
     * because it reads no outside state.
     */
    val `lambda$307373020` = composableLambdaInstance(
        307373020,
        false,
        @Composable
        fun RowScope.() {
            Text(
                text = "Cancelar"
            )
        }
    )

    /**
     * With no receiver, this lambda fits slots such as a dialog title, unlike the RowScope lambdas
     * used as button content.
     */
    val `lambda$-1445778057` = composableLambdaInstance(
        -1445778057,
        false,
        @Composable
        {
            Text(
                text = "Compartir con permisos plenos"
            )
            Unit
        }
    )

    val `lambda$975975702` = composableLambdaInstance(
        975975702,
        false,
        @Composable
        {
            // The body warns that the grant is permanent and asks for confirmation before
            // continuing.
            Text(
                text = "El destinatario podrá modificar su copia. La autorización será permanente; la redistribución posterior se habilitará cuando esté disponible la verificación de permisos en cadena. ¿Deseas continuar?"
            )
            Unit
        }
    )

    /**
     * ColumnScope stacks the two notices in the caller's column. Both use bodySmall so they read
     * as secondary text.
     */
    val `lambda$1051689069` = composableLambdaInstance(
        1051689069,
        false,
        @Composable
        fun ColumnScope.() {
            Text(
                text = "El registro detallado de envíos y recepciones estará disponible en una versión posterior.",
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                text = "Las donaciones realizadas siguen siendo válidas. Conserva los archivos enviados; el historial de operaciones aún está en desarrollo.",
                style = MaterialTheme.typography.bodySmall
            )
        }
    )

    val `lambda$1686008271` = composableLambdaInstance(
        1686008271,
        false,
        @Composable
        fun RowScope.() {
            Text(
                text = "Agregar"
            )
        }
    )

    /**
     * Repeated "Cancelar" label; each copy keeps its own key even though the text is the same.
     */
    val `lambda$2096618637` = composableLambdaInstance(
        2096618637,
        false,
        @Composable
        fun RowScope.() {
            Text(
                text = "Cancelar"
            )
        }
    )

    val `lambda$-884004120` = composableLambdaInstance(
        -884004120,
        false,
        @Composable
        {
            Text(
                text = "Confirmar identidad entre teléfonos"
            )
            Unit
        }
    )

    val `lambda$-1451886138` = composableLambdaInstance(
        -1451886138,
        false,
        @Composable
        fun RowScope.() {
            Text(
                text = "Sí, unir las fichas"
            )
        }
    )

    /**
     * Another "Cancelar" with its own key; reusing a key across instances would break the
     * distinction between them.
     */
    val `lambda$-1992315644` = composableLambdaInstance(
        -1992315644,
        false,
        @Composable
        fun RowScope.() {
            Text(
                text = "Cancelar"
            )
        }
    )

    val `lambda$-1627598689` = composableLambdaInstance(
        -1627598689,
        false,
        @Composable
        {
            Text(
                text = "Confirmar: ¿es la misma persona?"
            )
            Unit
        }
    )

    val `lambda$-1200330302` = composableLambdaInstance(
        -1200330302,
        false,
        @Composable
        {
            Text(
                text = "Mantener fichas separadas"
            )
            Unit
        }
    )

    val `lambda$94718199` = composableLambdaInstance(
        94718199,
        false,
        @Composable
        fun RowScope.() {
            Text(
                text = "Aceptar e integrar"
            )
        }
    )

    val `lambda$-1434885400` = composableLambdaInstance(
        -1434885400,
        false,
        @Composable
        {
            // These icon-only controls have no visible text, so contentDescription is what
            // accessibility services announce for them.
            Icon(
                imageVector = Icons.Default.ZoomOut,
                contentDescription = "Alejar",
                modifier = Modifier.size(21.dp)
            )
            Unit
        }
    )

    val `lambda$1117941343` = composableLambdaInstance(
        1117941343,
        false,
        @Composable
        {
            Icon(
                imageVector = Icons.Default.ZoomIn,
                contentDescription = "Acercar",
                modifier = Modifier.size(21.dp)
            )
            Unit
        }
    )

    val `lambda$-1667004128` = composableLambdaInstance(
        -1667004128,
        false,
        @Composable
        {
            Icon(
                imageVector = Icons.Default.FitScreen,
                contentDescription = "Ajustar árbol",
                modifier = Modifier.size(21.dp)
            )
            Unit
        }
    )

    val `lambda$-156982303` = composableLambdaInstance(
        -156982303,
        false,
        @Composable
        {
            // 20.dp, one less than the 21.dp used by the other icons here.
            Icon(
                imageVector = Icons.Default.Info,
                contentDescription = "Ver leyenda de conexiones",
                modifier = Modifier.size(20.dp)
            )
            Unit
        }
    )

    val `lambda$1353039522` = composableLambdaInstance(
        1353039522,
        false,
        @Composable
        {
            Icon(
                imageVector = Icons.Default.IosShare,
                contentDescription = "Exportar PDF o PNG",
                modifier = Modifier.size(21.dp)
            )
            Unit
        }
    )
}
