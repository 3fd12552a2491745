/*
 * Seeds a five-person family into the account's database and checks the Árbol tab on a large
 * screen with native graphics: Ana, her parents Pedro and Rosa, her partner Luis and their
 * daughter Sofia. openTree writes the rows before the activity starts, and export goes through the
 * export dialog and answers the save request with a prefilled cache file. The tests cover hiding
 * Ana's ancestors, the PDF's pages and titles, the PNG's size against FamilyGraph.layout, and an
 * export that fails for a person from another account.
 */
package com.lorvaria.arbol

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.lorvaria.arbol.stubs.AndroidKeyStoreStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp")
class TreeTest {
    private val context get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Created in setUp; its id is the original author of every seeded person and link.
     */
    private lateinit var account: LocalAccount
    private lateinit var ana: Person
    private lateinit var family: List<Person>
    private lateinit var links: List<FamilyRelationship>

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        UiDriver.track()
        account = AccountStore(context).create("Ana")
        fun own(first: String, last: String) = Person(firstName = first, paternalSurname = last, originalAuthor = account.id)
        ana = own("Ana", "Torres").copy(createdAt = 1)
        val (pedro, rosa, luis, sofia) = listOf(own("Pedro", "Torres"), own("Rosa", "Vidal"), own("Luis", "Soto"), own("Sofia", "Soto"))
        family = listOf(ana, pedro, rosa, luis, sofia)
        // Each item nests as (from to to) to type and is destructured into pair and type, so pedro
        // to ana to "FATHER" stores fromPerson Pedro and toPerson Ana, making Pedro Ana's father,
        // and ana to sofia to "MOTHER" makes Ana Sofia's mother.
        links = listOf(pedro to ana to "FATHER", rosa to ana to "MOTHER", ana to luis to "PARTNER", ana to sofia to "MOTHER", luis to sofia to "FATHER")
            .map { (pair, type) -> FamilyRelationship(fromPerson = pair.first.id, toPerson = pair.second.id, type = type, originalAuthor = account.id) }
    }

    /** Seeds the account's database, starts the app and opens the Árbol tab. */
    private fun openTree(people: List<Person>, relations: List<FamilyRelationship>): Activity {
        val database = LocalVault.open(context, account.id)
        // People are saved before relations, and the database is closed before the activity starts
        // and opens it itself.
        runBlocking { people.forEach { database.familyDao().savePerson(it) }; relations.forEach { database.familyDao().saveRelation(it) } }
        database.close()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        UiDriver.click(WorkspaceState.SECTION_TREE)
        return activity
    }

    /** Exports through the dialog and answers the create-document request with a cache file. */
    private fun export(activity: Activity, format: String, done: String, title: String? = null): File {
        UiDriver.click("Exportar PDF o PNG")
        UiDriver.click(format)
        title?.let { UiDriver.type("Título del PDF", it) }
        UiDriver.click("Elegir dónde guardar")
        // The chosen file is an older, larger export that the new one replaces.
        val file = File(context.cacheDir, "arbol.${format.lowercase()}").apply { writeBytes(ByteArray(1_000_000)) }
        // The save button launches a create-document request; replying RESULT_OK with the cache
        // file's Uri acts as the user picking that file.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        UiDriver.waitFor(done)
        return file
    }

    @Test
    fun treeShowsParentsPartnerAndChildrenAndCollapsesAncestors() {
        openTree(family, links)
        UiDriver.click("Ajustar árbol")
        family.forEach { UiDriver.waitFor(it.fullName) }
        UiDriver.click("Ocultar ascendientes de Ana Torres")
        // Pedro and Rosa are Ana's only ancestors, which gives the count of two.
        UiDriver.waitFor("2 ocultos")
        assertFalse(UiDriver.shows("Pedro Torres") || UiDriver.shows("Rosa Vidal"))
        UiDriver.click("Mostrar ascendientes de Ana Torres")
        UiDriver.waitFor("Pedro Torres")
        UiDriver.waitFor("Rosa Vidal")
        assertFalse(UiDriver.shows("ocultos"))
    }

    @Test
    fun exportsThePdfPagesWithTheirTitleAndThePngAtTheTreeSize() {
        val activity = openTree(family, links)
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched with regexes
        // byte for byte.
        val pdf = String(export(activity, "PDF", "PDF guardado correctamente", "Familia Torres").readBytes(), Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF-") && pdf.trimEnd().endsWith("%%EOF"))
        // Three rows of cards are taller than one A4 page: two pages, each with the title.
        assertEquals(2, Regex("""/Type\s*/Page\b(?!s)""").findAll(pdf).count())
        assertEquals(2, Regex("""\(Familia Torres\)""").findAll(pdf).count())
        val png = BitmapFactory.decodeFile(export(activity, "PNG", "Imagen PNG guardada correctamente").path)
        val graph = FamilyGraph.layout(family, links, ana.id, "Completo", 4, true)
        // The PNG must be exactly as wide and tall in pixels as the layout, truncated to whole
        // numbers, for the same people and links and Ana's id.
        assertEquals(listOf(graph.width.toInt(), graph.height.toInt()), listOf(png.width, png.height))
    }

    @Test
    fun aReceivedPersonsTreeIsNotExportedAndTheExportSaysSo() {
        // Marta is authored by another account with STANDARD permission, and so is her link as
        // Ana's mother.
        val marta = Person(firstName = "Marta", paternalSurname = "Ruiz", originalAuthor = "otra-cuenta", permission = PermissionRules.STANDARD)
        val mother = FamilyRelationship(fromPerson = marta.id, toPerson = ana.id, type = "MOTHER", originalAuthor = "otra-cuenta", permission = PermissionRules.STANDARD)
        val activity = openTree(listOf(ana, marta), listOf(mother))
        // Tapping her card opens her and centres the tree on her; she may not be passed on.
        UiDriver.click("Marta Ruiz")
        // The export runs after her card is opened and is expected to fail with the no-people
        // message instead of saving a file.
        export(activity, "PDF", "No se pudo guardar el PDF: No hay personas para exportar")
    }
}
