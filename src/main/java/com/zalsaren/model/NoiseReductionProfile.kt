/*
 * Named noise-reduction presets, each with a cutoff range in hertz; CUSTOM stores -1 for both
 * bounds.
 */
package com.zalsaren.model

enum class NoiseReductionProfile(
    val label: String,
    val minCutoffHz: Int,
    val maxCutoffHz: Int
) {
    HIFI("Hi-Fi", 6_000, 16_000),
    PADRAO("Padrão", 2_200, 16_000),
    DX("DX", 1_000, 12_000),
    VOZ("Voz", 1_200, 3_400),
    CUSTOM("Custom", -1, -1);

    companion object {
        /**
         * Matches on the minimum cutoff only, so 2,200 gives PADRAO and any other unmatched value
         * gives CUSTOM.
         */
        fun matching(hz: Int): NoiseReductionProfile =
            entries.firstOrNull { it != CUSTOM && it.minCutoffHz == hz } ?: CUSTOM
    }
}
