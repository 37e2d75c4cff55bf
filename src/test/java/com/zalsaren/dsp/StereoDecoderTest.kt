package com.zalsaren.dsp

import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertTrue
import org.junit.Test

class StereoDecoderTest {

    @Test
    fun separationHoldsAfterMinutesOfBroadcast() {
        // Left channel only (1 kHz tone), standard sine pilot and L-R subcarrier at 300 kS/s: a 100 ms block
        // (whole periods of both) sent again and again for 2 minutes.
        val fs = 300_000
        // 30_000 samples = 100 ms: 100 cycles of 1 kHz and 1900 of 19 kHz, so each repeat
        // continues the last smoothly.
        val n = fs / 10
        val half = DoubleArray(n) { 0.4 * sin(2 * PI * 1_000 * it / fs) } // (L+R)/2 = (L-R)/2
        val x = FloatArray(n) {
            val pilot = 2 * PI * 19_000 * it / fs
            (half[it] + half[it] * sin(2 * pilot) + 0.1 * sin(pilot)).toFloat()
        }
        val out = FloatArray(n)
        val decoder = StereoDecoder().apply { configure(fs) }
        // 1200 blocks of 100 ms = 2 minutes.
        repeat(1200) { decoder.process(x, n, out) }
        // Recovered L-R over the last 100 ms, relative to the sent one: R = M - S leaks (1 - g) / (1 + g) of L.
        var dot = 0.0
        var norm = 0.0
        for (i in 0 until n) { dot += out[i] * half[i]; norm += half[i] * half[i] }
        // Least-squares gain of the output onto the sent L-R; e.g. g = 0.98 leaks 0.02 / 1.98 ≈
        // 1.01% and fails.
        val g = dot / norm
        assertTrue("L-R gain $g", (1 - g) / (1 + g) < 0.01)
    }
}
