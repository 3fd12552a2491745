/*
 * Exports a laid-out family tree as a PNG image or a multi-page PDF, and filters which people and
 * relationships may be exported. `allowed` builds the filtered selection; `png` and `pdf` size a
 * canvas or page grid and call `paintTree`, which draws every wire first and then every person
 * card on top. `paintTree` uses `drawWrapped` for names and `ink` for every paint. Both exporters
 * reject an empty layout and write through the content resolver in truncating mode, releasing the
 * bitmap or document in a finally block.
 */
package com.lorvaria.arbol

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object TreeExport {

    data class Selection(
        val people: List<Person>,
        val relations: List<FamilyRelationship>
    )

    /**
     * Trashed people are always dropped; the `PermissionRules.canDonate` check is skipped when
     * `privateCopy` is true. An edge survives only if both of its endpoints survived the person
     * filter, so the selection never holds a relationship to an excluded person.
     */
    fun allowed(
        people: List<Person>,
        relations: List<FamilyRelationship>,
        account: String,
        privateCopy: Boolean
    ): Selection {
        val nodes = people.filter {
            !it.trashed && (privateCopy || PermissionRules.canDonate(it, account))
        }
        val ids = nodes.map { it.id }.toSet()
        val edges = relations.filter {
            ids.contains(it.fromPerson) &&
                ids.contains(it.toPerson) &&
                (privateCopy || PermissionRules.canDonate(it, account))
        }
        return Selection(nodes, edges)
    }

    /**
     * Builds a fresh anti-aliased paint on each call, so callers can change alignment or stroke
     * without affecting other draws.
     */
    private fun ink(color: Int, size: Float = 1f, bold: Boolean = false) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        textSize = size
        if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    /**
     * Greedy word wrap: words are added to the current row while the measured width fits,
     * otherwise a new row starts. A single word wider than `width` still gets its own row
     * unbroken. Rows beyond `maxRows` are silently dropped, and rows are spaced by `textSize` plus
     * 2. Empty text yields no rows.
     */
    private fun drawWrapped(
        c: Canvas,
        text: String,
        x: Float,
        baseline: Float,
        width: Float,
        p: Paint,
        maxRows: Int = 2
    ) {
        val words = text.split(' ')
        val rows = mutableListOf<String>()
        var line = ""
        for (word in words) {
            val candidate = if (line.isEmpty()) word else "$line $word"
            if (p.measureText(candidate) <= width) {
                line = candidate
            } else {
                if (line.isNotEmpty()) rows.add(line)
                line = word
            }
        }
        if (line.isNotEmpty()) rows.add(line)
        rows.take(maxRows).forEachIndexed { i, row ->
            c.drawText(row, x, baseline + i * (p.textSize + 2f), p)
        }
    }

    /**
     * Wires are painted before cards so that cards hide line ends that run beneath them. Wires
     * with fewer than two points are skipped.
     */
    private fun paintTree(
        c: Canvas,
        context: Context,
        graph: FamilyGraph.Layout,
        people: List<Person>,
        account: String,
        includePhotos: Boolean
    ) {
        val line = ink(Color.rgb(33, 108, 75))
        val couple = ink(Color.rgb(21, 101, 192))
        val adoption = ink(Color.rgb(40, 123, 173))
        val separated = ink(Color.rgb(189, 110, 51))
        graph.wires.forEach { wire ->
            if (wire.points.size < 2) return@forEach
            val style = when (wire.kind) {
                "COUPLE" -> couple
                "ADOPTION" -> adoption
                "SEPARATED" -> separated
                else -> line
            }.apply {
                this.style = Paint.Style.STROKE
                strokeWidth = 2.7f
                // An unconfirmed wire gets the short 3/5 dash even when it is SEPARATED. Only
                // confirmed SEPARATED wires get the long 13/7 dash.
                pathEffect = if (!wire.confirmed) DashPathEffect(floatArrayOf(3f, 5f), 0f)
                else if (wire.kind == "SEPARATED") DashPathEffect(floatArrayOf(13f, 7f), 0f)
                else null
            }
            val path = Path()
            path.moveTo(wire.points.first().x, wire.points.first().y)
            wire.points.drop(1).forEach { path.lineTo(it.x, it.y) }
            c.drawPath(path, style)
            style.pathEffect = null
        }
        val byId = people.associateBy { it.id }
        // Layout nodes whose id has no matching person are skipped, so the drawn cards follow the
        // intersection of the layout and `people`.
        graph.nodes.forEach { node ->
            val person = byId[node.id] ?: return@forEach
            val card = RectF(node.x, node.y, node.x + FamilyGraph.CARD_W, node.y + FamilyGraph.CARD_H)
            c.drawRoundRect(card, 11f, 11f, ink(Color.rgb(236, 242, 237)))
            val cx = node.x + 78f
            val cy = node.y + 30f
            // If `Photos.load` returns null, the card falls back to the initials circle.
            val photo = if (includePhotos && person.photo.isNotBlank()) {
                Photos.load(context, account, person.photo)
            } else null
            if (photo != null) {
                val save = c.save()
                val mask = Path()
                mask.addCircle(cx, cy, 23f, Path.Direction.CW)
                c.clipPath(mask)
                // Center-crops the photo to a square before drawing it into the 23-unit circle
                // clip. For example, a 400x300 photo gives side 300, left 50 and top 0.
                val side = min(photo.width, photo.height)
                val left = (photo.width - side) / 2
                val top = (photo.height - side) / 2
                c.drawBitmap(photo, Rect(left, top, left + side, top + side), RectF(cx - 23f, cy - 23f, cx + 23f, cy + 23f), ink(Color.WHITE))
                c.restoreToCount(save)
            } else {
                c.drawCircle(cx, cy, 23f, ink(Color.rgb(210, 231, 214)))
                val mark = ink(Color.rgb(23, 76, 52), 15f, true).apply { textAlign = Paint.Align.CENTER }
                // Uses the first two characters of the first name, uppercased with `Locale.ROOT`
                // so the result does not depend on the device language.
                c.drawText(person.firstName.take(2).uppercase(Locale.ROOT), cx, cy + 5f, mark)
            }
            val name = ink(Color.rgb(32, 46, 38), 13.5f, true).apply { textAlign = Paint.Align.CENTER }
            drawWrapped(c, person.fullName, cx, node.y + 72f, 138f, name)
            val small = ink(Color.rgb(80, 92, 82), 11.3f).apply { textAlign = Paint.Align.CENTER }
            if (person.birth.isNotBlank()) c.drawText(person.birth, cx, node.y + 111f, small)
            // The death line is drawn only when the person is marked deceased and has a non-blank
            // date.
            if (person.deceased && person.death.isNotBlank()) c.drawText("† ${person.death}", cx, node.y + 126f, small)
        }
    }

    fun png(
        context: Context,
        uri: Uri,
        graph: FamilyGraph.Layout,
        people: List<Person>,
        account: String,
        includePhotos: Boolean,
        highQuality: Boolean
    ) {
        if (graph.nodes.isEmpty()) throw IllegalArgumentException("No hay personas para exportar")
        // Takes the smallest of the quality factor, a 5000 px cap per side and a 12 megapixel area
        // cap, with a floor of 0.05. For example, a 3000x2000 layout in high quality gives min(2,
        // 1.667, 2.5, 1.414) = 1.414, which yields a 4242x2828 bitmap.
        val scale = max(
            minOf(
                if (highQuality) 2f else 1f,
                5000f / graph.width,
                5000f / graph.height,
                sqrt(12_000_000f / (graph.width * graph.height))
            ),
            0.05f
        )
        val bitmap = Bitmap.createBitmap(
            max((graph.width * scale).toInt(), 1),
            max((graph.height * scale).toInt(), 1),
            Bitmap.Config.ARGB_8888
        )
        try {
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            canvas.scale(scale, scale)
            paintTree(canvas, context, graph, people, account, includePhotos)
            // Mode "wt" truncates an existing file. Both a null stream and a failed compress raise
            // an exception, and the finally block still recycles the bitmap.
            context.contentResolver.openOutputStream(uri, "wt")?.use { out ->
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw IllegalStateException("No se pudo escribir la imagen")
            } ?: throw IllegalStateException("No se pudo abrir el destino")
        } finally {
            bitmap.recycle()
        }
    }

    fun pdf(
        context: Context,
        uri: Uri,
        graph: FamilyGraph.Layout,
        people: List<Person>,
        account: String,
        includePhotos: Boolean,
        title: String,
        landscape: Boolean,
        a4: Boolean
    ) {
        if (graph.nodes.isEmpty()) throw IllegalArgumentException("No hay personas para exportar")
        // Page sizes are in PDF points: A4 is 595x842 and Letter is 612x792. Landscape swaps the
        // width and height.
        val baseWidth = if (a4) 595 else 612
        val baseHeight = if (a4) 842 else 792
        val pageWidth = if (landscape) baseHeight else baseWidth
        val pageHeight = if (landscape) baseWidth else baseHeight
        val margin = 30f
        val header = 20f
        val sliceWidth = pageWidth - margin * 2
        val sliceHeight = pageHeight - margin * 2 - header - 8f
        // The tree is drawn at 94% scale, so the grid counts slices of the scaled size. For
        // example, on A4 portrait the slice is 535x754; a 2000x1500 layout gives ceil(1880/535) =
        // 4 columns and ceil(1410/754) = 2 rows, which makes 8 pages.
        val columns = max(ceil(graph.width * 0.94f / sliceWidth).toInt(), 1)
        val rows = max(ceil(graph.height * 0.94f / sliceHeight).toInt(), 1)
        // Grids above 80 pages are refused before any page is created. The product is computed as
        // a Long.
        if (columns.toLong() * rows > 80) throw IllegalArgumentException("El árbol es demasiado grande para una sola exportación. Elige menos generaciones.")
        val document = PdfDocument()
        var pageNumber = 0
        try {
            // Pages are numbered row by row, left to right.
            for (r in 0 until rows) {
                for (c in 0 until columns) {
                    pageNumber += 1
                    val info = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
                    val page = document.startPage(info)
                    val canvas = page.canvas
                    canvas.drawColor(Color.WHITE)
                    canvas.drawText(title.take(70), margin, 20f, ink(Color.rgb(33, 108, 75), 11f, true))
                    canvas.drawText("Página $pageNumber de ${columns * rows}", margin, pageHeight - 12f, ink(Color.DKGRAY, 9f))
                    val save = canvas.save()
                    canvas.clipRect(margin, margin, margin + sliceWidth, margin + sliceHeight)
                    // Shifts the whole tree left and up by whole slice sizes, so that only this
                    // page's slice lands inside the clip window.
                    canvas.translate(margin - c * sliceWidth, margin - r * sliceHeight)
                    canvas.scale(0.94f, 0.94f)
                    paintTree(canvas, context, graph, people, account, includePhotos)
                    canvas.restoreToCount(save)
                    document.finishPage(page)
                }
            }
            // Nothing is written until every page has been finished. `document.close` runs even if
            // opening the destination fails.
            context.contentResolver.openOutputStream(uri, "wt")?.use(document::writeTo)
                ?: throw IllegalStateException("No se pudo abrir el destino")
        } finally {
            document.close()
        }
    }
}
