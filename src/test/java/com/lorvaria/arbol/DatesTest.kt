/*
 * Checks the Dates section's monthly calendar and the daily alert worker against people seeded
 * with birthdays relative to today. accountWith creates a Normal-mode account and saves people
 * built by factories that receive the account id. The calendar test steps one month forward and
 * back. The worker test runs DailyFamilyAlertWorker twice through a fresh WorkManager delegate
 * that setUp installs and tearDown removes.
 */
package com.lorvaria.arbol

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.lorvaria.arbol.stubs.AndroidKeyStoreStandIn
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DatesTest {
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        UiDriver.track()
        // A phone starts WorkManager in every new process; Robolectric keeps its singleton across tests.
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().build()))
    }

    @After
    fun tearDown() = WorkManagerImpl.setDelegate(null)

    /**
     * Each factory gets the new account id so it can set originalAuthor. The vault is closed
     * before the activity opens it.
     */
    private fun accountWith(vararg people: (String) -> Person): LocalAccount {
        val account = AccountStore(context).create("Ana Torres")
        AccountStore(context).mode(account.id, "Normal")
        val database = LocalVault.open(context, account.id)
        runBlocking { people.forEach { database.familyDao().savePerson(it(account.id)) } }
        database.close()
        return account
    }

    @Test
    fun calendarListsABirthdayInItsMonthAndMovesBetweenMonths() {
        // Next month rolls into the next year after month 12. The age is then computed from
        // next.year, the year of the displayed month.
        val next = YearMonth.now().plusMonths(1)
        // The day is fixed at 10 and the month is zero-padded to two digits, in day/month/year
        // order.
        accountWith({ Person(firstName = "Eva", paternalSurname = "Ruiz", birth = "10/%02d/1988".format(next.monthValue), notifications = true, originalAuthor = it) })
        Robolectric.buildActivity(MainActivity::class.java).setup()
        UiDriver.click(WorkspaceState.SECTION_DATES)
        // The section opens on the current month, which has no birthday.
        assertFalse(UiDriver.shows("Eva Ruiz"))
        UiDriver.click("Mes siguiente")
        UiDriver.waitFor("10 · Cumpleaños: Eva Ruiz (${next.year - 1988} años)")
        UiDriver.click("Mes anterior")
        assertFalse(UiDriver.shows("Eva Ruiz"))
        // MainActivity scheduled the daily alerts on the WorkManager it found started.
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosByTag("family_calendar_notifications").get().size)
    }

    @Test
    fun dailyWorkerPostsTodaysBirthdayOnceADay() {
        // Without this permission the worker could not post notifications on newer Android
        // versions.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val today = LocalDate.now()
        // Both share today's birthday, but only Eva has notifications enabled.
        accountWith(
            { Person(firstName = "Eva", birth = "%02d/%02d/1988".format(today.dayOfMonth, today.monthValue), notifications = true, originalAuthor = it) },
            { Person(firstName = "Luis", birth = "%02d/%02d/1988".format(today.dayOfMonth, today.monthValue), originalAuthor = it) }
        )
        val notifications = context.getSystemService(NotificationManager::class.java)
        runDailyWorker()
        // Only Eva's alert is posted; Luis is skipped because notifications is left unset for him.
        assertEquals(listOf("Cumpleaños: Eva"), shadowOf(notifications).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() })
        notifications.cancelAll()
        runDailyWorker()
        // After cancelAll, a second run on the same day must post nothing.
        assertEquals(0, shadowOf(notifications).allNotifications.size)
    }

    private fun runDailyWorker() {
        // Runs the worker once, directly, and waits until WorkManager reports it SUCCEEDED.
        val request = OneTimeWorkRequest.from(DailyFamilyAlertWorker::class.java)
        val workManager = WorkManager.getInstance(context).apply { enqueue(request) }
        UiDriver.idle { workManager.getWorkInfoById(request.id).get()?.state == WorkInfo.State.SUCCEEDED }
    }
}
