/*
 * Room entity for the "relations" table; each row links two people by string IDs, with a relation
 * type, confirmation flag, author, permission and optional marriage details.
 */
package com.lorvaria.arbol

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * The defaults give each new instance a random UUID string as its key and the current epoch
 * milliseconds as its creation time; marriageDate stays empty unless set.
 */
@Entity(tableName = "relations")
data class FamilyRelationship(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    @ColumnInfo(name = "from_person") val fromPerson: String,
    @ColumnInfo(name = "to_person") val toPerson: String,
    val type: String,
    val confirmed: Boolean = true,
    val originalAuthor: String,
    val permission: String = "OWN",
    val marriageDate: String = "",
    val marriageReminder: Boolean = false,
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis()
)
