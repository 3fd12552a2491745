package com.lorvaria.arbol

/**
 * The two text lines of a tree card: the person's name, and their age or, for the deceased, the
 * year of death.
 */
internal object TreeCardAge {
    fun title(person: Person): String = person.fullName.ifBlank { person.nickname }

    fun caption(person: Person): String =
        if (person.deceased) FamilyDates.year(person.death)?.let { "† $it" } ?: "†" else FamilyDates.age(person.birth)
}
