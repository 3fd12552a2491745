/*
 * Works out reminder timing: the delay until the next daily alert time, and the events that fall
 * exactly on a given date.
 */
package com.lorvaria.arbol

import java.time.Duration
import java.time.LocalDate
import java.time.ZonedDateTime

/**
 * Reglas de recordatorios.
 * El tiempo se evalúa en la zona horaria de [now].
 */
object FamilyAlertPolicy {
    /**
     * If today's hour:minute is not strictly after now, tomorrow's is used. For example, now 09:00
     * with 9:00 waits 24 hours.
     */
    fun firstDelayMillis(now: ZonedDateTime, hour: Int, minute: Int): Long {
        require(hour in 0..23)
        require(minute in 0..59)
        val first = now.toLocalDate().atTime(hour, minute).atZone(now.zone)
        val target = if (first.isAfter(now)) first else now.toLocalDate().plusDays(1).atTime(hour, minute).atZone(now.zone)
        return Duration.between(now, target).toMillis().coerceAtLeast(0)
    }

    fun todayEvents(people: List<Person>, relations: List<FamilyRelationship>, date: LocalDate): List<FamilyEvent> =
        FamilyDates.events(people, date, relations).filter { it.date == date }
}
