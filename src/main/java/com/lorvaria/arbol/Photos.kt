/*
 * Turns a picked image into an encrypted square photo file in the account's private folder and
 * reads it back. store calls preview to read, downsample and uprighten the image, crops a centered
 * square, and passes it to storeBitmap, which scales it to 512 by 512, encodes JPEG and writes it
 * encrypted; load decrypts and decodes it for display.
 */
package com.lorvaria.arbol

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import kotlin.math.max

object Photos {
    fun preview(context: Context, uri: Uri): Bitmap {
        val original = context.contentResolver.openInputStream(uri)?.use(InputStream::readBytes)
            ?: error("No se pudo abrir la fotografía")
        if (original.size > 35_000_000) throw IllegalArgumentException("La fotografía es demasiado grande")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(original, 0, original.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IllegalArgumentException("Foto inválida")
        // Integer division: a 4000x3000 image gives 2 and decodes at about 2000x1500, while
        // anything under 3200 on its longest side gives 0 or 1, clamped to 1 below.
        val sample = max(bounds.outWidth, bounds.outHeight) / 1600
        val bitmap = BitmapFactory.decodeByteArray(original, 0, original.size, BitmapFactory.Options().apply { inSampleSize = max(1, sample) })
            ?: error("Foto no válida")
        // Orientation comes from a second stream on the same uri and counts as normal if that
        // stream cannot be opened.
        val orientation = context.contentResolver.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
        } ?: ExifInterface.ORIENTATION_NORMAL
        // Undo the EXIF orientation so the bitmap is shown upright
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                // Transpose is a mirror followed by a quarter turn back. The order matters.
                matrix.postScale(-1f, 1f); matrix.postRotate(270f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.postScale(-1f, 1f); matrix.postRotate(90f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        }
        if (matrix.isIdentity) return bitmap
        // createBitmap can return the same instance, so the source is recycled only when a new
        // bitmap came back.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true).also { if (it !== bitmap) bitmap.recycle() }
    }

    fun storeBitmap(context: Context, account: String, personId: String, bitmap: Bitmap): String {
        val stream = ByteArrayOutputStream()
        // Scaling ignores aspect ratio, so a non-square input would be stretched; store passes a
        // centered square.
        val resized = if (bitmap.width == 512 && bitmap.height == 512) bitmap else Bitmap.createScaledBitmap(bitmap, 512, 512, true)
        if (!resized.compress(Bitmap.CompressFormat.JPEG, 88, stream)) error("No se pudo codificar la foto")
        val dir = File(context.filesDir, "private/$account/photos").apply { mkdirs() }
        // The nanosecond suffix gives each save a new name; only the name is returned, and load
        // resolves it against the same account folder.
        val name = "${personId}_${System.nanoTime()}.agphoto"
        File(dir, name).writeBytes(LocalVault.encryptForAccount(account, stream.toByteArray()))
        if (resized !== bitmap) resized.recycle()
        return name
    }

    fun store(context: Context, account: String, personId: String, uri: Uri): String {
        val source = preview(context, uri)
        try {
            val size = minOf(source.width, source.height)
            // Centered crop: 2000x1500 gives a 1500 square starting at x 250, y 0.
            val cropped = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
            try { return storeBitmap(context, account, personId, cropped) } finally { cropped.recycle() }
        } finally { source.recycle() }
    }

    fun load(context: Context, account: String, photo: String): Bitmap? = try {
        val encrypted = File(context.filesDir, "private/$account/photos/$photo").readBytes()
        val bytes = LocalVault.decryptForAccount(account, encrypted)
        // Missing files and decrypt errors fall to null through the catch; bytes that do not
        // decode also give null.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (e: Exception) {
        null
    }
}
