package com.lorvaria.arbol

/**
 * What an account may do with a ficha or a relation. The account's own data carries OWN; received
 * data carries the permission its branch was sent with: STANDARD (Estándar) or FULL (Plenos).
 * Plenos lets the recipient modify its copy of the relations, but the people it received are not
 * sent on: redistribution waits for chained permission checks.
 */
object PermissionRules {
    const val OWN = "OWN"
    const val STANDARD = "STANDARD"
    const val FULL = "FULL"

    private fun own(author: String, permission: String, account: String) = permission == OWN && author == account

    fun canDonate(person: Person, account: String): Boolean = own(person.originalAuthor, person.permission, account)

    fun canDonate(relation: FamilyRelationship, account: String): Boolean =
        own(relation.originalAuthor, relation.permission, account) || relation.permission == FULL

    /** The local trash hides a ficha in this account only, so own and received fichas may go there. */
    fun canManageLocalTrash(person: Person, account: String): Boolean =
        own(person.originalAuthor, person.permission, account) || person.permission in setOf(STANDARD, FULL)
}
