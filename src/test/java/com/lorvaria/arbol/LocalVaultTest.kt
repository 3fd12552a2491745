package com.lorvaria.arbol

import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import com.lorvaria.arbol.stubs.AndroidKeyStoreStandIn
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LocalVaultTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    @Test fun eachAccountSeesOnlyItsOwnPeople() = runBlocking {
        val store = AccountStore(context)
        val accounts = listOf(store.create("Ana"), store.create("Beto"))
        // Every account is bootstrapped before any database is opened, so each read below finds
        // its seeded owner.
        accounts.forEach { AccountBootstrap.ensure(context, it) }
        accounts.forEach { account ->
            val db = LocalVault.open(context, account.id)
            try {
                // The expected list holds only the account's own name, so a person leaking in from
                // the other account would fail this check.
                assertEquals(listOf(account.name), db.familyDao().observePeople().first().map(Person::firstName))
            } finally { db.close() }
        }
    }

    @Test fun photoOfOneAccountDoesNotOpenUnderAnother() {
        val bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
        // The returned name is the file name under the account's photos folder, and the copy below
        // reuses it.
        val name = Photos.storeBitmap(context, "cuenta-a", "p1", bitmap)
        assertNotNull(Photos.load(context, "cuenta-a", name))
        // The same encrypted file placed in the other account's folder fails its key's check.
        File(context.filesDir, "private/cuenta-a/photos/$name")
            .copyTo(File(context.filesDir, "private/cuenta-b/photos/$name"))
        assertNull(Photos.load(context, "cuenta-b", name))
    }
}
