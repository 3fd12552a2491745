/*
 * Moves a person into or out of the local trash inside one Room transaction, re-reading the stored
 * row so that the permission check and the update act on the same state.
 */
package com.lorvaria.arbol

import androidx.room.withTransaction

internal class LocalTrashTransaction(
    private val db: FamilyDatabase,
    private val dao: FamilyDao,
    private val requested: Person,
    private val account: LocalAccount,
    private val titular: Person?,
    private val moveToTrash: Boolean
) {
    suspend operator fun invoke() {
        db.withTransaction {
            // The call ends without changes if the person no longer exists.
            val current = dao.findPerson(requested.id) ?: return@withTransaction
            if (!PermissionRules.canManageLocalTrash(current, account.id)) return@withTransaction
            // The titular person is never moved to or from the local trash
            if (current.id == titular?.id) return@withTransaction
            dao.setLocalTrash(current.id, moveToTrash, System.currentTimeMillis())
        }
    }
}
