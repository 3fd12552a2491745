/*
 * Describes a local account, with a default mode of "Fácil".
 */
package com.lorvaria.arbol

data class LocalAccount(
    val id: String,
    val name: String,
    val mode: String = "Fácil"
)
