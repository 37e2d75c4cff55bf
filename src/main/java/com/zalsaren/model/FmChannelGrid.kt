/*
 * Maps frequencies onto a region's FM channel grid: Europe uses 100 kHz steps from zero, and other
 * regions use 200 kHz steps offset by 100 kHz.
 */
package com.zalsaren.model

object FmChannelGrid {

    fun spacingHz(region: FmRegion): Long =
        if (region == FmRegion.EUROPE) 100_000L else 200_000L

    fun offsetHz(region: FmRegion): Long =
        if (region == FmRegion.EUROPE) 0L else 100_000L

    fun snap(hz: Long, region: FmRegion): Long {
        val s = spacingHz(region)
        val o = offsetHz(region)
        // Rounds to the nearest channel: in the Americas, 98,250,000 gives 490.75 steps, which
        // rounds to 491, so the result is 98,300,000.
        return Math.rint((hz - o).toDouble() / s).toLong() * s + o
    }

    // Stepping down from an off-grid frequency lands on the channel just below it.
    fun step(hz: Long, region: FmRegion, direction: Int): Long {
        val s = spacingHz(region)
        val o = offsetHz(region)
        // k indexes the channel at or below hz, so an upward step always moves to channel k + 1.
        val k = Math.floor((hz - o).toDouble() / s).toLong()
        val next = if (direction > 0) k + 1 else {
            val atK = k * s + o
            if (atK != hz) return atK
            k - 1
        }
        return next * s + o
    }

    fun offsetFromChannel(hz: Long, region: FmRegion): Long =
        hz - snap(hz, region)
}
