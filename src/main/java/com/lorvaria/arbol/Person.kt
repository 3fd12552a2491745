/*
 * Room entity for the "people" table, one row per person holding name parts, dates, contact
 * details and status flags. The id defaults to a random UUID, and both timestamps default to the
 * moment the object is built.
 */
package com.lorvaria.arbol

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "people")
data class Person(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    @ColumnInfo(name = "first_name") val firstName: String,
    @ColumnInfo(name = "last_name") val paternalSurname: String = "",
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
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updated_at") val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * Joins only the non-blank name parts with single spaces, so firstName "Ana", an empty
     * paternal surname and maternal "Ruiz" give "Ana Ruiz".
     */
    val fullName: String get() = listOf(firstName, paternalSurname, maternalSurname)
        .filter { it.isNotBlank() }
        .joinToString(" ")
}
