package com.lorvaria.arbol

/**
 * The edit of one partner in FamilyConnectionsDialog: a newly ticked partner is together, with no
 * marriage date and no anniversary reminder.
 */
data class PartnerEdit(
    val separated: Boolean = false,
    val marriageDate: String = "",
    val remindAnniversary: Boolean = false
)
