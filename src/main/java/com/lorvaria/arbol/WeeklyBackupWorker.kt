/*
 * Runs one scheduled backup for a single account as a WorkManager job. It creates a new file in
 * the user-chosen document tree, writes the backup from the account's opened local vault, then
 * reads the file back and compares the two results. A verified copy records a timestamped status.
 * Any other error deletes the created file, records a failure status and asks WorkManager to
 * retry.
 */
package com.lorvaria.arbol

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

class WeeklyBackupWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): ListenableWorker.Result {
        // Without the "account" input key the job fails outright, with no retry.
        val accountId = inputData.getString("account") ?: return ListenableWorker.Result.failure()
        // A disabled schedule counts as success, so WorkManager does not reschedule it.
        if (!WeeklyBackupSchedule.enabled(applicationContext, accountId)) return ListenableWorker.Result.success()
        var output: Uri? = null
        return try {
            // error() throws IllegalStateException, which the generic catch turns into a retry.
            if (AccountStore(applicationContext).all().none { it.id == accountId }) {
                error("La cuenta ya no está disponible")
            }
            val tree = WeeklyBackupSchedule.folder(applicationContext, accountId) ?: error("No hay carpeta configurada")
            // The tree URI is converted to the tree root's document URI to serve as the parent for
            // createDocument.
            val treeDoc = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
            val created = DocumentsContract.createDocument(
                applicationContext.contentResolver,
                treeDoc,
                "application/octet-stream",
                WeeklyBackupSchedule.fileName(accountId),
            ) ?: error("No se pudo crear el archivo en la carpeta seleccionada")
            // Set only once the file exists, so the catch deletes nothing this run did not create.
            output = created
            val password = WeeklyBackupSchedule.password(applicationContext, accountId)
            val database = LocalVault.open(applicationContext, accountId)
            try {
                val expected = FamilyBackup.create(applicationContext, created, database, accountId, password)
                val verified = FamilyBackup.check(applicationContext, created, password, accountId)
                // The summary from create must equal the one check reads back; a mismatch throws
                // and leads to delete and retry.
                check(expected == verified) { "El archivo no supera la comprobación posterior" }
                val stamp = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date())
                WeeklyBackupSchedule.updateStatus(applicationContext, accountId, "Copia verificada: $stamp (${verified.people} familiares)")
            } finally {
                // Closes the vault on both outcomes, before the outer catch runs.
                database.close()
            }
            ListenableWorker.Result.success()
        } catch (error: CancellationException) {
            // Rethrown so cancellation is not recorded as a failed backup or retried.
            throw error
        } catch (error: Exception) {
            // Remove the partially written file so the next attempt starts clean.
            output?.let { runCatching { DocumentsContract.deleteDocument(applicationContext.contentResolver, it) } }
            Log.w("ArbolBackupSemanal", "No se pudo completar el respaldo", error)
            WeeklyBackupSchedule.updateStatus(applicationContext, accountId, "No se pudo completar la última copia; revisa el destino de respaldo y vuelve a intentar.")
            ListenableWorker.Result.retry()
        }
    }
}
