package com.lorvaria.arbol

/**
 * Ties a person id under a source author to a local person id.
 */
data class PersonIdentityLink(
    val sourceAuthor: String,
    val sourcePersonId: String,
    val localPersonId: String,
)
