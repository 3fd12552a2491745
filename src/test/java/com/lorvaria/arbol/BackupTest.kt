/*
 * Drives the Backup section of MainActivity through UiDriver, as a user would. Each test builds a
 * Normal-mode account and seeds its Room data through LocalVault. It then opens a fresh activity
 * and answers the system document or folder picker by returning a uri to the shadow activity. The
 * tests cover a full save and restore round trip, the refusal of a wrong password or another
 * account's backup, and turning the weekly backup into a document tree folder on and off. Each
 * test gets a new WorkManager delegate in setUp, and tearDown removes it.
 */
package com.lorvaria.arbol

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.BatteryManager
import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.lorvaria.arbol.stubs.AndroidKeyStoreStandIn
import com.lorvaria.arbol.stubs.FolderDocumentsProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val context get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set by openBackupTab; pick reads it, so a tab must be opened before any pick.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        UiDriver.track()
        // A phone starts WorkManager in every new process; Robolectric keeps its singleton across tests.
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().build()))
    }

    @After
    fun tearDown() = WorkManagerImpl.setDelegate(null)

    /**
     * Creates the account and then switches it to Normal mode, returning the created account.
     */
    private fun normalAccount(name: String) = AccountStore(context).create(name).also { AccountStore(context).mode(it.id, "Normal") }

    /**
     * Opens the vault, runs the block synchronously on its DAO and closes it even when the block
     * throws. Each call therefore works on a separate connection.
     */
    private fun <T> database(accountId: String, use: suspend FamilyDao.() -> T): T {
        val database = LocalVault.open(context, accountId)
        return try { runBlocking { database.familyDao().use() } } finally { database.close() }
    }

    /**
     * Built after seeding, so the activity starts with the seeded people already in the vault.
     */
    private fun openBackupTab() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        UiDriver.click(WorkspaceState.SECTION_BACKUP)
    }

    /** Answers the document or folder request the last tap made, as the phone's picker would. */
    private fun pick(uri: Uri) {
        // Takes the picker request the last tap started and returns RESULT_OK with the uri, then
        // lets the UI settle.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        UiDriver.idle()
    }

    /**
     * Fills both fields with the same password, since a new backup asks for confirmation.
     */
    private fun typePasswords(password: String) {
        UiDriver.type("Contraseña (mínimo 6 caracteres)", password)
        UiDriver.type("Confirmar contraseña para un respaldo nuevo", password)
    }

    @Test
    fun backupRestoresPeopleRelationsAndPhotosIntoAClearedAccount() {
        val account = normalAccount("Ana Torres")
        // The photo is stored encrypted on disk; photoBytes keeps its decrypted content for
        // comparison after the restore.
        val photo = Photos.storeBitmap(context, account.id, "eva", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        val photoFile = File(context.filesDir, "private/${account.id}/photos/$photo")
        val photoBytes = LocalVault.decryptForAccount(account.id, photoFile.readBytes())
        val eva = Person(firstName = "Eva", photo = photo, originalAuthor = account.id)
        val luis = Person(firstName = "Luis", birth = "02/03/1960", originalAuthor = account.id)
        val partners = FamilyRelationship(fromPerson = eva.id, toPerson = luis.id, type = "PARTNER", originalAuthor = account.id, marriageDate = "01/06/1985")
        database(account.id) { savePerson(eva); savePerson(luis); saveRelation(partners) }
        openBackupTab()
        typePasswords("secreto1")
        UiDriver.click("Guardar respaldo")
        // The chosen file is an older, larger backup that the new one replaces.
        val file = Uri.fromFile(File(context.cacheDir, "respaldo.agfb").apply { writeBytes(ByteArray(100_000)) })
        pick(file)
        // The counts follow the seed: Eva and Luis, one partner relation, and Eva's one photo.
        UiDriver.waitFor("Respaldo guardado y verificado. 2 personas, 1 relaciones y 1 fotos.")
        // Relations are cleared before people, and the photo file is deleted, so everything
        // checked afterwards must come from the backup.
        database(account.id) { clearRelationsForRestore(); clearPeopleForRestore() }
        photoFile.delete()
        UiDriver.click("Abrir respaldo para restaurar")
        pick(file)
        UiDriver.click("Confirmar restauración completa")
        UiDriver.waitFor("Restauración terminada: 2 familiares.")
        // Restored people and relations must equal the saved objects, in this order.
        assertEquals(listOf(eva, luis), database(account.id) { observePeople().first() })
        assertEquals(listOf(partners), database(account.id) { observeRelations().first() })
        // The comparison is made on decrypted content, not on the stored ciphertext.
        assertArrayEquals(photoBytes, LocalVault.decryptForAccount(account.id, photoFile.readBytes()))
    }

    @Test
    fun wrongPasswordAndAnotherAccountsBackupAreRefused() {
        val other = normalAccount("Luis Pérez")
        val otherBackup = Uri.fromFile(File(context.cacheDir, "otra.agfb"))
        val otherDatabase = LocalVault.open(context, other.id)
        // The backup is made directly with FamilyBackup.create for Luis's account, using the
        // password that the second attempt types.
        runBlocking { FamilyBackup.create(context, otherBackup, otherDatabase, other.id, "secreto1") }
        otherDatabase.close()
        normalAccount("Ana Torres")
        openBackupTab()
        UiDriver.type("Contraseña (mínimo 6 caracteres)", "otraclave")
        UiDriver.click("Abrir respaldo para restaurar")
        pick(otherBackup)
        // With the wrong password, the failure is reported before any account check.
        UiDriver.waitFor("No se pudo verificar: Contraseña incorrecta o respaldo dañado")
        UiDriver.type("Contraseña (mínimo 6 caracteres)", "secreto1")
        UiDriver.click("Abrir respaldo para restaurar")
        pick(otherBackup)
        UiDriver.waitFor("No se pudo verificar: Este respaldo pertenece a otra cuenta.")
        // Neither refusal reaches the restore confirmation step.
        assertFalse(UiDriver.shows("Confirmar restauración completa"))
    }

    @Test
    fun weeklyBackupWritesAVerifiedFileIntoTheChosenFolder() {
        // Registers the folder provider, so a tree uri under its authority can be resolved.
        Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(FolderDocumentsProvider.info())
        // The phone's battery is full, as the weekly work requires.
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100))
        val account = normalAccount("Ana Torres")
        database(account.id) { savePerson(Person(firstName = "Eva", originalAuthor = account.id)) }
        openBackupTab()
        typePasswords("secreto1")
        UiDriver.click("Elegir carpeta y activar respaldo semanal")
        // A plain file uri for a folder is refused, and the weekly backup stays off.
        pick(Uri.fromFile(context.cacheDir))
        UiDriver.waitFor("No se pudo activar el respaldo semanal: Elige una carpeta válida")
        UiDriver.click("Elegir carpeta y activar respaldo semanal")
        pick(DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "Respaldos"))
        UiDriver.waitFor("Copia verificada")
        assertFalse(UiDriver.shows("No se pudo activar"))
        // Exactly one backup file is expected in the provider's folder; single fails if there is
        // none or more than one.
        val written = File(context.cacheDir, "documentos/Respaldos").listFiles()!!.single()
        assert(written.name.endsWith(".agfb"))
        // The written file must pass FamilyBackup.check with the same password and account and
        // hold the one seeded person.
        assertEquals(1, FamilyBackup.check(context, Uri.fromFile(written), "secreto1", account.id).people)
        UiDriver.click("Desactivar respaldo semanal")
        UiDriver.waitFor("Respaldo semanal desactivado")
    }
}
