/*
 * Exercises the secure branch transfer between accounts without the UI. An identity file is
 * exported, detected and imported as a contact. A branch of three people, with a photo and
 * relations, is then sealed for that contact, previewed, and imported with one received person
 * mapped onto a card the receiver already has. A second test checks that a branch with one altered
 * byte, or one opened by an account it was not prepared for, is refused with its message and
 * writes nothing. Every database opened here is closed in a finally block.
 */
package com.lorvaria.arbol

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.lorvaria.arbol.stubs.AndroidKeyStoreStandIn
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureDonationsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    /**
     * Writes the bytes into the cache folder and returns a file Uri, the same way a file picked
     * from storage would arrive.
     */
    private fun uri(name: String, bytes: ByteArray) = Uri.fromFile(File(context.cacheDir, name).apply { writeBytes(bytes) })

    /**
     * Reads a stored photo file and decrypts it for the given account, so that photos kept by two
     * accounts can be compared as plain bytes.
     */
    private fun photoBytes(account: String, photo: String) =
        LocalVault.decryptForAccount(account, File(context.filesDir, "private/$account/photos/$photo").readBytes())

    /**
     * The three people of the branch, all authored by the given account id, are destructured as
     * mother, father and child.
     */
    private fun branch(ana: String) = Triple(
        Person(firstName = "Rosa", paternalSurname = "Pérez", birth = "1950", originalAuthor = ana),
        Person(firstName = "Luis", paternalSurname = "Gómez", originalAuthor = ana),
        Person(firstName = "Ana", paternalSurname = "Gómez", originalAuthor = ana)
    )

    @Test fun branchGoesToAnotherAccountWithItsPhotoAndPermission() = runBlocking {
        val store = AccountStore(context)
        val ana = store.create("Ana")
        val beto = store.create("Beto")
        // Beto's identity travels as a file, as between two phones.
        val identity = uri("beto.agid", SecureDonations.identityFile(beto.id, beto.name))
        assertEquals("identity", SecureDonations.detectType(context, identity))
        val betoContact = importContactIdentity(context, identity)
        // The fingerprint taken from the imported contact must equal one computed from Beto's id
        // and name, so both sides can compare the same value.
        assertEquals(identityFingerprint(beto.id, beto.name), SecureDonations.fingerprint(betoContact))

        val anaDb = LocalVault.open(context, ana.id)
        val betoDb = LocalVault.open(context, beto.id)
        try {
            val (mother, father, child) = branch(ana.id)
            val photo = Photos.storeBitmap(context, ana.id, mother.id, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
            val relations = listOf(
                FamilyRelationship(fromPerson = mother.id, toPerson = child.id, type = "MOTHER", originalAuthor = ana.id),
                FamilyRelationship(fromPerson = father.id, toPerson = child.id, type = "FATHER", originalAuthor = ana.id),
                FamilyRelationship(fromPerson = father.id, toPerson = mother.id, type = "PARTNER", originalAuthor = ana.id)
            )
            // Beto already keeps his own card for Rosa, without a photo.
            val betoRosa = Person(firstName = "Rosa", paternalSurname = "Pérez", originalAuthor = beto.id)
            val dao = betoDb.familyDao()
            dao.savePerson(betoRosa)

            // Both accounts are on this phone, so the branch waits in Beto's inbox.
            val sent = sendPreparedContent(
                context, anaDb, ana.id, betoContact, listOf(mother.copy(photo = photo), father, child), relations, true, false
            )
            val file = Uri.fromFile(sent.localFile)
            // detectType must recognise the sealed file as a donation, not as an identity.
            assertEquals("donation", SecureDonations.detectType(context, file))

            // Only the summary is read here; the check below shows that Beto's vault still holds
            // just his own Rosa.
            val preview = receiveDonationSummary(context, betoDb, beto.id, file)
            assertEquals("Ana", preview.sender.name)
            assertEquals(listOf(mother.id, father.id, child.id), preview.people.map(Person::id))
            assertEquals(listOf(betoRosa), dao.observePeople().first())

            // Beto says the received Rosa is his own card.
            val result = SecureDonations.import(context, betoDb, beto.id, file, true, mapOf(mother.id to betoRosa.id), emptyMap())
            // Only the father and the child count as new, because the mother merged.
            assertEquals(2, result.newPeople)
            val people = dao.observePeople().first().associateBy(Person::id)
            assertEquals(setOf(betoRosa.id, father.id, child.id), people.keys)
            assertEquals(listOf("FULL", "FULL"), listOf(father.id, child.id).map { people.getValue(it).permission })
            // The photo now on Beto's merged Rosa decrypts, with Beto's account, to the same bytes
            // Ana stored.
            assertArrayEquals(photoBytes(ana.id, photo), photoBytes(beto.id, people.getValue(betoRosa.id).photo))
            // Relations that pointed at the received mother now point at betoRosa.id; only FULL
            // rows are compared.
            assertEquals(
                setOf(
                    Triple(betoRosa.id, child.id, "MOTHER"),
                    Triple(father.id, child.id, "FATHER"),
                    Triple(father.id, betoRosa.id, "PARTNER")
                ),
                dao.observeRelations().first().filter { it.permission == "FULL" }.map { Triple(it.fromPerson, it.toPerson, it.type) }.toSet()
            )
            // The single identity link records Ana's account, the received mother's id and the
            // Beto card she was mapped to.
            assertEquals(listOf(PersonIdentityLink(ana.id, mother.id, betoRosa.id)), dao.identityLinks())
        } finally {
            anaDb.close()
            betoDb.close()
        }
    }

    @Test fun alteredBranchAndBranchForAnotherAccountAreRefused() = runBlocking {
        val store = AccountStore(context)
        val ana = store.create("Ana")
        val beto = store.create("Beto")
        val carla = store.create("Carla")
        // readIdentity parses the identity bytes directly, skipping the file round trip of the
        // first test.
        val betoContact = SecureDonations.readIdentity(SecureDonations.identityFile(beto.id, beto.name))
        val anaDb = LocalVault.open(context, ana.id)
        val betoDb = LocalVault.open(context, beto.id)
        val carlaDb = LocalVault.open(context, carla.id)
        try {
            val (mother, father, child) = branch(ana.id)
            val sent = sendPreparedContent(context, anaDb, ana.id, betoContact, listOf(mother, father, child), emptyList(), false, true)
            // One byte, 20 from the end of a copy, is raised by 1; the original bytes stay
            // untouched for the next check.
            val altered = sent.bytes.copyOf().also { it[it.size - 20] = (it[it.size - 20] + 1).toByte() }
            val error = assertThrows(IllegalArgumentException::class.java) {
                // The summary call runs inside its own runBlocking so that assertThrows can catch
                // the IllegalArgumentException it raises.
                runBlocking { receiveDonationSummary(context, betoDb, beto.id, uri("alterada.agrama", altered)) }
            }
            assertEquals("La rama está dañada o fue alterada", error.message)
            val other = assertThrows(IllegalArgumentException::class.java) {
                // Carla receives the unaltered bytes under the original file name and is still
                // refused, because the branch was sealed for Beto.
                runBlocking { receiveDonationSummary(context, carlaDb, carla.id, uri(sent.fileName, sent.bytes)) }
            }
            assertEquals("Esta rama fue preparada para otra cuenta", other.message)
            // Neither refusal may leave a person in Beto's or Carla's vault, and joining the two
            // lists lets one check cover both.
            assertEquals(emptyList<Person>(), betoDb.familyDao().observePeople().first() + carlaDb.familyDao().observePeople().first())
        } finally {
            anaDb.close()
            betoDb.close()
            carlaDb.close()
        }
    }
}
