/*
 * Closes the database when the owning Compose effect is disposed.
 */
package com.lorvaria.arbol

import androidx.compose.runtime.DisposableEffectResult

internal class WorkspaceDatabaseDisposer(
    private val db: FamilyDatabase
) : DisposableEffectResult {
    override fun dispose() {
        db.close()
    }
}
