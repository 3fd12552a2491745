/*
 * Shows one month of family dates and the daily alert settings. The month state drives
 * FamilyDates.events, whose result is cut down to that month; the same events supply the days
 * marked in MonthGrid and the text list below it. AlertSettings reads the alert time and the
 * notification permission from DailyFamilyAlerts, writes the time back on save and rereads the
 * permission after a request.
 */
package com.lorvaria.arbol

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

private val monthTitle = DateTimeFormatter.ofPattern("MMMM 'de' uuuu", Locale("es", "MX"))

/**
 * The Fechas tab: a month calendar of the family dates (birthdays, anniversaries of death and
 * marriage of the people with reminders on) and the daily alert settings.
 */
@Composable
internal fun DatesSection(state: WorkspaceState, people: List<Person>, relations: List<FamilyRelationship>) {
    // Starts at the current month; plain remember, so it returns to the current month when the
    // section is composed again.
    var month by remember { mutableStateOf(YearMonth.now()) }
    // Computed from the month's first day, each anniversary falling in the month carries that year's age.
    val events = FamilyDates.events(people, month.atDay(1), relations).filter { YearMonth.from(it.date) == month }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { month = month.minusMonths(1) }, content = previousMonthIcon)
            Text(month.format(monthTitle).replaceFirstChar { it.uppercase() }, Modifier.weight(1f), textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
            IconButton(onClick = { month = month.plusMonths(1) }, content = nextMonthIcon)
        }
        // A set of day numbers, so a day with several events is marked once.
        MonthGrid(month, events.map { it.date.dayOfMonth }.toSet())
        if (events.isEmpty()) Text("Sin fechas importantes este mes.", style = MaterialTheme.typography.bodyMedium)
        events.forEach { event ->
            Text("${event.date.dayOfMonth} · ${event.label}: ${event.name} (${event.years} años)", style = MaterialTheme.typography.bodyMedium)
        }
        AlertSettings()
    }
}

/** Monday-first weeks; the days with family dates are marked. */
@Composable
private fun MonthGrid(month: YearMonth, marked: Set<Int>) {
    // ISO day numbers run from Monday as 1 to Sunday as 7, so a month starting on a Wednesday (3)
    // gets 2 leading blanks.
    val blanks = month.atDay(1).dayOfWeek.value - 1
    // Blanks are 0, which is never in marked and draws no number, so they stay empty cells.
    val cells = List(blanks) { 0 } + (1..month.lengthOfMonth())
    Column {
        Row { listOf("L", "M", "M", "J", "V", "S", "D").forEach { Text(it, Modifier.weight(1f), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelMedium) } }
        // For example, a 31-day month starting on a Sunday has 6 blanks plus 31 days, 37 cells,
        // giving 6 rows; the last row holds 2 cells and gets 5 zeros so all seven weights line up.
        cells.chunked(7).forEach { week ->
            Row {
                (week + List(7 - week.size) { 0 }).forEach { day ->
                    Box(Modifier.weight(1f).aspectRatio(1f).padding(3.dp).let { if (day in marked) it.background(MaterialTheme.colorScheme.primaryContainer, CircleShape) else it }, contentAlignment = Alignment.Center) {
                        if (day > 0) Text("$day", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AlertSettings() {
    val context = LocalContext.current
    // Both values are read once; time is reread after a save and granted after a permission
    // answer.
    var time by remember { mutableStateOf(DailyFamilyAlerts.time(context)) }
    var granted by remember { mutableStateOf(DailyFamilyAlerts.permissionGranted(context)) }
    var showInfo by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    // The answer itself is ignored; the permission is reread from DailyFamilyAlerts instead.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted = DailyFamilyAlerts.permissionGranted(context)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Avisos diarios", style = MaterialTheme.typography.titleSmall)
        IconButton(onClick = { showInfo = !showInfo }, content = notificationsInfoIcon)
    }
    if (showInfo) Text(
        "Cada día, a la hora elegida, recibirás un aviso con los cumpleaños y aniversarios de hoy de las personas con recordatorios activados. Si no llegan, permite los avisos de la aplicación.",
        style = MaterialTheme.typography.bodySmall
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // %02d pads both parts, so 9:05 reads "Hora: 09:05".
        TextButton(onClick = { editing = true }) { Text("Hora: %02d:%02d".format(time.hour, time.minute)) }
        // Disabled until notifications are allowed, so a test cannot be sent without the
        // permission.
        OutlinedButton(onClick = { DailyFamilyAlerts.sendTest(context) }, enabled = granted, content = testText)
        // The request button shows only while the permission is missing, and disappears once the
        // reread above reports it granted.
        if (!granted) OutlinedButton(onClick = { permission.launch(Manifest.permission.POST_NOTIFICATIONS) }, content = allowNotificationsText)
    }
    if (editing) {
        // Created inside the if, so the picker state is dropped when the dialog closes and
        // reopening starts from the saved time, not from an unsaved choice.
        val picker = rememberTimePickerState(time.hour, time.minute, is24Hour = true)
        AlertDialog(
            onDismissRequest = { editing = false },
            confirmButton = {
                TextButton(onClick = {
                    DailyFamilyAlerts.setTime(context, picker.hour, picker.minute)
                    time = DailyFamilyAlerts.time(context); editing = false
                }, content = ComposableSingletons.saveButtonText)
            },
            dismissButton = { TextButton(onClick = { editing = false }, content = cancelText) },
            text = { TimeInput(picker) }
        )
    }
}
