/*
 * Holds the app's fixed Spanish UI text and icons as prebuilt composable lambdas, which screens
 * pass into Material slots instead of writing that content inline. Each value is created once,
 * when its holder initializes, so a screen gets the same lambda instance on every recomposition.
 * Lambdas with a RowScope receiver fit slots such as a Material3 button's content. The ColumnScope
 * ones fit a Card's content, and the ones with no receiver fit label, placeholder, icon or title
 * slots. MaterialTheme is read inside each lambda, so colours and typography follow the theme
 * active where the lambda is invoked.
 */
package com.lorvaria.arbol

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal val nameLabel: @Composable () -> Unit = {
    Text("Tu nombre")
}

/**
 * Centres the 39 dp logo and the title vertically in one row. maxLines = 1 keeps a long title from
 * wrapping, and Text's default overflow clips the extra.
 */
internal val headerRow: @Composable () -> Unit = {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
    ) {
        // painterResource resolves the drawable during composition. The description gives screen
        // readers a name for the image.
        Image(
            painter = painterResource(R.drawable.tree_logo),
            contentDescription = "Árbol familiar",
            modifier = Modifier.size(39.dp)
        )
        Spacer(Modifier.width(9.dp))
        Text(
            text = "Mi Árbol Genealógico",
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

internal val settingsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Settings,
        contentDescription = "Configuración"
    )
}

/**
 * A RowScope receiver matches the content slot of Material3 buttons, which place their children in
 * a Row.
 */
internal val cambiarModoButtonText: @Composable RowScope.() -> Unit = {
    Text("Cambiar modo")
}

/**
 * The icon has no description because the text beside it already names the action. The 8 dp spacer
 * keeps the two apart.
 */
internal val addFamilyButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PersonAdd, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("Agregar familiar")
}

internal val verTodasText: @Composable RowScope.() -> Unit = {
    Text("Ver todas")
}

/**
 * This is a smaller version of addFamilyButtonContent, with an 18 dp icon, a 5 dp gap and
 * labelMedium text instead of the default text style.
 */
internal val filledAddButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PersonAdd, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(5.dp))
    Text(
        text = "Agregar familiar",
        style = MaterialTheme.typography.labelMedium
    )
}

internal val trashIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.DeleteOutline,
        contentDescription = "Papelera"
    )
}

internal val searchPlaceholderText: @Composable () -> Unit = {
    Text("Buscar familiar o apodo")
}

/**
 * The null description leaves the field's placeholder or label to name the search for
 * accessibility services.
 */
internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = null)
}

/**
 * Plain labels with no receiver, so they fit any slot typed as a receiverless composable.
 */
internal val todosText: @Composable () -> Unit = {
    Text("Todos")
}

internal val favoritosText: @Composable () -> Unit = {
    Text("Favoritos")
}

/**
 * A ColumnScope receiver matches a Card's content slot. The inner Column fills the width, pads by
 * 15 dp and centres the icon and title horizontally. Dp(15f) equals 15.dp.
 */
internal val prepareBranchCardContent: @Composable ColumnScope.() -> Unit = {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(Dp(15f)),
        Arrangement.Top,
        Alignment.CenterHorizontally
    ) {
        // The primary tint here, against onSurfaceVariant on the receive card, gives the two cards
        // different icon colours.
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
        // Only the receive card has this third line, so with the same padding and spacing it is
        // one labelSmall line taller than the prepare card.
        Text(
            text = "Archivo protegido",
            style = MaterialTheme.typography.labelSmall
        )
    }
}
/**
 * Centred text that wraps to at most two lines, which suits a narrow button. Anything past two
 * lines is clipped by Text's default overflow.
 */
internal val sendIdentificationButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Enviar mi identificación",
        textAlign = TextAlign.Center,
        maxLines = 2,
        style = MaterialTheme.typography.labelSmall
    )
}
internal val addIdentificationButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Agregar identificación recibida",
        textAlign = TextAlign.Center,
        maxLines = 2,
        style = MaterialTheme.typography.labelSmall
    )
}
/**
 * Receiverless labels for two alternatives. Which one is chosen is decided by the caller, not
 * here.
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

/**
 * Composables "singleton" en caché: lambdas idénticas entre recomposiciones.
 */
internal object ComposableSingletons {
    /**
     * These fields are initialized the first time the object is accessed and are reached as
     * ComposableSingletons.name. Otherwise they are used the same way as the top-level values
     * above.
     */
    val officialNameKeptText: @Composable () -> Unit = { Text("El nombre oficial se conserva.") }
    val paternalLastNameLabel: @Composable () -> Unit = { Text("Apellido paterno") }
    val maternalLastNameLabel: @Composable () -> Unit = { Text("Apellido materno") }
    val phoneLabel: @Composable () -> Unit = { Text("Teléfono") }
    val emailLabel: @Composable () -> Unit = { Text("Correo electrónico") }
    val addressLabel: @Composable () -> Unit = { Text("Domicilio") }
    val chooseParentsButtonText: @Composable RowScope.() -> Unit = { Text("Elegir padre, madre y parejas") }
    val addRelativeButtonText: @Composable RowScope.() -> Unit = { Text("Agregar familiar relacionado") }
    /**
     * The icon and the text sit next to each other in the button's Row with no spacer. The null
     * description leaves the text as the only spoken label.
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
     * This is the same wording as sendToTrashButtonContent but with no receiver, so it fits a
     * title or label slot rather than a button.
     */
    val sendToTrashText: @Composable () -> Unit = { Text("Enviar a la papelera") }
    /**
     * There is no maxLines, so the whole explanation wraps across as many lines as the available
     * width needs.
     */
    val trashExplanationText: @Composable () -> Unit = {
        Text("La ficha se ocultará sólo en esta cuenta y podrás restaurarla desde la papelera. El árbol de quien la compartió no cambiará.")
    }
    /**
     * Button-content lambdas like this one rely on the caller for the click action. They only
     * supply what the button displays.
     */
    val doneTextButtonText: @Composable RowScope.() -> Unit = { Text("Listo") }
    val settingsText: @Composable () -> Unit = { Text("Configuración") }
    val switchAccountButtonText: @Composable RowScope.() -> Unit = { Text("Cambiar de cuenta") }
}
