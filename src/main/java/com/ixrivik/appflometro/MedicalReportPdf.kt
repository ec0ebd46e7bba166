/*
 * Renders a peak-flow follow-up report as a multi-page PDF into a caller-supplied stream, drawing
 * all Spanish labels directly on Android PdfDocument pages. One write call owns the document.
 * Local variables hold the open page, its canvas, page size, page number and vertical cursor y,
 * and the nested helpers read and advance them. Content runs top to bottom: a portrait summary
 * page with statistics and a trend chart, then one landscape page for each calendar month that has
 * measurements, then a portrait page with medication and the action plan. Helpers only draw after
 * newPage has opened a page, and finishPage closes the last page before the document is written.
 */
package com.ixrivik.appflometro

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument

import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Every write call builds its own PdfDocument and paints, so nothing carries over between reports
 * except the constants below.
 */
object MedicalReportPdf {
    /**
     * The cursor y is the baseline for the next line of text, in page points; each helper draws at
     * y and then moves it down.
     */
    fun write(outputStream: OutputStream, data: MedicalReportData) {
        val doc = PdfDocument()
        val margin = MARGIN
        // pageNumber counts every page started, portrait or landscape, and serves both as the
        // PdfDocument page number and as the footer label.
        var pageNumber = 0
        // pageWidth and pageHeight track the open page, so footers, wrapping and charts adapt when
        // a landscape page is started.
        var pageWidth = PAGE_WIDTH
        var pageHeight = PAGE_HEIGHT
        var page: PdfDocument.Page? = null
        var canvas: Canvas? = null
        var y = margin

        // Paints are created once per report and shared by all helpers; text sizes are in points,
        // from 20 for titles down to 7.3 for table cells.
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(20, 60, 50)
            textSize = 20f
            isFakeBoldText = true
        }
        val sectionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(20, 60, 50)
            textSize = 14f
            isFakeBoldText = true
        }
        val boldPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 11f
            isFakeBoldText = true
        }
        val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 9f
        }
        val mutedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.DKGRAY
            textSize = 7.5f
        }
        val smallPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 7.3f
        }
        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(60, 90, 85)
            strokeWidth = 1.5f
            style = Paint.Style.STROKE
        }
        // These are stroke-only paints: gridPaint frames charts, tables and reference lines, and
        // linePaint joins the chart points.
        val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.LTGRAY
            strokeWidth = 0.6f
            style = Paint.Style.STROKE
        }

        // Draws on whichever canvas is open and returns quietly when none is. The page label is
        // right-aligned by subtracting its measured width from the right margin, 18 points above
        // the bottom edge.
        fun drawPageFooter() {
            val pageCanvas = canvas ?: return
            pageCanvas.drawText(
                "AppFlometro · Informe de seguimiento FEM",
                margin,
                pageHeight - 18f,
                mutedPaint
            )
            val label = "Página $pageNumber"
            pageCanvas.drawText(
                label,
                pageWidth - margin - mutedPaint.measureText(label),
                pageHeight - 18f,
                mutedPaint
            )
        }

        // Stamps the footer, closes the open page and clears page and canvas, so a second call
        // does nothing. It has to run before the next startPage and before writeTo, because
        // PdfDocument keeps at most one page open.
        fun finishPage() {
            val activePage = page ?: return
            drawPageFooter()
            doc.finishPage(activePage)
            page = null
            canvas = null
        }

        // Closes the previous page, starts one of the given size (portrait by default) and resets
        // y to the top margin; the monthly loop passes 842 by 595 to get a landscape page.
        fun newPage(width: Int = PAGE_WIDTH, height: Int = PAGE_HEIGHT) {
            finishPage()
            pageNumber++
            pageWidth = width
            pageHeight = height
            page = doc.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
            canvas = page?.canvas
            y = margin
        }

        // Breaks to a new page when the next needed points would pass pageHeight minus 38, which
        // keeps body text 20 points above the footer baseline; on an 842-high page the limit is
        // 804. The break always opens a portrait page.
        fun ensureSpace(needed: Float) {
            if (y + needed > pageHeight - 38f) newPage()
        }

        // Greedy word wrap: words are appended while the measured line still fits maxWidth, and
        // the line is flushed when the next word would overflow. Width is measured with textPaint,
        // and font takes no part in measuring or drawing. Words are never split. Each newline
        // starts a new paragraph, and a blank paragraph only adds one lineHeight of space.
        fun wrapped(
            font: Paint,
            text: String,
            textPaint: Paint = font,
            indent: Float = 0f,
            lineHeight: Float = 12f
        ) {
            if (text.isBlank()) return
            // Calls made before any page is open draw nothing and leave y unchanged.
            if (canvas == null) return
            // On a portrait page with no indent this is 595 minus 2 times 34, or 527 points.
            val maxWidth = pageWidth - margin * 2 - indent
            text.split("\n").forEach { paragraph ->
                if (paragraph.isBlank()) {
                    y += lineHeight
                    return@forEach
                }
                val words = paragraph.split(" ")
                var line = ""
                words.forEach { word ->
                    val test = if (line.isBlank()) word else "$line $word"
                    if (textPaint.measureText(test) > maxWidth) {
                        ensureSpace(lineHeight)
                        // ensureSpace may have started a new page, so draw on the current canvas
                        canvas?.drawText(line, margin + indent, y, textPaint)
                        y += lineHeight
                        line = word
                    } else line = test
                }
                // Flushes the paragraph's trailing words, which the loop above only buffered.
                if (line.isNotBlank()) {
                    ensureSpace(lineHeight)
                    canvas?.drawText(line, margin + indent, y, textPaint)
                    y += lineHeight
                }
            }
        }

        // Reserves 24 points so a heading is not stranded at the foot of a page, draws it 5 points
        // below the cursor and leaves 17 points before the content that follows.
        fun section(title: String) {
            ensureSpace(24f)
            y += 5f
            canvas?.drawText(title, margin, y, sectionPaint)
            y += 17f
        }

        // Prints the count, integer mean, best and worst reading with their times, zone tallies
        // and one mean per moment of the day. For example, best values 300 and 351 average 325.5,
        // which prints as 325 because toInt truncates.
        fun statsBlock(records: List<PeakMeasurement>) {
            if (records.isEmpty()) {
                wrapped(bodyPaint, "Sin mediciones.")
                return
            }
            val format = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
            // The non-null assertions hold because an empty list has already returned above; on
            // ties, maxByOrNull and minByOrNull keep the first record.
            val best = records.maxByOrNull { it.bestValue }!!
            val worst = records.minByOrNull { it.bestValue }!!
            val average = records.map { it.bestValue }.average().toInt()
            val green = records.count { it.zone == MeasurementZone.GREEN }
            val yellow = records.count { it.zone == MeasurementZone.YELLOW }
            val red = records.count { it.zone == MeasurementZone.RED }
            wrapped(bodyPaint, "Registros: ${records.size}    Media: $average L/min")
            wrapped(bodyPaint, "Máximo: ${best.bestValue} L/min (${format.format(Date(best.timestamp))})")
            wrapped(bodyPaint, "Mínimo: ${worst.bestValue} L/min (${format.format(Date(worst.timestamp))})")
            wrapped(bodyPaint, "Zonas: Verde $green · Amarilla $yellow · Roja $red")
            // Moments are matched case-insensitively against these three names. Records with any
            // other moment still count in the totals but get no per-moment line, and a moment with
            // no records prints nothing.
            listOf("Mañana", "Tarde", "Noche").forEach { moment ->
                val momentRecords = records.filter { it.moment.equals(moment, ignoreCase = true) }
                if (momentRecords.isNotEmpty()) {
                    wrapped(bodyPaint, "Media $moment: ${momentRecords.map { it.bestValue }.average().toInt()} L/min")
                }
            }
        }

        // Plots bestValue as a polyline scaled between lower and upper, with optional horizontal
        // lines for the profile's reference and predicted values. Points are spaced evenly by
        // order, not by the time between them.
        fun drawChart(records: List<PeakMeasurement>, height: Float = 155f) {
            if (records.isEmpty()) return
            // Height plus 35 covers the 8-point gap above the frame and the date labels below it,
            // so the chart is not split across pages.
            ensureSpace(height + 35f)
            val draw = canvas ?: return
            val ordered = records.sortedBy { it.timestamp }
            val ref = data.profile.referencePeakFlow()
            val predicted = data.profile.predictedPeakFlowLMin()
            val values = ordered.map { it.bestValue }
            // The range takes in the reference and predicted values so their lines stay inside the
            // frame; readings 320 and 410 with predicted 450 and no reference give a minimum of
            // 320 and a maximum of 450.
            val minValue = min(values.minOrNull() ?: 0, min(ref ?: Int.MAX_VALUE, predicted ?: Int.MAX_VALUE))
                .let { if (it == Int.MAX_VALUE) values.minOrNull() ?: 0 else it }
            val maxValue = max(values.maxOrNull() ?: 100, max(ref ?: 0, predicted ?: 0))
            // Pads the range by 50 and keeps a span of at least 100. So 320 to 450 becomes 270 to
            // 500, and a single reading of 30 gives lower 0 with upper raised from 80 to 100.
            val lower = (minValue - 50).coerceAtLeast(0)
            val upper = (maxValue + 50).coerceAtLeast(lower + 100)
            val left = margin + 30f
            val right = pageWidth - margin
            val top = y + 8f
            val bottom = top + height
            draw.drawRect(left, top, right, bottom, gridPaint)
            // Draws five grid lines from top to bottom, each labelled with its value. With 270 to
            // 500, step 1 is labelled 500 minus 57, or 443, because the quarter span 57.5 is
            // truncated.
            for (step in 0..4) {
                val yy = top + height * step / 4f
                draw.drawLine(left, yy, right, yy, gridPaint)
                val label = (upper - ((upper - lower) * step / 4f).toInt()).toString()
                draw.drawText(label, margin, yy + 3f, mutedPaint)
            }
            drawReferenceLine(draw, left, right, gridPaint, mutedPaint, lower, upper, bottom, height, ref, "Referencia")
            drawReferenceLine(draw, left, right, gridPaint, mutedPaint, lower, upper, bottom, height, predicted, "Teórico")
            val chartWidth = right - left
            ordered.forEachIndexed { index, record ->
                val x = if (ordered.size == 1) left + chartWidth / 2f else left + chartWidth * index / (ordered.size - 1)
                val yy = valueY(lower, upper, bottom, height, record.bestValue)
                if (index > 0) {
                    val previous = ordered[index - 1]
                    val previousX = if (ordered.size == 1) x else left + chartWidth * (index - 1) / (ordered.size - 1)
                    draw.drawLine(previousX, valueY(lower, upper, bottom, height, previous.bestValue), x, yy, linePaint)
                }
                draw.drawCircle(x, yy, 2.2f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.rgb(20, 100, 80)
                    style = Paint.Style.FILL
                })
            }
            // Only the first and last dates are labelled, aligned to the left and right edges
            // under the frame.
            val first = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(ordered.first().timestamp))
            val last = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(ordered.last().timestamp))
            draw.drawText(first, left, bottom + 12f, mutedPaint)
            draw.drawText(last, right - mutedPaint.measureText(last), bottom + 12f, mutedPaint)
            // Moves the cursor below the date labels so the text that follows does not overlap
            // them.
            y = bottom + 22f
        }

        // Draws a portrait table with one row per day of the month and columns for each moment's
        // best reading and the day's maximum. Cells stay empty where no reading matches.
        fun drawMonthlyTable(records: List<PeakMeasurement>, month: Calendar) {
            val days = month.getActualMaximum(Calendar.DAY_OF_MONTH)
            val rowHeight = 15f
            // Reserves the header, every day row and 12 points below in one check; a 31-day month
            // needs 15 plus 465 plus 12, or 492 points.
            ensureSpace(15f + days * rowHeight + 12f)
            val table = canvas ?: return
            val widths = floatArrayOf(34f, 92f, 92f, 92f, 92f)
            val headers = listOf("Día", "Mañana", "Tarde", "Noche", "Máx. día")
            val total = widths.sum()
            val left = margin

            // Left edge of a column, as the sum of the widths before it; for index 2 that is 34
            // plus 34 plus 92, or 160.
            fun cellX(index: Int) = left + widths.take(index).sum()

            var rowY = y
            table.drawRect(left, rowY, left + total, rowY + rowHeight, gridPaint)
            headers.forEachIndexed { index, header ->
                table.drawText(header, cellX(index) + 3f, rowY + 10.5f, smallPaint)
            }
            for (index in 1 until headers.size) table.drawLine(cellX(index), rowY, cellX(index), rowY + rowHeight, gridPaint)
            rowY += rowHeight
            for (day in 1..days) {
                // Timestamps are resolved in the default time zone, and a record falls in a row
                // only when its year, month and day all match.
                val dayRecords = records.filter {
                    val c = Calendar.getInstance().apply { timeInMillis = it.timestamp }
                    c.get(Calendar.YEAR) == month.get(Calendar.YEAR) &&
                        c.get(Calendar.MONTH) == month.get(Calendar.MONTH) &&
                        c.get(Calendar.DAY_OF_MONTH) == day
                }
                val row = listOf(
                    "$day",
                    dayRecords.bestFor("Mañana"),
                    dayRecords.bestFor("Tarde"),
                    dayRecords.bestFor("Noche"),
                    dayRecords.maxOfOrNull { it.bestValue }?.toString().orEmpty()
                )
                table.drawRect(left, rowY, left + total, rowY + rowHeight, gridPaint)
                row.forEachIndexed { index, value ->
                    table.drawText(value, cellX(index) + 3f, rowY + 10.5f, smallPaint)
                }
                for (index in 1 until widths.size) table.drawLine(cellX(index), rowY, cellX(index), rowY + rowHeight, gridPaint)
                rowY += rowHeight
            }
            y = rowY + 8f
        }

        // Fills a landscape month page with a two-line summary, a taller chart of that month's
        // readings, and a grid with one column per day and one row per moment. It draws straight
        // on the current canvas without ensureSpace, so its layout depends on the 842 by 595 page
        // opened just before it.
        fun drawMonthlyLandscapeContent(records: List<PeakMeasurement>, month: Calendar) {
            val draw = canvas ?: return
            // Returns before the non-null assertions below when the month has no records.
            if (records.isEmpty()) return
            val ordered = records.sortedBy { it.timestamp }
            val values = ordered.map { it.bestValue }
            val average = values.average().toInt()
            val best = ordered.maxByOrNull { it.bestValue }!!
            val worst = ordered.minByOrNull { it.bestValue }!!
            val green = ordered.count { it.zone == MeasurementZone.GREEN }
            val yellow = ordered.count { it.zone == MeasurementZone.YELLOW }
            val red = ordered.count { it.zone == MeasurementZone.RED }
            draw.drawText(
                "Registros: ${records.size}   Media: $average L/min   Máx.: ${best.bestValue} L/min (${SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(best.timestamp))})   Mín.: ${worst.bestValue} L/min (${SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(worst.timestamp))})",
                margin,
                y,
                bodyPaint
            )
            y += 15f
            draw.drawText("Zonas: Verde $green · Amarilla $yellow · Roja $red", margin, y, bodyPaint)
            y += 18f
            draw.drawText("Evolución mensual", margin, y, boldPaint)
            y += 10f

            val ref = data.profile.referencePeakFlow()
            val predicted = data.profile.predictedPeakFlowLMin()
            // Reference and predicted values join the readings before padding, so the range
            // follows the same rule as in drawChart: 50 points of margin and a span of at least
            // 100.
            val all = values + listOfNotNull(ref, predicted)
            val lower = ((all.minOrNull() ?: 0) - 50).coerceAtLeast(0)
            val upper = ((all.maxOrNull() ?: 100) + 50).coerceAtLeast(lower + 100)
            val left = margin + 34f
            val right = pageWidth - margin
            val top = y + 4f
            val chartHeight = 245f
            val bottom = top + chartHeight
            draw.drawRect(left, top, right, bottom, gridPaint)
            for (step in 0..4) {
                val yy = top + chartHeight * step / 4f
                draw.drawLine(left, yy, right, yy, gridPaint)
                draw.drawText((upper - ((upper - lower) * step / 4f).toInt()).toString(), margin, yy + 3f, mutedPaint)
            }
            drawMonthlyReferenceLine(draw, left, right, gridPaint, mutedPaint, lower, upper, bottom, chartHeight, ref, "Referencia")
            drawMonthlyReferenceLine(draw, left, right, gridPaint, mutedPaint, lower, upper, bottom, chartHeight, predicted, "Teórico")
            val chartWidth = right - left
            ordered.forEachIndexed { index, record ->
                val x = if (ordered.size == 1) left + chartWidth / 2f else left + chartWidth * index / (ordered.size - 1)
                val yy = monthlyValueY(lower, upper, bottom, chartHeight, record.bestValue)
                if (index > 0) {
                    val previous = ordered[index - 1]
                    // This line is reached only when index is at least 1, so there are at least
                    // two points and the divisor is not zero.
                    val previousX = left + chartWidth * (index - 1) / (ordered.size - 1)
                    draw.drawLine(previousX, monthlyValueY(lower, upper, bottom, chartHeight, previous.bestValue), x, yy, linePaint)
                }
                draw.drawCircle(x, yy, 2.2f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.rgb(20, 100, 80)
                    style = Paint.Style.FILL
                })
            }
            val first = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(ordered.first().timestamp))
            val last = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(ordered.last().timestamp))
            draw.drawText(first, left, bottom + 12f, mutedPaint)
            draw.drawText(last, right - mutedPaint.measureText(last), bottom + 12f, mutedPaint)
            y = bottom + 28f

            // Grid of daily maxima: one column per day, one row per moment of the day
            draw.drawText("Máximos diarios por momento", margin, y, boldPaint)
            y += 10f
            val days = month.getActualMaximum(Calendar.DAY_OF_MONTH)
            val rowHeight = 24f
            // Days share the width left after the 64-point label column; on a landscape page right
            // is 808, so a 31-day month gets 710 divided by 31, about 22.9 points per day.
            val dayWidth = (right - margin - 64f) / days
            val tableTop = y + 3f
            val moments = listOf("Mañana", "Tarde", "Noche")
            val headerBottom = tableTop + 20f
            val boxBottom = headerBottom + moments.size * rowHeight
            draw.drawRect(margin, tableTop, right, headerBottom, gridPaint)
            draw.drawText("", margin + 3f, tableTop + 14f, smallPaint)
            for (day in 1..days) {
                // Centres each day number in its column by splitting the space its measured width
                // leaves over.
                val x = margin + 64f + dayWidth * (day - 1)
                draw.drawLine(x, tableTop, x, boxBottom, gridPaint)
                val text = "$day"
                draw.drawText(text, x + (dayWidth - smallPaint.measureText(text)) / 2f, tableTop + 14f, smallPaint)
            }
            draw.drawLine(margin + 64f, tableTop, margin + 64f, boxBottom, gridPaint)
            moments.forEachIndexed { rowIndex, moment ->
                val rowTop = headerBottom + rowIndex * rowHeight
                draw.drawRect(margin, rowTop, right, rowTop + rowHeight, gridPaint)
                draw.drawText(moment, margin + 4f, rowTop + 16f, smallPaint)
                for (day in 1..days) {
                    // Each cell shows the highest reading for that day and moment, or stays empty;
                    // records is filtered again for every cell.
                    val value = records.bestForDayAndMoment(month, day, moment)
                    if (value.isNotBlank()) {
                        draw.drawText(value, margin + 64f + dayWidth * (day - 1) + (dayWidth - smallPaint.measureText(value)) / 2f, rowTop + 16f, smallPaint)
                    }
                }
            }
            // Leaves the cursor 6 points below the last moment row.
            y = headerBottom + rowHeight * moments.size + 6f
        }

        // Prints the zone heading in bold, then its instructions if there are any, then the names
        // of the medications linked to the zone; ids with no configured medication are dropped.
        fun zonePlan(label: String, plan: String, medicationIds: List<String>) {
            wrapped(bodyPaint, label, boldPaint)
            if (plan.isNotBlank()) wrapped(bodyPaint, plan)
            val meds = medicationNames(data, medicationIds)
            if (meds.isNotBlank()) wrapped(bodyPaint, "Medicación: $meds")
            y += 4f
        }

        // The summary page has to open first so that the helpers have a canvas to draw on.
        newPage()
        val ref = data.profile.referencePeakFlow()
        val predicted = data.profile.predictedPeakFlowLMin()
        canvas?.drawText("Informe de seguimiento FEM", margin, y, titlePaint)
        y += 25f
        wrapped(bodyPaint, "Perfil: ${data.profile.name}", boldPaint)
        if (data.profile.birthDate.isNotBlank()) wrapped(bodyPaint, "Fecha de nacimiento: ${data.profile.birthDate}")
        if (data.profile.diagnosis.isNotBlank()) wrapped(bodyPaint, "Diagnóstico: ${data.profile.diagnosis}")
        // The period and generation dates use the device locale and the default time zone.
        wrapped(bodyPaint, "Periodo: ${SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(data.from))} - ${SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(data.to))}")
        wrapped(bodyPaint, "Generado: ${SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date())}")
        // A null reference or predicted value is printed as not available rather than left out.
        wrapped(bodyPaint, "FEM de referencia: ${ref?.let { "$it L/min" } ?: "No disponible"}")
        wrapped(bodyPaint, "FEM teórico: ${predicted?.let { "$it L/min" } ?: "No disponible"}")

        section("Resumen general")
        statsBlock(data.measurements)
        section("Evolución general")
        // The summary chart is drawn taller than the 155-point default.
        drawChart(data.measurements, 185f)
        wrapped(
            bodyPaint,
            "Documento de seguimiento. No sustituye la valoración ni las indicaciones de un profesional sanitario.",
            mutedPaint,
            lineHeight = 10f
        )

        // One landscape page per month of the period that has measurements
        val firstMonth = monthStart(data.from)
        // Both ends are truncated to the first instant of their month, so the loop steps through
        // whole months; a period that starts late in one month and ends early two months later
        // visits all three months.
        val lastMonth = monthStart(data.to)
        // The cursor is cloned so that advancing it leaves firstMonth untouched, and each pass
        // clones it again before filtering.
        val monthCursor = firstMonth.clone() as Calendar
        // Month titles always use a Spanish locale, whatever the device locale used for the other
        // dates.
        val monthFormat = SimpleDateFormat("MMMM yyyy", Locale("es", "ES"))
        // Because after is strict, the month of data.to is included; Calendar.add rolls December
        // over into January of the next year.
        while (!monthCursor.after(lastMonth)) {
            val currentMonth = monthCursor.clone() as Calendar
            val records = data.measurements.filter {
                val c = Calendar.getInstance().apply { timeInMillis = it.timestamp }
                c.get(Calendar.YEAR) == currentMonth.get(Calendar.YEAR) &&
                    c.get(Calendar.MONTH) == currentMonth.get(Calendar.MONTH)
            }
            // Months without readings get no page.
            if (records.isNotEmpty()) {
                newPage(LANDSCAPE_WIDTH, LANDSCAPE_HEIGHT)
                // Capitalizes only the first character of the formatted month name.
                val title = monthFormat.format(currentMonth.time).replaceFirstChar { it.titlecase(Locale("es", "ES")) }
                canvas?.drawText(title, margin, y, titlePaint)
                y += 25f
                drawMonthlyLandscapeContent(records, currentMonth)
            }
            monthCursor.add(Calendar.MONTH, 1)
        }

        // The treatment section always starts on a new portrait page, even after a landscape month
        // page.
        newPage()
        canvas?.drawText("Tratamiento y plan de acción", margin, y, titlePaint)
        y += 25f
        if (data.medications.isNotEmpty()) {
            section("Medicación configurada")
            // Blank parts of the description are dropped, and the dash separator appears only when
            // something remains.
            data.medications.forEach { medication ->
                val dose = listOf(
                    medication.activeIngredient,
                    medication.type.displayName,
                    medication.dosePresentation,
                    medication.scheduleText()
                ).filter { it.isNotBlank() }.joinToString(" · ")
                wrapped(bodyPaint, "• ${medication.name}${if (dose.isBlank()) "" else " — $dose"}")
            }
        }
        if (data.medicationUses.isNotEmpty()) {
            section("Tomas extra / rescate en el periodo")
            // Uses are listed oldest first; a use whose medication id is not configured appears
            // under the generic label.
            val names = data.medications.associateBy { it.id }
            data.medicationUses.sortedBy { it.timestamp }.forEach { use ->
                val name = names[use.medicationId]?.name ?: "Medicación"
                val details = listOf(use.displayAmount(), use.observations).filter { it.isNotBlank() }.joinToString(" · ")
                wrapped(bodyPaint, "• ${SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(use.timestamp))} — $name${if (details.isBlank()) "" else " — $details"}", mutedPaint, lineHeight = 10f)
            }
        }
        section("Plan de acción")
        // Zone limits come from the plan, given the profile reference; a null limit prints as a
        // dash. The red bound reuses yellowMin, since red covers everything below yellow.
        val greenMin = data.plan.effectiveGreenMin(ref)
        val yellowMin = data.plan.effectiveYellowMin(ref)
        val limitsMode = if (data.plan.useCustomZoneLimits) "personalizados" else "estándar"
        wrapped(
            bodyPaint,
            "Límites $limitsMode: Verde ≥ ${greenMin ?: "—"} L/min · Amarilla ≥ ${yellowMin ?: "—"} L/min · Roja < ${yellowMin ?: "—"} L/min"
        )
        zonePlan("Zona verde", data.plan.greenInstructions, data.plan.greenMedicationIds)
        zonePlan("Zona amarilla", data.plan.yellowInstructions, data.plan.yellowMedicationIds)
        zonePlan("Zona roja", data.plan.redInstructions, data.plan.redMedicationIds)
        // A zero updatedAt counts as never updated, and nothing is printed.
        if (data.plan.updatedAt > 0L) {
            wrapped(bodyPaint, "Última actualización del plan: ${SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(data.plan.updatedAt))}", mutedPaint)
        }

        // Closes the last page, with its footer, before writeTo serialises the document.
        finishPage()
        doc.writeTo(outputStream)
        // Only the PdfDocument is closed; outputStream is left open for the caller.
        doc.close()
    }

    /**
     * Returns the best reading among records whose moment matches case-insensitively, or an empty
     * string when none matches, which leaves the table cell blank.
     */
    private fun List<PeakMeasurement>.bestFor(moment: String): String =
        filter { it.moment.equals(moment, ignoreCase = true) }.maxOfOrNull { it.bestValue }?.toString().orEmpty()

    /**
     * Works like bestFor but also limits records to one day of the given month, resolved in the
     * default time zone.
     */
    private fun List<PeakMeasurement>.bestForDayAndMoment(
        month: Calendar,
        day: Int,
        moment: String
    ): String = filter {
        val c = Calendar.getInstance().apply { timeInMillis = it.timestamp }
        c.get(Calendar.YEAR) == month.get(Calendar.YEAR) &&
            c.get(Calendar.MONTH) == month.get(Calendar.MONTH) &&
            c.get(Calendar.DAY_OF_MONTH) == day &&
            it.moment.equals(moment, ignoreCase = true)
    }.maxOfOrNull { it.bestValue }?.toString().orEmpty()

    /**
     * Page sizes are in points; the landscape pair swaps the portrait width and height.
     */
    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842
    private const val LANDSCAPE_WIDTH = 842
    private const val LANDSCAPE_HEIGHT = 595
    private const val MARGIN = 34f

    /**
     * Returns a new Calendar set to midnight on day 1 of the timestamp's month, in the default
     * time zone.
     */
    private fun monthStart(timestamp: Long): Calendar = Calendar.getInstance().apply {
        timeInMillis = timestamp
        set(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    /**
     * Formats year and month with zero padding under Locale.US so the digits stay ASCII; Calendar
     * stores months from zero, hence the plus one.
     */
    private fun monthKey(calendar: Calendar): String {
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH) + 1
        return "%04d-%02d".format(Locale.US, year, month)
    }

    /**
     * Joins with commas the names of the medications with the given ids, in ids order; unknown ids
     * are skipped, and an empty list gives an empty string.
     */
    private fun medicationNames(data: MedicalReportData, ids: List<String>): String {
        val names = data.medications.associateBy { it.id }
        return ids.mapNotNull { names[it]?.name }.joinToString()
    }

    /**
     * Draws a full-width horizontal line at value with its label just above the left end; a null
     * value draws nothing.
     */
    private fun drawReferenceLine(
        canvas: Canvas,
        left: Float,
        right: Float,
        gridPaint: Paint,
        mutedPaint: Paint,
        lower: Int,
        upper: Int,
        bottom: Float,
        height: Float,
        value: Int?,
        label: String
    ) {
        if (value == null) return
        val y = valueY(lower, upper, bottom, height, value)
        canvas.drawLine(left, y, right, y, gridPaint)
        canvas.drawText("$label $value", left + 4f, y - 3f, mutedPaint)
    }

    /**
     * Maps a value linearly to page y, with lower at bottom and upper at bottom minus height. For
     * example, lower 270, upper 500, height 185, bottom 400 and value 385 give 400 minus 115 over
     * 230 times 185, or 307.5.
     */
    private fun valueY(lower: Int, upper: Int, bottom: Float, height: Float, value: Int): Float {
        return bottom - (value - lower).toFloat() / (upper - lower).toFloat() * height
    }

    /**
     * Draws the same line as drawReferenceLine, but positions it with monthlyValueY for the
     * landscape chart.
     */
    private fun drawMonthlyReferenceLine(
        canvas: Canvas,
        left: Float,
        right: Float,
        gridPaint: Paint,
        mutedPaint: Paint,
        lower: Int,
        upper: Int,
        bottom: Float,
        height: Float,
        value: Int?,
        label: String
    ) {
        if (value == null) return
        val y = monthlyValueY(lower, upper, bottom, height, value)
        canvas.drawLine(left, y, right, y, gridPaint)
        canvas.drawText("$label $value", left + 4f, y - 3f, mutedPaint)
    }

    /**
     * Uses the same mapping as valueY; both callers keep upper at least 100 above lower, so the
     * divisor is never zero.
     */
    private fun monthlyValueY(lower: Int, upper: Int, bottom: Float, height: Float, value: Int): Float {
        return bottom - (value - lower).toFloat() / (upper - lower).toFloat() * height
    }
}
