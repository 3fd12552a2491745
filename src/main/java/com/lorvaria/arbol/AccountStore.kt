/*
 * Keeps local accounts as a JSON array in private shared preferences, with the active account id
 * and a set of hidden ids beside it. Creating an account is split into prepare, which checks the
 * name and assigns a random UUID, and commitCreated, which rechecks id and name under the shared
 * lock, then appends the account and makes it active. Every edit is saved with commit and checked,
 * so a failed save throws IllegalStateException.
 */
package com.lorvaria.arbol

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class AccountStore(context: Context) {
    private val prefs = context.getSharedPreferences("family_accounts", Context.MODE_PRIVATE)

    fun all(): List<LocalAccount> {
        // A missing accounts key parses as an empty list, and entries saved without a mode read as
        // Fácil.
        val saved = JSONArray(prefs.getString("accounts", "[]"))
        return List(saved.length()) { position -> saved.getJSONObject(position) }.map {
            LocalAccount(
                id = it.getString("id"),
                name = it.getString("name"),
                mode = it.optString("mode", "Fácil")
            )
        }
    }

    fun active(): String? = prefs.getString("active", null)

    fun ensureActiveAccount(): LocalAccount? = synchronized(accountWriteLock) {
        val accounts = all()
        if (accounts.isEmpty()) return null
        // With no active id, or one that matches no saved account, the last account, the newest,
        // is chosen and written back as active.
        val desired = accounts.firstOrNull { it.id == active() } ?: accounts.last()
        if (desired.id != active()) {
            val storedFallback = prefs.edit().putString("active", desired.id).commit()
            check(storedFallback) { "No fue posible recuperar la cuenta ya registrada" }
        }
        desired
    }

    fun hiddenIds(): Set<String> =
        prefs.getStringSet("hidden_account_ids", emptySet())?.toSet().orEmpty()

    fun visible(): List<LocalAccount> = AccountSelection.filtered(all(), hiddenIds())

    fun setHidden(id: String, hidden: Boolean) {
        // Only known accounts can change visibility, and the open account may be shown again but
        // never hidden.
        require(all().any { it.id == id }) { "Cuenta desconocida" }
        require(!hidden || id != active()) { "No puedes ocultar la cuenta abierta" }
        // The stored set is copied before editing, since SharedPreferences does not allow changing
        // the instance it returns.
        val updated = hiddenIds().toMutableSet()
        if (hidden) updated.add(id) else updated.remove(id)
        val stored = prefs.edit().putStringSet("hidden_account_ids", updated).commit()
        check(stored) { "No se pudo actualizar la visibilidad de la cuenta" }
    }

    fun prepare(name: String): LocalAccount {
        require(name.isNotBlank()) { "Escribe tu nombre para continuar" }
        // This check runs outside the lock, so commitCreated repeats it before anything is
        // written.
        require(all().none { AccountNamePolicy.same(it.name, name) }) {
            "Ya existe una cuenta con ese nombre. Abre Cambiar de cuenta."
        }
        return LocalAccount(UUID.randomUUID().toString(), name.trim())
    }

    fun commitCreated(account: LocalAccount) = synchronized(accountWriteLock) {
        val current = all()
        require(current.none { it.id == account.id }) { "La cuenta ya existe" }
        require(current.none { AccountNamePolicy.same(it.name, account.name) }) {
            "Ya existe una cuenta con ese nombre. Usa Cambiar de cuenta para abrirla."
        }
        val array = JSONArray()
        (current + account).forEach {
            array.put(JSONObject().put("id", it.id).put("name", it.name).put("mode", it.mode))
        }
        // The list and the active id go in one commit, so either both change or neither does.
        val stored = prefs.edit().putString("accounts", array.toString())
            .putString("active", account.id).commit()
        check(stored) { "No se pudo guardar la cuenta en el teléfono" }
    }

    fun create(name: String): LocalAccount {
        val account = prepare(name)
        commitCreated(account)
        return account
    }

    fun select(id: String) {
        synchronized(accountWriteLock) {
            require(all().any { it.id == id }) { "Cuenta desconocida" }
            val stored = prefs.edit().putString("active", id).commit()
            check(stored) { "No se pudo cambiar la cuenta activa" }
        }
    }

    fun mode(accountId: String, mode: String) {
        // Any other mode throws IllegalArgumentException before a write; an unknown accountId
        // rewrites the list unchanged.
        require(mode in listOf("Fácil", "Normal", "Completo"))
        // The list is read under the lock too, so an account created meanwhile is not overwritten.
        synchronized(accountWriteLock) { store(all().map { if (it.id == accountId) it.copy(mode = mode) else it }) }
    }

    private fun store(accounts: List<LocalAccount>) {
        // Calling this from inside the lock in mode works because JVM monitors are reentrant.
        synchronized(accountWriteLock) {
            val array = JSONArray()
            accounts.forEach { array.put(JSONObject().put("id", it.id).put("name", it.name).put("mode", it.mode)) }
            val stored = prefs.edit().putString("accounts", array.toString()).commit()
            check(stored) { "No se pudo guardar la configuración de cuentas" }
        }
    }

    companion object {
        /**
         * Kept in the companion so every AccountStore in the process shares one lock; separate
         * processes are not coordinated by it.
         */
        private val accountWriteLock = Any()
    }
}
