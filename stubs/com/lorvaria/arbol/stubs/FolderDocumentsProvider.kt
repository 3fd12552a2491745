// Stand-in for a phone's storage provider (the DocumentsProvider behind the folder picker), for
// Robolectric runs, which have none. It serves the folders under a local directory of the app's
// cache (cacheDir/documentos): a document id is the path below that directory, and a tree picked
// by the user is one of its folders. Only what the weekly backup calls is served: creating a file in the folder,
// opening it for writing and reading, and deleting it. Tests register it with
// Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(FolderDocumentsProvider.info()).
package com.lorvaria.arbol.stubs

import android.Manifest
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsProvider
import java.io.File
import java.io.FileNotFoundException

class FolderDocumentsProvider : DocumentsProvider() {
    private val base: File get() = File(context!!.cacheDir, "documentos")

    override fun onCreate(): Boolean = true

    private fun file(documentId: String): File = File(base, documentId)

    override fun isChildDocument(parentDocumentId: String, documentId: String): Boolean =
        documentId.startsWith("$parentDocumentId/")

    override fun createDocument(parentDocumentId: String, mimeType: String?, displayName: String): String {
        val folder = file(parentDocumentId).apply { mkdirs() }
        if (!File(folder, displayName).createNewFile()) throw FileNotFoundException("Ya existe $displayName")
        return "$parentDocumentId/$displayName"
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode))

    override fun deleteDocument(documentId: String) {
        if (!file(documentId).delete()) throw FileNotFoundException(documentId)
    }

    // The app never lists roots or folders nor asks a document's columns.
    override fun queryRoots(projection: Array<out String>?): Cursor = throw UnsupportedOperationException("queryRoots")

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor = throw UnsupportedOperationException("queryDocument")

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        throw UnsupportedOperationException("queryChildDocuments")

    companion object {
        const val AUTHORITY = "com.lorvaria.arbol.stubs.documentos"

        /** What a storage provider declares in its manifest: exported, granting uri permissions, behind MANAGE_DOCUMENTS. */
        fun info() = ProviderInfo().apply {
            authority = AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        }
    }
}
