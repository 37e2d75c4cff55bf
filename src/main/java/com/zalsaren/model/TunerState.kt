/*
 * Holds an immutable snapshot of a radio tuner's connection, tuning, audio, RDS and signal values,
 * with defaults for an offline device. It also checks a frequency against the tuning window and
 * formats the window and the frequency as display text.
 */
package com.zalsaren.model

data class TunerState(
    val connectionStatus: ConnectionStatus = ConnectionStatus.OFFLINE,
    val deviceInfo: DeviceInfo? = null,
    val frequencyHz: Long = 100_900_000L,
    val bandwidthKhz: Int = 200,
    val decimationStage: Int = 0,
    val bytesPerSecond: Int = 0,
    val packetsReceived: Long = 0,
    val statusMessage: String? = null,
    val audioEnabled: Boolean = false,
    val channelBandwidthKhz: Int = 200,
    val deemphasisUs: Int = 75,
    val audioSampleRate: Int = 0,
    val canControl: Boolean = true,
    val centerHz: Long = 0L,
    val minTuneHz: Long = 0L,
    val maxTuneHz: Long = 0L,
    val fftCenterHz: Long = 0L,
    val fftSpanHz: Long = 0L,
    val minFftHz: Long = 0L,
    val maxFftHz: Long = 0L,
    val gainIndex: Int = -1,
    val rdsPi: Int = 0,
    val rdsPs: String = "",
    val rdsRt: String = "",
    val rdsPty: Int = -1,
    val stereoRequested: Boolean = false,
    val stereoActive: Boolean = false,
    val noiseReductionEnabled: Boolean = false,
    val noiseReductionMinCutoffHz: Int = 2200,
    val signalPct: Int = 0
) {
    // A zero bound means the tuning window is unknown, so any frequency is allowed.
    fun canTune(hz: Long): Boolean {
        if (minTuneHz == 0L || maxTuneHz == 0L) return true
        // The range is inclusive, so hz equal to either bound is accepted.
        return hz in minTuneHz..maxTuneHz
    }

    /**
     * Empty unless both bounds are positive. For example, 87_500_000 and 108_000_000 give "Janela:
     * 87.5–108.0 MHz", with " (centro travado)" added when canControl is false.
     */
    val tuneRangeText: String
        get() = if (minTuneHz > 0 && maxTuneHz > 0) {
            "Janela: %.1f–%.1f MHz${if (!canControl) " (centro travado)" else ""}".format(minTuneHz / 1e6, maxTuneHz / 1e6)
        } else {
            ""
        }

    /**
     * For example, 100_900_000 Hz formats as "100.900 MHz". The format uses the default locale, so
     * the decimal mark may be a comma.
     */
    val frequencyMhzText: String
        get() = "%.3f MHz".format(frequencyHz / 1e6)
}
