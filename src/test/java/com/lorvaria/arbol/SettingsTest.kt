/*
 * Drives MainActivity through UiDriver to check account settings. It covers creating a second
 * account and switching between accounts, archiving and showing an account behind a device PIN,
 * and the tabs each mode shows. Accounts are created through AccountStore before the activity
 * starts, and results are checked both on screen and in AccountStore.
 */
package com.lorvaria.arbol

import androidx.test.core.app.ApplicationProvider
import com.lorvaria.arbol.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        UiDriver.track()
    }

    /**
     * Both taps are repeated before each step, because the tests wait for the account list to
     * close after every change.
     */
    private fun openAccounts() {
        UiDriver.click("Configuración")
        UiDriver.click("Cambiar de cuenta")
    }

    @Test
    fun anotherAccountIsCreatedAndSwitchingOpensEachOnesTree() {
        AccountStore(context).create("Ana")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        UiDriver.waitFor(WorkspaceState.SECTION_TREE)
        openAccounts()
        UiDriver.type("Nombre de la cuenta nueva", "Beto")
        UiDriver.click("Crear cuenta")
        // The newly created account becomes active, meaning the active id equals the last id in
        // all(), and the account list closes.
        UiDriver.idle { AccountStore(context).active() == AccountStore(context).all().last().id && !UiDriver.shows("Crear cuenta") }
        openAccounts()
        // The list numbers accounts in creation order and marks the open one; here Beto is second.
        UiDriver.waitFor("2. Beto (abierta)")
        UiDriver.click("1. Ana")
        UiDriver.idle { !UiDriver.shows("Crear cuenta") }
        openAccounts()
        UiDriver.waitFor("1. Ana (abierta)")
        assertTrue(UiDriver.shows("Cuenta abierta: Ana"))
        // Switching back makes the first created account the active one again.
        assertEquals(AccountStore(context).all().first().id, AccountStore(context).active())
    }

    @Test
    fun archivingNeedsTheDevicePinAndHidesTheAccountUntilShownAgain() {
        AccountStore(context).create("Ana")
        AccountStore(context).create("Beto")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        UiDriver.waitFor(WorkspaceState.SECTION_TREE)
        openAccounts()
        // Beto is open and listed first; the last "Archivar" is Ana's.
        UiDriver.click("Archivar")
        // "12" has only two digits and is refused for its length.
        UiDriver.type("PIN del teléfono", "12")
        UiDriver.click("Confirmar")
        UiDriver.waitFor("El PIN debe tener al menos 4 dígitos")
        UiDriver.type("PIN del teléfono", "2580")
        UiDriver.click("Confirmar")
        UiDriver.idle { !UiDriver.shows("1. Ana") }
        // Ana, the first created account, is the only hidden id.
        assertEquals(setOf(AccountStore(context).all().first().id), AccountStore(context).hiddenIds())
        // Only the open account's toggle is left, and it cannot be used.
        assertFalse(UiDriver.enabled("Archivar"))
        UiDriver.click("Mostrar archivadas")
        UiDriver.click("Mostrar")
        // 1111 differs from the 2580 that was accepted for archiving, so it is refused and Ana
        // stays hidden.
        UiDriver.type("PIN del teléfono", "1111")
        UiDriver.click("Confirmar")
        UiDriver.waitFor("PIN incorrecto")
        assertEquals(1, AccountStore(context).hiddenIds().size)
        UiDriver.type("PIN del teléfono", "2580")
        UiDriver.click("Confirmar")
        UiDriver.idle { AccountStore(context).hiddenIds().isEmpty() }
        UiDriver.click("Mostrar archivadas")
        UiDriver.waitFor("1. Ana")
    }

    @Test
    fun eachModeShowsItsSections() {
        AccountStore(context).create("Ana")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        UiDriver.waitFor(WorkspaceState.SECTION_TREE)
        // Keeps the on-screen texts that are Completo section names, in screen order and without
        // repeats.
        fun tabs() = UiDriver.texts().filter { it in WorkspaceState.sections("Completo") }.distinct()
        // A newly created account starts with only these two tabs.
        assertEquals(listOf("Familia", "Árbol"), tabs())
        UiDriver.click("Configuración")
        UiDriver.click("Cambiar modo")
        UiDriver.click("Normal")
        assertEquals(listOf("Familia", "Árbol", "Fechas", "Respaldo"), tabs())
        UiDriver.click("Completo")
        assertEquals(WorkspaceState.sections("Completo"), tabs())
        // The chosen mode is stored on the account itself.
        assertEquals("Completo", AccountStore(context).all().single().mode)
    }
}
