/*
 * Checks the update check against a version.json that UpdateHostStandIn serves from a temporary
 * folder. publish writes that file for a chosen version code and returns its address and the
 * apk's. One test configures the address before start and expects an offer whose Descargar opens
 * the apk in a browser. The other saves an http variant in Configuración, which is refused, then
 * searches with the https one and is told it is up to date.
 */
package com.lorvaria.arbol

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.lorvaria.arbol.stubs.AndroidKeyStoreStandIn
import com.lorvaria.arbol.stubs.UpdateHostStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        UiDriver.track()
        // An existing account makes the app start in its workspace rather than on the welcome
        // screen.
        AccountStore(context).create("Ana")
    }

    @After
    fun tearDown() = UpdateHostStandIn.stop()

    /** Publishes version.json with [code] on the stand-in NAS; returns its address and the apk's. */
    private fun publish(code: Int): Pair<String, String> {
        val base = UpdateHostStandIn.start(folder.root)
        // No separator is added after base, so it must end with a slash; publish(2) gives an
        // address ending in arbol-2.apk and versionName 1.2.
        val apk = "${base}arbol-$code.apk"
        File(folder.root, "version.json").writeText(
            """{"packageName":"com.lorvaria.arbol","versionCode":$code,"versionName":"1.$code","apkUrl":"$apk","notes":"Mejoras"}"""
        )
        return "${base}version.json" to apk
    }

    @Test
    fun aHigherPublishedCodeIsOfferedAtStartAndDescargarOpensTheApkInABrowser() {
        val (address, apk) = publish(2)
        // Set before the activity starts, so the check that runs at start reads it.
        AppUpdates.setCustomUrl(context, address)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        UiDriver.waitFor("Nueva versión disponible")
        UiDriver.click("Descargar")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(apk, started.dataString)
        assertFalse(UiDriver.shows("Nueva versión disponible"))
    }

    @Test
    fun settingsRefuseAnHttpAddressAndReportTheNewestVersionOtherwise() {
        val (address, _) = publish(1)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        UiDriver.waitFor(WorkspaceState.SECTION_TREE)
        UiDriver.click("Configuración")
        UiDriver.click("Actualizaciones")
        UiDriver.type("Dirección de version.json", address.replace("https://", "http://"))
        UiDriver.click("Guardar dirección")
        UiDriver.waitFor("La dirección debe comenzar con https://, sin usuario, contraseña ni fragmentos")
        assertEquals("", AppUpdates.configuredUrl(context))
        // The https address is only typed, never saved with Guardar, before the search runs.
        UiDriver.type("Dirección de version.json", address)
        UiDriver.click("Buscar actualizaciones")
        UiDriver.waitFor("Tienes la versión más reciente publicada.")
    }
}
