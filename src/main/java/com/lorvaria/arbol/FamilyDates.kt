/*
 * Parses dates typed as dd/MM/yyyy, MM/yyyy or yyyy, accepting '-' as separator, and turns full
 * dates into ages and upcoming anniversaries. events merges birthday, death and marriage
 * anniversaries into one date-sorted list. Only full dates produce events; partial ones give at
 * most an approximate age.
 */
package com.lorvaria.arbol

import java.text.Normalizer
import java.time.LocalDate
import java.time.Year
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Validación de fechas (completas, mes/año o solo año) y generación de recordatorios. */
object FamilyDates {
    /**
     * STRICT resolving with uuuu rejects impossible dates such as 31/02/2023 instead of adjusting
     * them.
     */
    private val full = DateTimeFormatter.ofPattern("dd/MM/uuuu", Locale("es","MX")).withResolverStyle(ResolverStyle.STRICT)
    private val month = DateTimeFormatter.ofPattern("MM/uuuu", Locale("es","MX")).withResolverStyle(ResolverStyle.STRICT)
    private fun normalized(text: String) = text.replace('-', '/')

    /**
     * Blank text counts as valid. Otherwise the shape picks the parser, and any thrown exception,
     * including error() for other shapes, means invalid.
     */
    fun valid(text: String): Boolean = text.isBlank() || runCatching {
        val value = normalized(text)
        when {
            Regex("""\d{2}/\d{2}/\d{4}""").matches(value) -> LocalDate.parse(value, full)
            Regex("""\d{2}/\d{4}""").matches(value) -> YearMonth.parse(value, month)
            Regex("""\d{4}""").matches(value) -> require(value.toInt() in 1..9999)
            else -> error("date")
        }
    }.isSuccess

    fun complete(text: String): LocalDate? = runCatching { LocalDate.parse(normalized(text), full) }.getOrNull()
    /**
     * Tries a full date, then MM/yyyy taking the last four characters, then a bare four-digit
     * year. For example, '05-1980' gives 1980.
     */
    fun year(text: String): Int? = complete(text)?.year ?: if (Regex("""\d{2}/\d{4}""").matches(normalized(text))) text.takeLast(4).toIntOrNull() else Regex("""\d{4}""").let { if (it.matches(text)) text.toIntOrNull() else null }
    fun age(birth: String, today: LocalDate = LocalDate.now()): String {
        // For a year alone the age is a plain subtraction: 1980 in 2024 gives '44 años aprox.'.
        complete(birth)?.let { return "${ChronoUnit.YEARS.between(it, today)} años" }
        year(birth)?.let { return "${today.year - it} años aprox." }
        return ""
    }

    /**
     * 29 February falls back to 28 February in non-leap years.
     */
    private fun dayInYear(year: Int, birth: LocalDate): LocalDate =
        if (birth.monthValue == 2 && birth.dayOfMonth == 29 && !Year.isLeap(year.toLong())) LocalDate.of(year, 2, 28) else LocalDate.of(year, birth.monthValue, birth.dayOfMonth)

    fun nextAnniversary(value: String, today: LocalDate = LocalDate.now()): LocalDate? {
        val birth = complete(value) ?: return null
        val next = dayInYear(today.year, birth)
        // An anniversary falling today still counts as upcoming.
        return if (next.isBefore(today)) dayInYear(today.year + 1, birth) else next
    }

    fun events(people: List<Person>, today: LocalDate = LocalDate.now(), relationships: List<FamilyRelationship> = emptyList()): List<FamilyEvent> {
        // Only people who are not trashed and have notifications on get events. years is the
        // anniversary year minus the original year: born 1990, next 2025 gives 35.
        val personEvents = people.filter { !it.trashed && it.notifications }.flatMap { person ->
            listOfNotNull(
                nextAnniversary(person.birth, today)?.let { FamilyEvent(person.id, person.fullName, it, if (person.deceased) "Aniversario de nacimiento" else "Cumpleaños", it.year - (complete(person.birth)?.year ?: it.year)) },
                if (person.deceased) nextAnniversary(person.death, today)?.let { FamilyEvent(person.id, person.fullName, it, "Aniversario de fallecimiento", it.year - (complete(person.death)?.year ?: it.year)) } else null
            )
        }
        val byId = people.associateBy { it.id }
        // Needs both partners present in people and not trashed. The event is filed under
        // fromPerson.
        val marriageEvents = relationships.filter { it.type == "PARTNER" && it.marriageReminder }.mapNotNull { rel ->
            val first = byId[rel.fromPerson] ?: return@mapNotNull null
            val second = byId[rel.toPerson] ?: return@mapNotNull null
            if (first.trashed || second.trashed) return@mapNotNull null
            nextAnniversary(rel.marriageDate, today)?.let { FamilyEvent(first.id, "${first.fullName} y ${second.fullName}", it, "Aniversario de matrimonio", it.year - (complete(rel.marriageDate)?.year ?: it.year)) }
        }
        return (personEvents + marriageEvents).sortedBy { it.date }
    }

    /**
     * Drops combining marks after NFD decomposition, then lowercases and trims, so 'Ángel '
     * becomes 'angel'.
     */
    fun normal(text: String): String {
        val deaccented = Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
        return deaccented.lowercase(Locale("es", "MX")).trim()
    }
}
