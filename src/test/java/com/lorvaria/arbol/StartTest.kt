/*
 * Drives the first start, before any account exists, through UiDriver: a typed name must create
 * exactly one account whose database holds its owner as the only person, and a blank name must be
 * turned away with nothing stored.
 */
package com.lorvaria.arbol

import androidx.test.core.app.ApplicationProvider
import com.lorvaria.arbol.stubs.AndroidKeyStoreStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        UiDriver.track()
    }

    @Test
    fun firstAccountIsCreatedFromTheWelcomeScreenWithItsOwnerAsFirstPerson() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        UiDriver.type("Tu nombre", "Ana Torres")
        UiDriver.click("Crear mi árbol")
        // Runs the looper until the store lists an account; single() below then also fails if more
        // than one was created.
        UiDriver.idle { AccountStore(context).all().isNotEmpty() }
        UiDriver.waitFor(WorkspaceState.SECTION_TREE, exact = true)
        val account = AccountStore(context).all().single()
        assertEquals("Ana Torres", account.name)
        val database = LocalVault.open(context, account.id)
        val owner = runBlocking { database.familyDao().observePeople().first() }.single().also { database.close() }
        // The whole typed name lands in firstName, unsplit, and the account id is recorded as the
        // person's original author.
        assertEquals(listOf("Ana Torres", account.id), listOf(owner.firstName, owner.originalAuthor))
    }

    @Test
    fun blankNameIsRefusedWithTheStoreMessage() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        UiDriver.type("Tu nombre", "   ")
        UiDriver.click("Crear mi árbol")
        UiDriver.waitFor("Escribe tu nombre para continuar")
        assertEquals(0, AccountStore(context).all().size)
    }
}
