/*
 * Unwraps the PNG options from Compose state and hands them, with the layout and chosen people, to
 * TreeExport.png; savePng runs it on Dispatchers.IO.
 */
package com.lorvaria.arbol

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

/** Trabajo pesado del PNG, fuera del hilo de dibujo. */
fun pngExportTask(
    context: Context,
    uri: Uri,
    export: FamilyGraph.Layout,
    chosen: TreeExport.Selection,
    account: String,
    exportPhotos: MutableState<Boolean>,
    exportHigh: MutableState<Boolean>
) {
    // Only chosen.people from the selection is passed on.
    TreeExport.png(
        context, uri, export, chosen.people, account,
        exportPhotos.value,
        exportHigh.value
    )
}
