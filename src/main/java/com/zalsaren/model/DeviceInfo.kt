/*
 * Holds a device's reported limits as plain values and derives display text and per-stage sample
 * rates from them; the name comes from the protocol's device-type lookup.
 */
package com.zalsaren.model

import com.zalsaren.network.SpyServerProtocol

data class DeviceInfo(
    val deviceType: Int,
    val deviceSerial: Long,
    val maximumSampleRate: Long,
    val maximumBandwidth: Long,
    val decimationStageCount: Int,
    val gainStageCount: Int,
    val maximumGainIndex: Int,
    val minimumFrequency: Long,
    val maximumFrequency: Long,
    val resolution: Long,
    val minimumIQDecimation: Int,
    val forcedIQFormat: Int
) {
    val deviceName: String get() = SpyServerProtocol.DeviceType.name(deviceType)
    /**
     * Each stage halves the rate, so 10,000,000 at stage 2 gives 2,500,000, and a non-positive
     * maximum always yields 0.
     */
    fun sampleRateForStage(stage: Int): Long =
        if (maximumSampleRate <= 0) 0L else maximumSampleRate shr stage
    val gainRangeText: String get() = "0 - $maximumGainIndex"
    /**
     * Divides by one million to show hertz as megasamples per second with three decimals.
     */
    val sampleRateText: String get() = "%.3f MS/s".format(maximumSampleRate / 1_000_000.0)
    val frequencyRangeText: String
        get() = "%.1f - %.1f MHz".format(minimumFrequency / 1_000_000.0, maximumFrequency / 1_000_000.0)
}
