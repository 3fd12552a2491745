/*
 * Daily background job that, for each stored account, reads that account's people and relations
 * from its own database once, derives today's events and passes them to DailyFamilyAlerts.deliver.
 * A failing account is logged and skipped, and any failure makes WorkManager retry the whole run.
 * On a retry, deliver's per-day marker skips accounts already notified that day.
 */
package com.lorvaria.arbol

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.LocalDate
import kotlinx.coroutines.flow.first

class DailyFamilyAlertWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val context = applicationContext
        // Succeeds rather than retrying, so missing permission just waits for the next daily
        // period.
        if (!DailyFamilyAlerts.permissionGranted(context)) return Result.success()
        val today = LocalDate.now()
        var failed = false
        AccountStore(context).all().forEach { account ->
            try {
                val database = LocalVault.open(context, account.id)
                try {
                    val dao = database.familyDao()
                    val people = dao.observePeople().first()
                    val relations = dao.observeRelations().first()
                    DailyFamilyAlerts.deliver(
                        context = context,
                        account = account,
                        events = FamilyAlertPolicy.todayEvents(people, relations, today),
                        date = today,
                    )
                } finally {
                    database.close()
                }
            } catch (e: Exception) {
                failed = true
                Log.e("ArbolAvisos", "No se pudieron procesar los avisos de una cuenta", e)
            }
        }
        return if (failed) Result.retry() else Result.success()
    }
}
