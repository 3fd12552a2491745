package com.lorvaria.arbol

import java.util.UUID

/**
 * Each instance gets a fresh random id and timestamp unless both are passed explicitly.
 */
data class FamilyRelationship(
    val id: String = UUID.randomUUID().toString(),
    val fromPerson: String,
    val toPerson: String,
    val type: String,
    val confirmed: Boolean = true,
    val originalAuthor: String,
    val permission: String = "OWN",
    val marriageDate: String = "",
    val marriageReminder: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
)
