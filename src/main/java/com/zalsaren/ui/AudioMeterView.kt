/*
 * Draws a bar whose width is level times the view width. push clamps any input into 0..1 and
 * invalidates, so onDraw repaints amber only above 0.9 (exactly 0.9 stays green) and green
 * otherwise; clear is push(0f).
 */
package com.zalsaren.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.zalsaren.R

/** Barra horizontal do nível de áudio (0..1); âmbar perto da saturação. */
class AudioMeterView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    var level = 0f
        private set

    private val green = ctx.getColor(R.color.accent_green)
    private val amber = ctx.getColor(R.color.accent_amber)
    private val paint = Paint()

    fun push(level: Float) {
        this.level = level.coerceIn(0f, 1f)
        invalidate()
    }

    fun clear() = push(0f)

    override fun onDraw(canvas: Canvas) {
        paint.color = if (level > 0.9f) amber else green
        canvas.drawRect(0f, 0f, width * level, height.toFloat(), paint)
    }
}
