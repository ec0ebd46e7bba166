/*
 * Draws a profile's peak-flow trend. Readings are sorted by time and drawn on a Canvas as a line
 * with a dot at each point. Horizontal lines mark the personal best and the predicted value when
 * the profile has them. referenceLine draws those lines both on the chart and as the short samples
 * in LegendRow, so each legend entry matches its line's colour and dash pattern. All scaling
 * happens inside the draw block, from the canvas size.
 */
package com.ixrivik.appflometro

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Each colour is used for both the chart line and its legend row.
 */
private val REFERENCE_COLOR = Color(0xFF2E7D32)
private val PREDICTED_COLOR = Color(0xFF616161)

@Composable
fun ChartsScreen(
    profile: UserProfile,
    measurements: List<PeakMeasurement>
) {
    // Only bestValue is plotted, in timestamp order. Points are spaced by index, not by time, so
    // uneven gaps between readings are drawn evenly.
    val values = measurements.sortedBy { it.timestamp }.map { it.bestValue }
    val reference = profile.referencePeakFlow()
    val predicted = profile.predictedPeakFlowLMin()
    val lineColor = MaterialTheme.colorScheme.primary

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = "Gráficas",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )

        // Counts every measurement passed in. The chart below shows the same list.
        Text(
            text = "${measurements.size} mediciones",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp)
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                if (values.isEmpty()) {
                    Text("Todavía no hay mediciones para representar.")
                } else {
                    Canvas(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(220.dp)
                    ) {
                        // The y range covers the readings and both reference lines; a flat range
                        // is widened so a single value sits in the middle.
                        val all = values + listOfNotNull(reference, predicted)
                        // all is never empty here, because this branch runs only when values has
                        // at least one reading, so min() and max() cannot throw.
                        val min = all.min().toFloat()
                        val max = all.max().toFloat().let { if (it == min) min + 1f else it }
                        // Canvas y grows downward, so higher values sit higher on screen. With min
                        // 200, max 400 and height 220, a value of 300 maps to y = 220 - 100 / 200
                        // * 220 = 110.
                        fun y(value: Int) = size.height - (value - min) / (max - min) * size.height
                        // One reading is centred horizontally. Otherwise the points run from the
                        // left edge to the right edge: three readings fall at 0, width / 2 and
                        // width.
                        fun x(index: Int) =
                            if (values.size == 1) size.width / 2 else index * size.width / (values.size - 1)

                        // Reference lines are drawn first, so the readings line and its dots paint
                        // over them.
                        reference?.let { referenceLine(y(it), REFERENCE_COLOR, ReferenceLegendStyle.DASHED) }
                        predicted?.let { referenceLine(y(it), PREDICTED_COLOR, ReferenceLegendStyle.DOTTED) }

                        // The first point starts the path and each later point extends it with a
                        // straight segment.
                        val path = Path()
                        values.forEachIndexed { index, value ->
                            if (index == 0) path.moveTo(x(index), y(value)) else path.lineTo(x(index), y(value))
                        }
                        drawPath(path, lineColor, style = Stroke(width = 3.dp.toPx()))
                        // Dots are drawn after the path so they sit on top of the line.
                        values.forEachIndexed { index, value ->
                            drawCircle(lineColor, radius = 4.dp.toPx(), center = Offset(x(index), y(value)))
                        }
                    }
                }

                // Legend rows depend only on the profile's values, so they appear even when there
                // are no readings.
                reference?.let {
                    LegendRow(REFERENCE_COLOR, ReferenceLegendStyle.DASHED, "Mejor personal: $it L/min")
                }
                predicted?.let {
                    LegendRow(PREDICTED_COLOR, ReferenceLegendStyle.DOTTED, "Valor teórico: $it L/min")
                }
            }
        }
    }
}

@Composable
private fun LegendRow(color: Color, style: ReferenceLegendStyle, text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The sample line runs through the vertical centre of this small canvas, across its full
        // width.
        Canvas(modifier = Modifier.size(width = 36.dp, height = 12.dp)) {
            referenceLine(size.height / 2, color, style)
        }
        Text(text)
    }
}

/** A full-width horizontal line at y, dashed or dotted as the legend style says. */
private fun DrawScope.referenceLine(y: Float, color: Color, style: ReferenceLegendStyle) {
    // Each pair is an on length and an off length. DASHED is 12 dp on and 6 dp off. DOTTED is 1 dp
    // on and 5 dp off; with the round cap and a 2 dp stroke, each 1 dp segment draws as a small
    // dot.
    val intervals = when (style) {
        ReferenceLegendStyle.DASHED -> floatArrayOf(12.dp.toPx(), 6.dp.toPx())
        ReferenceLegendStyle.DOTTED -> floatArrayOf(1.dp.toPx(), 5.dp.toPx())
    }
    drawLine(
        color = color,
        start = Offset(0f, y),
        end = Offset(size.width, y),
        strokeWidth = 2.dp.toPx(),
        cap = if (style == ReferenceLegendStyle.DOTTED) StrokeCap.Round else StrokeCap.Butt,
        pathEffect = PathEffect.dashPathEffect(intervals)
    )
}
