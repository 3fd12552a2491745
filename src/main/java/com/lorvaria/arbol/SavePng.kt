/*
 * Runs pngExportTask on the IO dispatcher and reports success or failure as text in exportMessage
 * rather than throwing.
 */
package com.lorvaria.arbol

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Guarda la imagen PNG en segundo plano y deja el resultado en el mensaje de exportación. */
suspend fun savePng(
    context: Context,
    uri: Uri,
    export: FamilyGraph.Layout,
    chosen: TreeExport.Selection,
    account: String,
    exportPhotos: MutableState<Boolean>,
    exportHigh: MutableState<Boolean>,
    exportMessage: MutableState<String>
) {
    try {
        // The message below is set only after withContext resumes on the caller's context.
        withContext(Dispatchers.IO) {
            pngExportTask(context, uri, export, chosen, account, exportPhotos, exportHigh)
        }
        exportMessage.value = "Imagen PNG guardada correctamente"
    } catch (e: Exception) {
        // Any Exception from the export lands here, and a missing message appears as null.
        exportMessage.value = "No se pudo guardar la imagen: ${e.message}"
    }
}
