/*
 * Draws an FFT frame as a polyline spread across the full width, a vertical marker at
 * markerFraction, and the MHz frequencies of the left and right edges. submitFrame and
 * setMarkerFraction only store their values and invalidate, and onDraw reads whatever was stored
 * last.
 */
package com.zalsaren.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import com.zalsaren.R

/** Espectro FFT: um bin (0–255) por pixel, marcador da frequência sintonizada e bordas em MHz. */
class SpectrumView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    private var bins = ByteArray(0)
    private var centerHz = 0L
    private var spanHz = 0L

    /** Posição do marcador como fração da largura; -1 = oculto. */
    var markerFraction = -1f
        private set

    private val path = Path()
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ctx.getColor(R.color.accent); style = Paint.Style.STROKE; strokeWidth = 2f
    }
    private val mark = Paint().apply { color = ctx.getColor(R.color.accent_amber); strokeWidth = 2f }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ctx.getColor(R.color.muted); textSize = 24f }

    fun submitFrame(bins: ByteArray, centerHz: Long, spanHz: Long) {
        this.bins = bins; this.centerHz = centerHz; this.spanHz = spanHz
        invalidate()
    }

    fun setMarkerFraction(f: Float) {
        markerFraction = f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat(); val n = bins.size
        if (n > 1) {
            path.reset()
            for (i in 0 until n) {
                // Dividing by n - 1 puts the first bin at x = 0 and the last at x = w. The n > 1
                // guard avoids dividing by zero.
                val x = i * w / (n - 1)
                // Bytes are read unsigned: masking with 0xFF turns byte -1 into 255, drawn at the
                // top, while 0 is drawn at the bottom.
                val y = h - (bins[i].toInt() and 0xFF) * h / 255f
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            canvas.drawPath(path, line)
        }
        if (markerFraction >= 0f) canvas.drawLine(markerFraction * w, 0f, markerFraction * w, h, mark)
        if (spanHz > 0) {
            // The edges are center ± span/2 in Long arithmetic. For example, a center of
            // 100_000_000 and a span of 2_000_000 give 99.00 and 101.00 MHz. The right label is
            // measured so it ends 4 px from the edge.
            canvas.drawText("%.2f".format((centerHz - spanHz / 2) / 1e6), 4f, label.textSize, label)
            val right = "%.2f MHz".format((centerHz + spanHz / 2) / 1e6)
            canvas.drawText(right, w - label.measureText(right) - 4f, label.textSize, label)
        }
    }
}
