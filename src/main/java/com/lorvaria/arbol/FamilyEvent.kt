/*
 * A single reminder, with years counting the anniversary number.
 */
package com.lorvaria.arbol

import java.time.LocalDate

data class FamilyEvent(
    val personId: String,
    val name: String,
    val date: LocalDate,
    val label: String,
    val years: Int
)
