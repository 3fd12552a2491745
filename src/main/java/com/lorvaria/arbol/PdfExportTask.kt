/*
 * Unwraps the PDF options held in Compose state and passes them, with the layout and chosen
 * people, to TreeExport.pdf; savePdf runs it on Dispatchers.IO.
 */
package com.lorvaria.arbol

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

/** Trabajo pesado del PDF, fuera del hilo de dibujo. */
fun pdfExportTask(
    context: Context,
    uri: Uri,
    export: FamilyGraph.Layout,
    chosen: TreeExport.Selection,
    account: String,
    exportPhotos: MutableState<Boolean>,
    exportTitle: MutableState<String>,
    exportLandscape: MutableState<Boolean>,
    exportA4: MutableState<Boolean>
) {
    // Each state value is read once here, so a change made after this call does not affect the
    // file being written.
    TreeExport.pdf(
        context, uri, export, chosen.people, account,
        exportPhotos.value,
        exportTitle.value,
        exportLandscape.value,
        exportA4.value
    )
}
