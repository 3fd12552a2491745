package com.lorvaria.arbol

import java.util.UUID

/**
 * The id and both timestamps are set when the object is built; copy() keeps them unless they are
 * passed again.
 */
data class Person(
    val id: String = UUID.randomUUID().toString(),
    val firstName: String,
    val paternalSurname: String = "",
    val maternalSurname: String = "",
    val nickname: String = "",
    val sex: String = "No Especificado",
    val birth: String = "",
    val death: String = "",
    val deceased: Boolean = false,
    val favorite: Boolean = false,
    val notifications: Boolean = false,
    val phone: String = "",
    val email: String = "",
    val address: String = "",
    val photo: String = "",
    val originalAuthor: String,
    val permission: String = "OWN",
    val trashed: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * Blank name parts are skipped so no double spaces appear; the nickname is never part of the
     * full name.
     */
    fun getFullName(): String = listOf(firstName, paternalSurname, maternalSurname)
        .filter { it.isNotBlank() }
        .joinToString(" ")
}
