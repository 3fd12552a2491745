/*
 * Saves a copy of the person with updatedAt stamped to the current time.
 */
package com.lorvaria.arbol

internal class PersonSaver(
    private val dao: FamilyDao,
    private val person: Person
) {
    suspend operator fun invoke() {
        dao.savePerson(person.copy(updatedAt = System.currentTimeMillis()))
    }
}
