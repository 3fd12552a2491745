/*
 * Checks that when the account's database cannot be opened at start the app shows its error
 * screen, and that retrying once the cause is gone opens the tree section.
 */
package com.lorvaria.arbol

import androidx.test.core.app.ApplicationProvider
import com.lorvaria.arbol.stubs.AndroidKeyStoreStandIn
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartProblemTest {
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        UiDriver.track()
    }

    @Test
    fun failedStartShowsTheRetryScreenAndRetryOpensTheAccount() {
        val account = AccountStore(context).create("Luis")
        // A folder where the account's database should be makes opening it fail.
        val blocker = context.getDatabasePath("family_${account.id}.db").apply { mkdirs() }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        UiDriver.waitFor("No se pudo abrir tu árbol")
        // The blocker is removed before the retry; otherwise the second open would fail the same
        // way and the tree section would never appear.
        blocker.deleteRecursively()
        UiDriver.click("Volver a intentar")
        UiDriver.waitFor(WorkspaceState.SECTION_TREE, exact = true)
    }
}
