// Stand-in for the device's native PDF writer, for Robolectric runs: android.graphics.pdf.PdfDocument
// has no native half there (every document reads as closed). Registered as a Robolectric shadow
// (robolectric.properties: shadows=com.lorvaria.arbol.stubs.PdfDocumentStandIn), it keeps the
// real API: startPage gives a canvas over a white page-sized bitmap (twice the page's points),
// finishPage keeps the page, and writeTo writes a PDF 1.4 file with one image per page and, over
// it, the texts drawn on the page as invisible (searchable) Helvetica text. Needs
// @GraphicsMode(NATIVE) for real pixels.
package com.lorvaria.arbol.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.Locale
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    private class Placed(val text: String, val x: Float, val y: Float, val size: Float)

    /** A page's canvas: draws into its bitmap and notes every text with its place on the page. */
    private class PageCanvas(val bitmap: Bitmap, val pageWidth: Int, val pageHeight: Int) : Canvas(bitmap) {
        val texts = mutableListOf<Placed>()

        init {
            scale(SCALE.toFloat(), SCALE.toFloat())
        }

        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            val clip = Rect()
            if (getClipBounds(clip) && clip.contains(x.toInt(), y.toInt())) {
                val shift = when (paint.textAlign) {
                    Paint.Align.CENTER -> paint.measureText(text) / 2f
                    Paint.Align.RIGHT -> paint.measureText(text)
                    else -> 0f
                }
                val matrix = Matrix().also { getMatrix(it) }
                val at = floatArrayOf(x - shift, y).also { matrix.mapPoints(it) }
                texts += Placed(text, at[0] / SCALE, at[1] / SCALE, paint.textSize * matrix.mapRadius(1f) / SCALE)
            }
            super.drawText(text, x, y, paint)
        }
    }

    private val pages = mutableListOf<PageCanvas>()
    private var current: PageCanvas? = null

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        // A new page replaces any page still open without a check, and a closed document still
        // accepts pages; the device class throws IllegalStateException in both cases.
        val bitmap = Bitmap.createBitmap(info.pageWidth * SCALE, info.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
            .apply { eraseColor(Color.WHITE) }
        val canvas = PageCanvas(bitmap, info.pageWidth, info.pageHeight).also { current = it }
        val page = PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
        return page.newInstance(canvas, info)
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        // The argument is ignored and the newest started page is kept, whereas the device class
        // refuses a page that is not the one being written.
        current?.let(pages::add)
        current = null
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        val file = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(vararg parts: ByteArray) {
            offsets += file.size()
            file.write("${offsets.size} 0 obj\n".toByteArray())
            parts.forEach(file::write)
            file.write("\nendobj\n".toByteArray())
        }
        fun stream(dictionary: String, data: ByteArray) =
            arrayOf("<< $dictionary /Length ${data.size} >>\nstream\n".toByteArray(), data, "\nendstream".toByteArray())
        fun number(value: Float) = String.format(Locale.ROOT, "%.2f", value)
        file.write("%PDF-1.4\n".toByteArray())
        obj("<< /Type /Catalog /Pages 2 0 R >>".toByteArray())
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + it * 3} 0 R" }}] /Count ${pages.size} >>".toByteArray())
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>".toByteArray())
        pages.forEachIndexed { index, canvas ->
            val bitmap = canvas.bitmap
            val first = 4 + index * 3
            obj(("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${canvas.pageWidth} ${canvas.pageHeight}] " +
                "/Resources << /Font << /F1 3 0 R >> /XObject << /Im1 ${first + 2} 0 R >> >> /Contents ${first + 1} 0 R >>").toByteArray())
            val content = ByteArrayOutputStream()
            content.write("q ${canvas.pageWidth} 0 0 ${canvas.pageHeight} 0 0 cm /Im1 Do Q\nBT 3 Tr\n".toByteArray())
            canvas.texts.forEach { text ->
                content.write("/F1 ${number(text.size)} Tf 1 0 0 1 ${number(text.x)} ${number(canvas.pageHeight - text.y)} Tm (".toByteArray())
                // Characters that windows-1252 cannot encode become question marks in the
                // invisible text, whereas the device writer keeps the drawn glyphs themselves.
                text.text.toByteArray(charset("windows-1252")).forEach { byte ->
                    if (byte.toInt().toChar() in "()\\") content.write('\\'.code)
                    content.write(byte.toInt())
                }
                content.write(") Tj\n".toByteArray())
            }
            content.write("ET".toByteArray())
            obj(*stream("", content.toByteArray()))
            val argb = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
            val rgb = ByteArrayOutputStream()
            DeflaterOutputStream(rgb).use { deflate ->
                argb.forEach { deflate.write(it shr 16); deflate.write(it shr 8); deflate.write(it) }
            }
            obj(*stream("/Type /XObject /Subtype /Image /Width ${bitmap.width} /Height ${bitmap.height} " +
                "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", rgb.toByteArray()))
        }
        val xref = file.size()
        file.write(("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" +
            offsets.joinToString("") { String.format(Locale.ROOT, "%010d 00000 n \n", it) } +
            "trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toByteArray())
        out.write(file.toByteArray())
    }

    @Implementation
    fun close() {
        pages.forEach { it.bitmap.recycle() }
        pages.clear()
    }

    private companion object {
        const val SCALE = 2
    }
}
