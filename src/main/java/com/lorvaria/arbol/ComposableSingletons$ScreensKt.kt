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
// Compose lambda holders for the Screens screen and their getters. The lambdas
// declared here are the backup and restore button and field labels.
internal object `ComposableSingletons$ScreensKt` {

    /**
     * Each value is built once and reused on every recomposition. The first argument is its group
     * key and must stay distinct from the others. False marks the lambda as untracked, which fits
     * because it reads no outside state.
     */
    private val _lambda307373020: @Composable RowScope.() -> Unit = {
            Text(
                text = "Cancelar"
            )
    }

    /**
     * With no receiver, this lambda fits slots such as a dialog title, unlike the RowScope lambdas
     * used as button content.
     */
    private val _lambdaNeg1445778057: @Composable () -> Unit = composableLambdaInstance(
        -1445778057,
        false,
        @Composable
        {
            Text(
                text = "Compartir con permisos plenos"
            )
            Unit
        }
    ) as @Composable () -> Unit

    private val _lambda975975702: @Composable () -> Unit = composableLambdaInstance(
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
    ) as @Composable () -> Unit

    /**
     * ColumnScope stacks the two notices in the caller's column. Both use bodySmall so they read
     * as secondary text.
     */
    private val _lambda1051689069: @Composable ColumnScope.() -> Unit = {
            Text(
                text = "El registro detallado de envíos y recepciones estará disponible en una versión posterior.",
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                text = "Las donaciones realizadas siguen siendo válidas. Conserva los archivos enviados; el historial de operaciones aún está en desarrollo.",
                style = MaterialTheme.typography.bodySmall
            )
    }

    private val _lambda1686008271: @Composable RowScope.() -> Unit = {
            Text(
                text = "Agregar"
            )
    }

    /**
     * Repeated "Cancelar" label; each copy keeps its own key even though the text is the same.
     */
    private val _lambda2096618637: @Composable RowScope.() -> Unit = {
            Text(
                text = "Cancelar"
            )
    }

    private val _lambdaNeg884004120: @Composable () -> Unit = composableLambdaInstance(
        -884004120,
        false,
        @Composable
        {
            Text(
                text = "Confirmar identidad entre teléfonos"
            )
            Unit
        }
    ) as @Composable () -> Unit

    private val _lambdaNeg1451886138: @Composable RowScope.() -> Unit = {
            Text(
                text = "Sí, unir las fichas"
            )
    }

    /**
     * Another "Cancelar" with its own key; reusing a key across instances would break the
     * distinction between them.
     */
    private val _lambdaNeg1992315644: @Composable RowScope.() -> Unit = {
            Text(
                text = "Cancelar"
            )
    }

    private val _lambdaNeg1627598689: @Composable () -> Unit = composableLambdaInstance(
        -1627598689,
        false,
        @Composable
        {
            Text(
                text = "Confirmar: ¿es la misma persona?"
            )
            Unit
        }
    ) as @Composable () -> Unit

    private val _lambdaNeg1200330302: @Composable () -> Unit = composableLambdaInstance(
        -1200330302,
        false,
        @Composable
        {
            Text(
                text = "Mantener fichas separadas"
            )
            Unit
        }
    ) as @Composable () -> Unit

    private val _lambda94718199: @Composable RowScope.() -> Unit = {
            Text(
                text = "Aceptar e integrar"
            )
    }

    private val _lambdaNeg1434885400: @Composable () -> Unit = composableLambdaInstance(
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
    ) as @Composable () -> Unit

    private val _lambda1117941343: @Composable () -> Unit = composableLambdaInstance(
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
    ) as @Composable () -> Unit

    private val _lambdaNeg1667004128: @Composable () -> Unit = composableLambdaInstance(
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
    ) as @Composable () -> Unit

    private val _lambdaNeg156982303: @Composable () -> Unit = composableLambdaInstance(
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
    ) as @Composable () -> Unit

    private val _lambda1353039522: @Composable () -> Unit = composableLambdaInstance(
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
    ) as @Composable () -> Unit

    private val _lambda2090950744: @Composable () -> Unit = {
        Text("Contraseña (mínimo 6 caracteres)")
    }

    /**
     * This label says confirmation applies to creating a new backup. It should stay distinct from
     * the first password label so the two fields read differently.
     */
    private val _lambda1427623937: @Composable () -> Unit = {
        Text("Confirmar contraseña para un respaldo nuevo")
    }

    /**
     * The RowScope receiver matches a Row-content slot such as Material3 Button content, which is
     * typed `RowScope.() -> Unit`. A plain `() -> Unit` would not fit that parameter.
     */
    private val _lambda687580672: @Composable RowScope.() -> Unit = {
        Text(
            text = "Guardar respaldo"
        )
    }
    private val _lambda1408715689: @Composable RowScope.() -> Unit = {
        Text(
            text = "Abrir respaldo para restaurar"
        )
    }
    /**
     * The disable and enable labels for the weekly backup are separate instances, so the caller
     * picks one per state. Each keeps its own stable identity when the state flips.
     */
    private val _lambdaNeg1091037074: @Composable RowScope.() -> Unit = {
        Text(
            text = "Desactivar respaldo semanal"
        )
    }
    private val _lambda1673981061: @Composable RowScope.() -> Unit = {
        Text(
            text = "Elegir carpeta y activar respaldo semanal"
        )
    }
    /**
     * This final label for a full restore is separate from the open-backup label above. Choosing a
     * file and confirming the restore therefore show different text.
     */
    private val _lambdaNeg303597809: @Composable RowScope.() -> Unit = {
        Text(
            text = "Confirmar restauración completa"
        )
    }
    /**
     * Each getter returns a field stored once in this object, never a new lambda, so every call
     * gives back the same instance. Compose compares slot arguments by equality, so a call site
     * that passes one of these sees an unchanged argument on each recomposition and can skip it.
     */
    internal val `lambda$_1091037074`: @Composable RowScope.() -> Unit get() = _lambdaNeg1091037074
    internal val `lambda$_1200330302`: @Composable () -> Unit get() = _lambdaNeg1200330302
    internal val `lambda$_1434885400`: @Composable () -> Unit get() = _lambdaNeg1434885400
    internal val `lambda$_1445778057`: @Composable () -> Unit get() = _lambdaNeg1445778057
    internal val `lambda$_1451886138`: @Composable RowScope.() -> Unit get() = _lambdaNeg1451886138
    internal val `lambda$_156982303`: @Composable () -> Unit get() = _lambdaNeg156982303
    internal val `lambda$_1627598689`: @Composable () -> Unit get() = _lambdaNeg1627598689
    internal val `lambda$_1667004128`: @Composable () -> Unit get() = _lambdaNeg1667004128
    internal val `lambda$_1992315644`: @Composable RowScope.() -> Unit get() = _lambdaNeg1992315644
    internal val `lambda$_303597809`: @Composable RowScope.() -> Unit get() = _lambdaNeg303597809
    internal val `lambda$_884004120`: @Composable () -> Unit get() = _lambdaNeg884004120
    internal val `lambda$1051689069`: @Composable ColumnScope.() -> Unit get() = _lambda1051689069
    internal val `lambda$1117941343`: @Composable () -> Unit get() = _lambda1117941343
    internal val `lambda$1353039522`: @Composable () -> Unit get() = _lambda1353039522
    internal val `lambda$1408715689`: @Composable RowScope.() -> Unit get() = _lambda1408715689
    internal val `lambda$1427623937`: @Composable () -> Unit get() = _lambda1427623937
    internal val `lambda$1673981061`: @Composable RowScope.() -> Unit get() = _lambda1673981061
    internal val `lambda$1686008271`: @Composable RowScope.() -> Unit get() = _lambda1686008271
    internal val `lambda$2090950744`: @Composable () -> Unit get() = _lambda2090950744
    internal val `lambda$2096618637`: @Composable RowScope.() -> Unit get() = _lambda2096618637
    internal val `lambda$307373020`: @Composable RowScope.() -> Unit get() = _lambda307373020
    internal val `lambda$687580672`: @Composable RowScope.() -> Unit get() = _lambda687580672
    internal val `lambda$94718199`: @Composable RowScope.() -> Unit get() = _lambda94718199
    internal val `lambda$975975702`: @Composable () -> Unit get() = _lambda975975702
}
