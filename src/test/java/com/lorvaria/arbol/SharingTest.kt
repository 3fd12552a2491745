/*
 * Checks sharing between two or three accounts on one device, each standing for a phone, through
 * MainActivity and the share sheet. The tests cover exchanging identities, sending a branch,
 * previewing and integrating it, keeping received fichas from being sent on, asking before Plenos,
 * and reaching the preview from another app or from the inbox. phone() closes the open activity,
 * selects an account and starts a fresh one. shared() takes the file from the last chooser intent,
 * and answer() feeds a file to the activity's pending picker request. Data is seeded and read back
 * through db(), which opens and closes the account's vault around one DAO call.
 */
package com.lorvaria.arbol

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.lorvaria.arbol.stubs.AndroidKeyStoreStandIn
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Two accounts on one device stand for two phones; files travel through the share sheet. */
@RunWith(RobolectricTestRunner::class)
class SharingTest {
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * A fresh AccountStore is built on every read of this property.
     */
    private val store get() = AccountStore(context)
    /**
     * Holds the running activity so that phone() can close it before opening the next account.
     */
    private var open: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        UiDriver.track()
        // FileProvider keeps the first test's cache folder in a static map; every test has its own folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Accounts made here switch to Completo mode, so their Compartir tab is available.
     */
    private fun account(name: String) = store.create(name).also { store.mode(it.id, "Completo") }

    /** Opens the app on [account]'s phone, at the Compartir tab unless an intent brings a file. */
    private fun phone(account: LocalAccount, intent: Intent? = null): Activity {
        // Closing the previous activity first keeps only one app instance running.
        open?.pause()?.stop()?.destroy()
        // The account is selected before the activity is built, so the activity starts on that
        // account.
        store.select(account.id)
        open = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // When an intent is given, the activity opens on the received file, so no tab is tapped.
        if (intent == null) UiDriver.click(WorkspaceState.SECTION_SHARING)
        return open!!.get()
    }

    /** The file that the last share sheet offered. */
    private fun shared(): Uri {
        // Waits until the next started activity is a chooser. The chooser wraps the real send
        // intent in EXTRA_INTENT, and that intent carries the file in EXTRA_STREAM.
        UiDriver.idle { shadowOf(context).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        val send = shadowOf(context).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The other phone gets the file the FileProvider serves (Robolectric on JDK 17 cannot open its descriptor).
        return Uri.fromFile(File(context.cacheDir, "shared/${stream.lastPathSegment}"))
    }

    private fun answer(activity: Activity, uri: Uri) {
        // Takes the pending picker request, answers it with RESULT_OK and the file, and then idles
        // so the activity handles the result.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        UiDriver.idle()
    }

    private fun <T> db(account: LocalAccount, work: suspend FamilyDao.() -> T): T {
        val database = LocalVault.open(context, account.id)
        // finally closes the database even when the work throws.
        return try { runBlocking { database.familyDao().work() } } finally { database.close() }
    }

    /** Ana's own family of three, the mother with a photo, and a ficha Ana received from someone else. */
    private fun family(ana: LocalAccount): List<Person> = db(ana) {
        val mother = Person(firstName = "Rosa", paternalSurname = "Pérez", originalAuthor = ana.id)
        val father = Person(firstName = "Luis", paternalSurname = "Gómez", originalAuthor = ana.id)
        val child = Person(firstName = "Ana", paternalSurname = "Gómez", originalAuthor = ana.id)
        val photo = Photos.storeBitmap(context, ana.id, mother.id, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        listOf(mother.copy(photo = photo), father, child).forEach { savePerson(it) }
        savePerson(Person(firstName = "Eva", paternalSurname = "Ruiz", originalAuthor = "otra-cuenta", permission = PermissionRules.STANDARD))
        saveRelation(FamilyRelationship(fromPerson = mother.id, toPerson = child.id, type = "MOTHER", originalAuthor = ana.id))
        saveRelation(FamilyRelationship(fromPerson = father.id, toPerson = child.id, type = "FATHER", originalAuthor = ana.id))
        listOf(mother, father, child)
    }

    /**
     * Everything in Beto's vault not authored by Beto, which is what arrived from other accounts.
     */
    private fun received(beto: LocalAccount) = db(beto) { observePeople().first().filter { it.originalAuthor != beto.id } }

    @Test
    fun identitiesAreExchangedAndAStandardBranchArrivesPreviewsAndIntegrates() {
        val ana = account("Ana")
        val beto = account("Beto")
        val sent = family(ana)
        phone(beto)
        UiDriver.click("Enviar mi identificación")
        val betoIdentity = shared()
        // The shared identity file's name begins with mi_identificacion_.
        assertTrue(betoIdentity.lastPathSegment!!.startsWith("mi_identificacion_"))

        var activity = phone(ana)
        UiDriver.click("Agregar identificación recibida")
        answer(activity, betoIdentity)
        UiDriver.waitFor("Confirmar identidad entre teléfonos")
        // The confirmation shows two fingerprints side by side: Ana's, computed from her id and
        // name, and Beto's, read from the received file.
        assertTrue(UiDriver.shows(identityFingerprint(ana.id, "Ana")))
        assertTrue(UiDriver.shows(SecureDonations.fingerprint(SecureDonations.identityFromUri(context, betoIdentity))))
        UiDriver.click("Agregar")
        UiDriver.click("Preparar una rama")
        // The count is 3, Ana's own family, while Eva, received from another author, is still
        // named on the screen.
        UiDriver.waitFor("Se enviarán 3 personas")
        assertTrue(UiDriver.shows("• Eva Ruiz"))
        // The near family of Ana's child holds both parents.
        val links = db(ana) { observeRelations().first() }
        // select is called directly with the child, sent[2], as the centre, FAMILY_NEAR and 3; the
        // chosen set must contain both parents.
        assertEquals(setOf("Rosa", "Luis", "Ana"), DonationPreview.select(sent, links, ana.id, sent[2].id, DonationPreview.FAMILY_NEAR, 3, emptySet()).included.map(Person::firstName).toSet())
        UiDriver.click("Enviar rama segura")
        val branch = shared()

        activity = phone(beto)
        UiDriver.click("Recibir una rama")
        UiDriver.click("Recibir archivo")
        answer(activity, branch)
        UiDriver.waitFor("Rama de Ana")
        // The preview names the people and shows Estándar, and nothing is stored until the branch
        // is accepted.
        assertTrue(UiDriver.shows("• Rosa Pérez") && UiDriver.shows("Estándar"))
        assertEquals(emptyList<Person>(), received(beto))
        UiDriver.click("Aceptar e integrar")
        UiDriver.waitFor("Rama incorporada: 3 personas nuevas")
        val people = received(beto)
        assertEquals(sent.map { it.id }.toSet(), people.map { it.id }.toSet())
        // Integrated people keep Ana as author and STANDARD permission.
        assertTrue(people.all { it.permission == PermissionRules.STANDARD && it.originalAuthor == ana.id })
        assertNotNull(Photos.load(context, beto.id, people.single { it.firstName == "Rosa" }.photo))
        // Ana's two relations, mother and father to the child, both arrive.
        assertEquals(2, db(beto) { observeRelations().first() }.count { it.originalAuthor == ana.id })
    }

    @Test
    fun receivedFichasAreNotSentOnAndPlenosAsksFirst() {
        val ana = account("Ana")
        val beto = account("Beto")
        val carla = account("Carla")
        val fromAna = family(ana)
        // Beto keeps Ana's branch, received with Plenos.
        val contact = SecureDonations.readIdentity(SecureDonations.identityFile(beto.id, "Beto"))
        val anaDb = LocalVault.open(context, ana.id)
        // The branch is sealed for Beto and then imported straight into his vault, without the
        // screens.
        val file = runBlocking { sendPreparedContent(context, anaDb, ana.id, contact, fromAna, emptyList(), true, false) }.localFile!!
        anaDb.close()
        // Beto's vault is bootstrapped first, so his own person exists next to the imported
        // branch.
        runBlocking { AccountBootstrap.ensure(context, beto) }
        val betoDb = LocalVault.open(context, beto.id)
        runBlocking { SecureDonations.import(context, betoDb, beto.id, Uri.fromFile(file), true, emptyMap()) }
        betoDb.close()

        val carlaIdentity = Uri.fromFile(File(context.cacheDir, "carla.agid").apply { writeBytes(SecureDonations.identityFile(carla.id, "Carla")) })
        val activity = phone(beto)
        UiDriver.click("Agregar identificación recibida")
        answer(activity, carlaIdentity)
        UiDriver.click("Agregar")
        UiDriver.click("Preparar una rama")
        // Only one person goes to Carla, Beto himself, as summary.people confirms below; Rosa and
        // Luis came from Ana and are only named.
        UiDriver.waitFor("Se enviarán 1 personas")
        assertTrue(UiDriver.shows("• Rosa Pérez") && UiDriver.shows("• Luis Gómez"))
        // Choosing Plenos opens a confirmation before it takes effect.
        UiDriver.click("Plenos")
        UiDriver.waitFor("Compartir con permisos plenos")
        UiDriver.click("Sí, compartir")
        UiDriver.click("Enviar rama segura")
        val branch = shared()
        val carlaDb = LocalVault.open(context, carla.id)
        val summary = runBlocking { receiveDonationSummary(context, carlaDb, carla.id, branch) }.also { carlaDb.close() }
        assertEquals(listOf("Beto"), summary.people.map { it.fullName })
        // The summary Carla reads reports full permissions.
        assertTrue(summary.full)
    }

    @Test
    fun branchOpenedFromAnotherAppOrWaitingInTheInboxReachesThePreview() {
        val ana = account("Ana")
        // Beto's account keeps its default mode, which has no Compartir tab.
        val beto = store.create("Beto")
        val people = family(ana)
        val contact = SecureDonations.readIdentity(SecureDonations.identityFile(beto.id, "Beto"))
        val anaDb = LocalVault.open(context, ana.id)
        // Only the first two people, Rosa and Luis, are sent.
        val file = runBlocking { sendPreparedContent(context, anaDb, ana.id, contact, people.take(2), emptyList(), false, false) }.localFile!!
        anaDb.close()

        // The activity is started with a VIEW intent for the branch file, the way another app
        // would open it.
        phone(beto, Intent(Intent.ACTION_VIEW).setData(Uri.fromFile(file)))
        UiDriver.waitFor("Rama de Ana")
        assertTrue(UiDriver.shows("• Luis Gómez"))
        // Cancelling the preview leaves Beto's vault untouched.
        UiDriver.click("Cancelar")
        assertEquals(emptyList<Person>(), received(beto))

        UiDriver.click("Recibir una rama")
        // The same file is listed in the inbox under its name, and picking it reopens the preview.
        UiDriver.click(file.name)
        UiDriver.click("Aceptar e integrar")
        UiDriver.waitFor("Rama incorporada: 2 personas nuevas")
        assertEquals(2, received(beto).size)
        // After integration the file is deleted and no longer listed.
        assertTrue(!file.exists() && !UiDriver.shows(file.name))
    }
}
