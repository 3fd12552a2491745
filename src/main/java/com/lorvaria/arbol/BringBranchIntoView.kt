package com.lorvaria.arbol

import androidx.compose.foundation.relocation.BringIntoViewRequester

/**
 * Suspends until the requester's bound content has been scrolled into view.
 */
private suspend fun bringBranchIntoView(requester: BringIntoViewRequester) {
    requester.bringIntoView()
}
