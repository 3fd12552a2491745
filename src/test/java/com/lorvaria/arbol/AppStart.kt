package com.lorvaria.arbol

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import com.lorvaria.arbol.stubs.AndroidKeyStoreStandIn
import com.lorvaria.arbol.stubs.UpdateHostStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: runs MainActivity in Robolectric (the app's host), prints the texts
 * of its screen and writes a screenshot. With -DappName=... it also creates the first account from the
 * welcome screen and shows the workspace; with -Dupdates=<folder> the update host stand-in serves
 * that folder's version.json. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h820dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        UiDriver.track()
        // -Dupdates=<folder with version.json>: the update host stand-in serves it and the app's address points at it.
        System.getProperty("updates")?.takeIf { it.isNotBlank() }?.let {
            AppUpdates.setCustomUrl(ApplicationProvider.getApplicationContext(), UpdateHostStandIn.start(File(it)) + "version.json")
        }
        // As at a phone's app start: androidx.startup's provider initialises WorkManager.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        UiDriver.idle()
        show(activity, "start")
        System.getProperty("appName")?.takeIf { it.isNotBlank() }?.let { name ->
            UiDriver.type("Tu nombre", name)
            UiDriver.click("Crear mi árbol")
            // The owner, the account's first person, is listed once Room's first people arrive.
            UiDriver.idle { UiDriver.shows(WorkspaceState.SECTION_TREE, exact = true) && UiDriver.shows(name, exact = true) }
            show(activity, "workspace")
        }
    }

    private fun show(activity: MainActivity, step: String) {
        println("== $step: " + UiDriver.texts().joinToString(" | "))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("screenshots", "target/screenshots"), "$step.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: $file")
    }
}
