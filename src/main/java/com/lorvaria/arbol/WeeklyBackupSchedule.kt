/*
 * Stores per-account weekly backup settings in one private preferences file, each key suffixed
 * with the account id. It schedules WeeklyBackupWorker with WorkManager. activate must run before
 * folder or password can return values; disable cancels the jobs and removes the folder and the
 * secret.
 */
package com.lorvaria.arbol

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object WeeklyBackupSchedule {
    private const val PREFS = "weekly_backup_options"

    internal fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * This is the unique periodic work name. The one-off job uses the same name plus "_initial",
     * so disable can cancel both.
     */
    private fun name(accountId: String) = "family_weekly_$accountId"

    private fun nowName(accountId: String): String {
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(Date())
        // Keeps at most the first 8 characters of the account id, followed by a timestamp in the
        // format yyyyMMdd_HHmmss in the device's time zone.
        return "ArbolSemanal_${accountId.take(8)}_$stamp.agfb"
    }

    fun enabled(context: Context, accountId: String) =
        prefs(context).getBoolean("enabled_$accountId", false)

    fun status(context: Context, accountId: String) =
        prefs(context).getString("status_$accountId", "Aún no se ha realizado una copia automática.") ?: "Sin información"

    fun activate(context: Context, accountId: String, tree: Uri, password: String) {
        // Both require checks throw IllegalArgumentException before any permission, preference or
        // job is touched.
        require(password.length >= 6) { "La contraseña necesita al menos 6 caracteres" }
        require(tree.scheme == "content") { "Elige una carpeta válida" }
        // Persisting read and write access lets the worker use the chosen folder later, including
        // after a restart.
        context.contentResolver.takePersistableUriPermission(
            tree,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        // The plaintext bytes are zeroed in the finally block, even if encryption throws.
        val local = password.toByteArray(Charsets.UTF_8)
        val protected = try {
            LocalVault.encryptForAccount(accountId, local)
        } finally {
            local.fill(0)
        }
        // commit writes synchronously and returns false on failure, so check throws before any
        // work is enqueued if the settings were not saved.
        check(
            prefs(context).edit()
                .putString("folder_$accountId", tree.toString())
                .putString("secret_$accountId", Base64.getEncoder().encodeToString(protected))
                .putBoolean("enabled_$accountId", true)
                .putString("status_$accountId", "Respaldo semanal programado; esperando primera ejecución")
                .commit()
        ) { "No se pudo guardar la configuración del respaldo semanal" }
        val data = Data.Builder().putString("account", accountId).build()
        val requirements = Constraints.Builder()
            .setRequiresBatteryNotLow(true)
            .setRequiresStorageNotLow(true)
            .build()
        // UPDATE keeps any existing periodic job under this name and updates its definition, so
        // activating again does not add a second schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            name(accountId), ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequest.Builder(WeeklyBackupWorker::class.java, 7, TimeUnit.DAYS)
                .setInputData(data).setConstraints(requirements).build()
        )
        // Requests a first backup without waiting a week, under the same battery and storage
        // constraints. REPLACE drops a pending earlier one-off run.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "${name(accountId)}_initial", ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(WeeklyBackupWorker::class.java)
                .setInputData(data).setConstraints(requirements).build()
        )
    }

    fun disable(context: Context, accountId: String) {
        WorkManager.getInstance(context).cancelUniqueWork(name(accountId))
        WorkManager.getInstance(context).cancelUniqueWork("${name(accountId)}_initial")
        // apply writes asynchronously. The enabled flag stays false and the status records the
        // deactivation.
        prefs(context).edit().remove("folder_$accountId").remove("secret_$accountId")
            .putBoolean("enabled_$accountId", false)
            .putString("status_$accountId", "Respaldo semanal desactivado").apply()
    }

    /**
     * Returns null when the account was never activated or was later disabled.
     */
    internal fun folder(context: Context, accountId: String): Uri? =
        prefs(context).getString("folder_$accountId", null)?.let(Uri::parse)

    /**
     * Throws IllegalStateException when no secret is stored. The decrypted bytes are zeroed after
     * the String is built.
     */
    internal fun password(context: Context, accountId: String): String {
        val encoded = prefs(context).getString("secret_$accountId", null)
            ?: error("Falta la contraseña protegida del respaldo")
        val local = LocalVault.decryptForAccount(
            accountId,
            Base64.getDecoder().decode(encoded)
        )
        try { return String(local, Charsets.UTF_8) } finally { local.fill(0) }
    }

    internal fun updateStatus(context: Context, accountId: String, value: String) {
        // apply writes asynchronously, so an immediate read of status may still see the previous
        // value.
        prefs(context).edit().putString("status_$accountId", value).apply()
    }

    internal fun fileName(accountId: String): String = nowName(accountId)
}
