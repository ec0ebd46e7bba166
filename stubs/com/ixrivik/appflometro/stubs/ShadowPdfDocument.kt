// A stand-in for the device's PDF renderer: the host has no working PdfDocument (its native handle is
// 0), so each page is drawn on a Bitmap and writeTo writes a PDF whose pages are those images, with
// the drawn text laid over them as an invisible, searchable text layer (like a scanned and OCR'd PDF).
package com.ixrivik.appflometro.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.zip.DeflaterOutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, TextRecordingCanvas>>()

    /** A canvas on the page's bitmap that also keeps every drawText(String, x, y, Paint) call. */
    class TextRecordingCanvas(val pageBitmap: Bitmap) : Canvas(pageBitmap) {
        class TextRun(val text: String, val x: Float, val y: Float, val size: Float)

        val runs = mutableListOf<TextRun>()

        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            runs += TextRun(text, x, y, paint.textSize)
            super.drawText(text, x, y, paint)
        }
    }

    @Implementation
    fun __constructor__() {
    }

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        // Page has only a private (Canvas, PageInfo) constructor.
        val constructor = PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        constructor.isAccessible = true
        return constructor.newInstance(TextRecordingCanvas(bitmap), pageInfo)
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        pages += page.info to page.canvas as TextRecordingCanvas
    }

    /**
     * Writes a PDF 1.4: object 1 the catalog, 2 the page tree, 3 the font, then per page its page
     * object, its image and its content stream. Page sizes are in points, one bitmap pixel per point.
     */
    @Implementation
    fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(body: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            pdf.write("${offsets.size} 0 obj\n$body\n".toByteArray(Charsets.ISO_8859_1))
            if (stream != null) {
                pdf.write("stream\n".toByteArray())
                pdf.write(stream)
                pdf.write("\nendstream\n".toByteArray())
            }
            pdf.write("endobj\n".toByteArray())
        }

        pdf.write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".toByteArray(Charsets.ISO_8859_1))
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + it * 3} 0 R" }}] /Count ${pages.size} >>")
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        pages.forEachIndexed { index, (info, canvas) ->
            val w = info.pageWidth
            val h = info.pageHeight
            val first = 4 + index * 3
            obj(
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Contents ${first + 2} 0 R " +
                    "/Resources << /XObject << /Im0 ${first + 1} 0 R >> /Font << /F1 3 0 R >> >> >>"
            )

            val pixels = IntArray(w * h)
            canvas.pageBitmap.getPixels(pixels, 0, w, 0, 0, w, h)
            val rgb = ByteArray(pixels.size * 3)
            pixels.forEachIndexed { i, p ->
                rgb[i * 3] = (p shr 16).toByte()
                rgb[i * 3 + 1] = (p shr 8).toByte()
                rgb[i * 3 + 2] = p.toByte()
            }
            val image = ByteArrayOutputStream().also { z -> DeflaterOutputStream(z).use { it.write(rgb) } }.toByteArray()
            obj(
                "<< /Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB " +
                    "/BitsPerComponent 8 /Filter /FlateDecode /Length ${image.size} >>",
                image
            )

            // The image fills the page, then the text is drawn in render mode 3 (invisible) with y
            // flipped, since PDF's origin is the bottom left corner.
            val content = StringBuilder("q $w 0 0 $h 0 0 cm /Im0 Do Q\nBT 3 Tr\n")
            canvas.runs.forEach { run ->
                val escaped = run.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                content.append("/F1 ${run.size} Tf 1 0 0 1 ${run.x} ${h - run.y} Tm ($escaped) Tj\n")
            }
            content.append("ET")
            // WinAnsiEncoding is windows-1252: Latin-1 for the Spanish letters, plus "—" and "•".
            // Characters outside it, such as "≥", become "?".
            val contentBytes = content.toString().toByteArray(Charset.forName("windows-1252"))
            obj("<< /Length ${contentBytes.size} >>", contentBytes)
        }

        val xref = pdf.size()
        val table = StringBuilder("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { table.append(String.format("%010d 00000 n \n", it)) }
        table.append("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        pdf.write(table.toString().toByteArray())
        out.write(pdf.toByteArray())
    }

    @Implementation
    fun close() {
        pages.clear()
    }
}
