package com.lorvaria.arbol

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

object AccountBootstrap {
    // Seeds an empty family database with the account owner as its first person.
    suspend fun ensure(context: Context, account: LocalAccount) = withContext(Dispatchers.IO) {
        val vault = LocalVault.open(context, account.id)
        try {
            val dao = vault.familyDao()
            // Only an empty database gets the owner, so repeated calls never add a second copy of
            // that person.
            if (dao.observePeople().first().isEmpty()) {
                dao.savePerson(Person(firstName = account.name, originalAuthor = account.id))
            }
        } finally {
            vault.close()
        }
    }
}
