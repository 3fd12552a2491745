/*
 * Runs pdfExportTask on the IO dispatcher and reports the outcome in exportMessage instead of
 * returning it or throwing.
 */
package com.lorvaria.arbol

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Guarda el PDF en segundo plano y deja el resultado en el mensaje de exportación. */
suspend fun savePdf(
    context: Context,
    uri: Uri,
    export: FamilyGraph.Layout,
    chosen: TreeExport.Selection,
    account: String,
    exportPhotos: MutableState<Boolean>,
    exportTitle: MutableState<String>,
    exportLandscape: MutableState<Boolean>,
    exportA4: MutableState<Boolean>,
    exportMessage: MutableState<String>
) {
    try {
        // withContext suspends until the export ends, then resumes on the caller's context.
        withContext(Dispatchers.IO) {
            pdfExportTask(context, uri, export, chosen, account, exportPhotos, exportTitle, exportLandscape, exportA4)
        }
        // Reached only when the export returned without throwing.
        exportMessage.value = "PDF guardado correctamente"
    } catch (e: Exception) {
        // If the exception has no message, the template inserts the text null.
        exportMessage.value = "No se pudo guardar el PDF: ${e.message}"
    }
}
