/*
 * Suspends while the given requester scrolls its element into view.
 */
package com.lorvaria.arbol

import androidx.compose.foundation.relocation.BringIntoViewRequester

internal suspend fun bringBranchIntoView(requester: BringIntoViewRequester) {
    requester.bringIntoView()
}
