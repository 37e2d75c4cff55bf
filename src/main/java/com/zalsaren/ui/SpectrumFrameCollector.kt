package com.zalsaren.ui

import com.zalsaren.network.FftFrame
import kotlinx.coroutines.flow.FlowCollector

internal class SpectrumFrameCollector(private val owner: MainActivity) : FlowCollector<FftFrame> {
    override suspend fun emit(frame: FftFrame) {
        // State is read once per frame, so the spectrum, marker and meter all use the same
        // snapshot.
        val s = owner.vm.state.value
        owner.b.spectrum.submitFrame(frame.bins, s.fftCenterHz, s.fftSpanHz)
        // Update the tuned-frequency marker as a fraction of the visible span
        // (-1 hides it when the span is unknown).
        val span = s.fftSpanHz
        // Example: center 100 MHz, span 2 MHz, tuned 100.5 MHz gives lo 99 MHz and marker 0.75;
        // off-span tunings clamp to the edges.
        val marker = if (span <= 0L) -1f else {
            val lo = s.fftCenterHz - span / 2L
            ((s.frequencyHz - lo).toFloat() / span.toFloat()).coerceIn(0f, 1f)
        }
        owner.b.spectrum.setMarkerFraction(marker)
        // Drive the audio-level bar only while audio is on;
        // otherwise clear() so it doesn't show stale levels.
        if (s.audioEnabled) owner.b.audioMeter.push(owner.vm.getAudioLevel())
        else                owner.b.audioMeter.clear()
    }
}
