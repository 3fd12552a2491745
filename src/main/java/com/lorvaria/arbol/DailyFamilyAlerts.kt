/*
 * Schedules, builds and shows the daily family-date notifications. The chosen hour and minute live
 * in private preferences, 09:00 by default. setTime saves them and calls schedule, which enqueues
 * one unique 24-hour periodic DailyFamilyAlertWorker whose initial delay FamilyAlertPolicy
 * computes from now and that time. The worker calls deliver for each account, and deliver records
 * the date in the same preferences so an account is notified at most once a day.
 */
package com.lorvaria.arbol

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit

object DailyFamilyAlerts {
    private const val CHANNEL_ID = "arbol_fechas_familiares_v1"
    private const val WORK_NAME = "arbol_fechas_diarias_v1"
    private const val PREFS = "daily_family_alerts"
    private const val HOUR = "hour"
    private const val MINUTE = "minute"

    /**
     * Stored values are clamped, so a bad entry still yields a valid time instead of an exception
     * from LocalTime.of.
     */
    fun time(context: Context): LocalTime {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return LocalTime.of(
            prefs.getInt(HOUR, 9).coerceIn(0, 23),
            prefs.getInt(MINUTE, 0).coerceIn(0, 59),
        )
    }

    /**
     * Below Android 13 there is no runtime notification permission, so only the app-wide
     * notification switch is checked; from 13 on both must pass.
     */
    fun permissionGranted(context: Context): Boolean =
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED) &&
            NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun setTime(context: Context, hour: Int, minute: Int) {
        require(hour in 0..23 && minute in 0..59)
        // commit writes synchronously and reports success, so the new time is stored before
        // schedule reads it back through time().
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(HOUR, hour)
            .putInt(MINUTE, minute)
            .commit()
        check(saved) { "No se pudo guardar la hora de las notificaciones" }
        // Replacing is needed because KEEP would leave the old request and its old initial delay
        // in place.
        schedule(context, replace = true)
    }

    fun schedule(context: Context, replace: Boolean = false) {
        createChannel(context)
        val time = time(context)
        val initialDelay = FamilyAlertPolicy.firstDelayMillis(
            ZonedDateTime.now(),
            time.hour,
            time.minute,
        )
        val request = PeriodicWorkRequestBuilder<DailyFamilyAlertWorker>(
            24, TimeUnit.HOURS,
        )
            .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
            .addTag("family_calendar_notifications")
            .build()
        // The unique name allows a single periodic job; with KEEP, a repeated call leaves the
        // existing job and its timing untouched.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            if (replace) ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE
            else ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    /**
     * Called before each post; registering the same channel id again does not create a duplicate
     * channel.
     */
    private fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Fechas importantes de la familia",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Cumpleaños, aniversarios de matrimonio y fallecimiento activados"
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)
    }

    fun sendTest(context: Context) {
        if (!permissionGranted(context)) return
        createChannel(context)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_tree)
            .setContentTitle("Prueba de notificaciones")
            .setContentText("Los avisos de Mi Árbol Genealógico están activados.")
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build()
        try {
            // A fixed id, so repeated tests replace one notification instead of stacking.
            NotificationManagerCompat.from(context).notify(101_419, notification)
        } catch (e: SecurityException) {
            Log.w("ArbolAvisos", "El sistema no permitió mostrar la prueba", e)
        }
    }

    internal fun deliver(
        context: Context,
        account: LocalAccount,
        events: List<FamilyEvent>,
        date: LocalDate,
    ) {
        if (events.isEmpty() || !permissionGranted(context)) return
        createChannel(context)
        // At most twelve lines are listed; for 15 events the text ends with "Y 3 fechas más".
        val text = events.take(12).joinToString("\n") {
            "${it.label}: ${it.name}"
        } + if (events.size > 12) "\nY ${events.size - 12} fechas más" else ""
        // A single event becomes the headline itself; otherwise the headline gives the count, such
        // as "3 fechas importantes hoy".
        val title = if (events.size == 1) {
            "${events[0].label}: ${events[0].name}"
        } else {
            "${events.size} fechas importantes hoy"
        }
        // Clearing the sign bit keeps the id non-negative. The same account always gets the same
        // id, so its later notification replaces the earlier one. The id also serves as the
        // PendingIntent request code.
        val id = account.id.hashCode() and Int.MAX_VALUE
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Remembers the last day each account was notified, so it is notified at most once a day
        val key = "last_${account.id}"
        // Compares the stored string with today's LocalDate.toString() form.
        if (prefs.getString(key, null) == date.toString()) return
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pending = PendingIntent.getActivity(
            context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_tree)
            .setContentTitle("Árbol familiar · ${account.name}")
            .setContentText(title)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(id, notification)
            // The date is stored only after notify returns, so a SecurityException leaves the day
            // unmarked and a later run can try again.
            prefs.edit().putString(key, date.toString()).apply()
        } catch (e: SecurityException) {
            Log.w("ArbolAvisos", "Se necesita permiso para mostrar avisos", e)
        }
    }
}
