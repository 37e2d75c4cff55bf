package com.zalsaren.dsp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

object FilterDesign {

    /**
     * Passa-baixa FIR por sinc janelada (Hamming), normalizado para ganho unitário em DC.
     * A transição tem largura de cerca de 3,3·rate/taps em torno de [cutoffHz].
     */
    fun lowpass(taps: Int, cutoffHz: Double, rate: Double): FloatArray {
        val fc = cutoffHz / rate
        val mid = (taps - 1) / 2.0
        val h = DoubleArray(taps) { i ->
            val x = i - mid
            // At x = 0 the sinc takes its limit 2·fc, avoiding 0/0.
            val sinc = if (x == 0.0) 2.0 * fc else sin(2.0 * PI * fc * x) / (PI * x)
            sinc * (0.54 - 0.46 * cos(2.0 * PI * i / (taps - 1)))
        }
        // Dividing by the tap sum makes the coefficients add up to 1, so DC gain is exactly 1.
        val sum = h.sum()
        return FloatArray(taps) { (h[it] / sum).toFloat() }
    }
}
