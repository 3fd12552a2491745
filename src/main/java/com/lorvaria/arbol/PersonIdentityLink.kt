/*
 * Room row mapping each source author and person id pair to one local person id, stored as old_id.
 */
package com.lorvaria.arbol

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "person_identity_links", primaryKeys = ["sourceAuthor", "sourcePersonId"])
data class PersonIdentityLink(
    val sourceAuthor: String,
    val sourcePersonId: String,
    @ColumnInfo(name = "old_id") val localPersonId: String,
)
