/*
 * Saves one person through the DAO, with no transaction or relationship handling around it.
 */
package com.lorvaria.arbol

suspend fun savePersonRecord(dao: FamilyDao, person: Person) {
    dao.savePerson(person)
}
