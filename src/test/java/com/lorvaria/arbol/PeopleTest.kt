/*
 * Drives MainActivity through UiDriver to check the people screens from end to end. It covers
 * adding a relative with validation, nickname search, favourites and upcoming dates; editing a
 * card and importing a gallery photo that carries an EXIF transpose tag; linking a related child
 * and refusing a parent cycle; and trashing and restoring a person. Each test seeds the account's
 * vault directly, starts the activity, acts on visible texts, and then reads the vault back
 * through short-lived databases. Setup pauses the Choreographer so that frames come only as the
 * clock advances. Teardown walks the activity through pause, stop and destroy before idling.
 */
package com.lorvaria.arbol

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.lorvaria.arbol.stubs.AndroidKeyStoreStandIn
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PeopleTest {
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * A new account is created in setUp for every test. Its id scopes the vault and photos, and it
     * is the originalAuthor expected on people added through the screens.
     */
    private lateinit var account: LocalAccount

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        UiDriver.track()
        // Frames come as the clock advances, as on a phone: an open dropdown polls its place on every frame.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        account = AccountStore(context).create("Ana Torres")
    }

    /** The account's owner plus [others], saved before the app starts. */
    private fun seed(vararg others: Person) = runBlocking {
        // The owner is bootstrapped before the vault is opened to write the relatives.
        AccountBootstrap.ensure(context, account)
        // Relatives come after the owner, who stays the account's first person.
        LocalVault.open(context, account.id).apply { others.forEach { familyDao().savePerson(it.copy(createdAt = System.currentTimeMillis())) } }.close()
    }

    /**
     * Opens the vault, runs one DAO call inside runBlocking and closes the database once the
     * result is back, so each check reads stored state without holding a connection across UI
     * steps.
     */
    private fun <T> dao(read: suspend FamilyDao.() -> T): T =
        LocalVault.open(context, account.id).let { db -> runBlocking { db.familyDao().read() }.also { db.close() } }

    /**
     * Holds the activity that start() built so closeApp can tear it down; it stays null when a
     * test never starts the app.
     */
    private var app: ActivityController<MainActivity>? = null

    /**
     * setup() drives the activity to resumed, and the wait for "Agregar familiar" makes every test
     * begin only once the people list is drawn.
     */
    private fun start(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { app = it }.get().also { UiDriver.waitFor("Agregar familiar") }

    /** Closes the app as a phone does and lets its last work run: a frame left pending would stall the next test's screens. */
    @After
    fun closeApp() {
        app?.pause()?.stop()?.destroy()
        UiDriver.idle()
    }

    @Test
    fun addedRelativeIsListedFoundByNicknameShownUnderFavouritesAndInUpcomingDates() {
        // The mode and the notification grant are both set before start(), so the activity
        // launches with them already in place.
        AccountStore(context).mode(account.id, "Normal")
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        start()
        UiDriver.click("Agregar familiar")
        // Saving with an empty name must show the required-name message instead of storing a
        // person.
        UiDriver.click("Guardar")
        UiDriver.waitFor("Escribe el nombre del familiar.")
        UiDriver.type("Nombre (obligatorio)", "Ángela")
        UiDriver.type("Apellido paterno", "Ruiz")
        UiDriver.type("Apodo (opcional)", "Chela")
        // The date is typed as eight bare digits, 10051990, and the assertion below expects it
        // stored as 10-05-1990.
        UiDriver.type("Fecha de nacimiento", "10051990")
        UiDriver.click("Favorito")
        UiDriver.click("Avisar sus fechas")
        UiDriver.click("Guardar")
        UiDriver.waitFor("Ángela Ruiz")
        val added = dao { observePeople().first() }.single { it.firstName == "Ángela" }
        // The new person belongs to this account with OWN permission, and the owner's account id
        // becomes its originalAuthor.
        assertEquals(listOf(account.id, PermissionRules.OWN, "10-05-1990"), listOf(added.originalAuthor, added.permission, added.birth))
        assertTrue(UiDriver.shows("Cumpleaños: Ángela Ruiz"))
        // The lowercase query "chela" must match the nickname Chela and hide the owner, who has no
        // such nickname.
        UiDriver.type("Buscar familiar o apodo", "chela")
        assertTrue(UiDriver.shows("Ángela Ruiz") && !UiDriver.shows("Ana Torres"))
        // The search field is addressed by its current text, "chela", in order to clear it.
        UiDriver.type("chela", "")
        UiDriver.waitFor("Ana Torres")
        UiDriver.click("Favoritos")
        // idle keeps advancing frames until the condition holds: favourites list only Ángela,
        // because the owner was never marked as a favourite.
        UiDriver.idle { UiDriver.shows("Ángela Ruiz") && !UiDriver.shows("Ana Torres") }
        UiDriver.click("Ver todas")
        UiDriver.idle { !UiDriver.shows("Buscar familiar o apodo") }
    }

    @Test
    fun cardEditStaysAfterReopeningAndGalleryPhotoIsStoredAndShown() {
        val pedro = Person(firstName = "Pedro", paternalSurname = "Pérez", originalAuthor = account.id)
        // Rosa comes from another author with STANDARD permission; the last steps of the test open
        // her card.
        seed(pedro, Person(firstName = "Rosa", originalAuthor = "otra-cuenta", permission = PermissionRules.STANDARD))
        val activity = start()
        UiDriver.click("Pedro Pérez")
        UiDriver.type("Teléfono", "555 123")
        UiDriver.click("Guardar")
        // Waiting for the Teléfono field to disappear confirms that the card closed before it is
        // reopened to check the saved number.
        UiDriver.idle { !UiDriver.shows("Teléfono") }
        UiDriver.click("Pedro Pérez")
        UiDriver.waitFor("555 123")
        UiDriver.click("Galería")
        // Tapping Galería must start a GET_CONTENT request, and the test answers that request
        // itself with a prepared file.
        val request = shadowOf(activity).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // A photo kept sideways with a transpose tag: its left half, blue, is the top of the picture.
        val file = File(context.cacheDir, "foto.jpg")
        // The picture is 300 wide and 200 high, red, with its left 150 columns painted blue, and
        // it is saved as JPEG at quality 90.
        file.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED); Canvas(this).apply { clipRect(0, 0, 150, 200); drawColor(Color.BLUE) } }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The tag is written into the saved JPEG, so the blue half lands at the top only when the
        // EXIF orientation is honoured.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_TRANSPOSE}") }.saveAttributes()
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Dragged down as far as it goes, the frame shows the top of the photo, not an empty band.
        val frame = UiDriver.bounds("Vista previa del recorte")
        // Dragging by the frame's full height pushes the crop as far down as it goes, and drag
        // returns the rendered screen so its pixels can be sampled.
        val shown = UiDriver.drag(frame, frame.height)
        // The thresholds, blue above 200 and red below 60, leave room for JPEG colour noise.
        fun blue(pixel: Int) = Color.blue(pixel) > 200 && Color.red(pixel) < 60
        // Samples the pixel at the frame's horizontal centre, 4 pixels below its top edge.
        assertTrue(blue(shown.getPixel(frame.center.x.toInt(), frame.top.toInt() + 4)))
        UiDriver.click("Usar fotografía")
        // The photo field is filled only after the save completes, so the test waits for it before
        // reading the value.
        UiDriver.idle { dao { findPerson(pedro.id) }!!.photo.isNotBlank() }
        val photo = dao { findPerson(pedro.id) }!!.photo
        val stored = Photos.load(context, account.id, photo)!!
        // Sampling the stored photo at x 256 and y 10 or y 500 must give blue near the top and not
        // near the bottom, which means the image was stored upright.
        assertEquals(listOf(true, false), listOf(10, 500).map { blue(stored.getPixel(256, it)) })
        UiDriver.waitFor("Foto de Pedro Pérez")
        UiDriver.click("Cerrar")
        // A received ficha keeps its official name.
        UiDriver.click("Rosa")
        UiDriver.waitFor("El nombre oficial se conserva.")
    }

    @Test
    fun relatedChildIsLinkedAndTheDialogSavesFatherAndPartnerButRefusesACycle() {
        // Pedro is marked "Hombre", and adding Luis as his child must store a FATHER relation from
        // Pedro.
        val pedro = Person(firstName = "Pedro", paternalSurname = "Pérez", sex = "Hombre", originalAuthor = account.id)
        val juan = Person(firstName = "Juan", paternalSurname = "Pérez", originalAuthor = account.id)
        val maria = Person(firstName = "María", paternalSurname = "López", originalAuthor = account.id)
        seed(pedro, juan, maria)
        start()
        UiDriver.type("Buscar familiar o apodo", "Pedro")
        UiDriver.click("Pedro Pérez")
        UiDriver.click("Agregar familiar relacionado")
        UiDriver.type("Nombre (obligatorio)", "Luis")
        UiDriver.click("Hijo o hija")
        UiDriver.click("Guardar")
        // A FATHER row has the father as fromPerson, so this row's toPerson is Luis's new id.
        UiDriver.idle { dao { observeRelations().first() }.any { it.fromPerson == pedro.id && it.type == "FATHER" } }
        UiDriver.click("Elegir padre, madre y parejas")
        UiDriver.click("Padre: No registrado")
        UiDriver.click("Luis")
        UiDriver.click("Guardar")
        // Choosing Luis, Pedro's own child, as Pedro's father is refused with the cycle message.
        UiDriver.waitFor("Una relación crearía un círculo familiar incorrecto.")
        UiDriver.click("Padre: Luis")
        UiDriver.click("Juan Pérez")
        // María is toggled rather than clicked, which adds her as a partner without closing the
        // choice.
        UiDriver.toggle("María López")
        UiDriver.click("Guardar")
        UiDriver.idle { !UiDriver.shows("Familia de Pedro") }
        val luis = dao { observeRelations().first() }.single { it.fromPerson == pedro.id && it.type == "FATHER" }.toPerson
        // The expected rows are Pedro as father of Luis, Juan as father of Pedro, and Pedro as
        // partner of María. The exact set shows that the refused cycle left no row behind.
        val expected = setOf(Triple(pedro.id, luis, "FATHER"), Triple(juan.id, pedro.id, "FATHER"), Triple(pedro.id, maria.id, "PARTNER"))
        assertEquals(expected, dao { observeRelations().first() }.map { Triple(it.fromPerson, it.toPerson, it.type) }.toSet())
    }

    @Test
    fun trashedPersonLeavesTheListAndRestoreBringsItBackButTheTitularCannotBeTrashed() {
        val pedro = Person(firstName = "Pedro", paternalSurname = "Pérez", originalAuthor = account.id)
        seed(pedro)
        start()
        // The titular's card offers no trash action.
        UiDriver.click("Ana Torres")
        assertFalse(UiDriver.shows("Enviar a la papelera"))
        UiDriver.click("Cerrar")
        UiDriver.click("Pedro Pérez")
        UiDriver.click("Enviar a la papelera")
        UiDriver.waitFor("La ficha se ocultará sólo en esta cuenta")
        UiDriver.click("Sí, enviar")
        UiDriver.idle { !UiDriver.shows("Pedro Pérez") }
        // The trashed person stays in the vault with trashed set; only the list hides it.
        assertTrue(dao { findPerson(pedro.id) }!!.trashed)
        UiDriver.click("Papelera")
        UiDriver.click("Restaurar")
        // Once the single trashed person is restored, the trash view shows its empty message.
        UiDriver.waitFor("La papelera está vacía.")
        UiDriver.click("Cerrar")
        UiDriver.waitFor("Pedro Pérez")
    }
}
