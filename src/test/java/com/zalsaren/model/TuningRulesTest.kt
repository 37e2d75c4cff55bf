/*
 * Pure JVM checks of the FM channel grid in both regions, of profile matching by exact cutoff, and
 * of the inclusive tuning window and its display text.
 */
package com.zalsaren.model

import com.zalsaren.model.FmRegion.AMERICAS
import com.zalsaren.model.FmRegion.EUROPE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TuningRulesTest {

    @Test
    fun channelGridSnapsStepsAndMeasuresOffsetInBothRegions() {
        assertEquals(100_900_000L, FmChannelGrid.snap(100_940_000L, EUROPE))
        assertEquals(101_000_000L, FmChannelGrid.step(100_900_000L, EUROPE, 1))
        assertEquals(100_800_000L, FmChannelGrid.step(100_900_000L, EUROPE, -1))
        // Stepping down from an off-grid 100.95 MHz lands on the nearest channel below it, 100.9,
        // not on 100.8.
        assertEquals(100_900_000L, FmChannelGrid.step(100_950_000L, EUROPE, -1))
        assertEquals(30_000L, FmChannelGrid.offsetFromChannel(100_930_000L, EUROPE))

        // Americas channels sit on odd 100 kHz steps 200 kHz apart. 100.85 snaps to 100.9, and
        // 98.0, midway between 97.9 and 98.1, is expected to go up.
        assertEquals(100_900_000L, FmChannelGrid.snap(100_850_000L, AMERICAS))
        assertEquals(98_100_000L, FmChannelGrid.snap(98_000_000L, AMERICAS))
        assertEquals(101_100_000L, FmChannelGrid.step(100_900_000L, AMERICAS, 1))
        assertEquals(100_700_000L, FmChannelGrid.step(100_900_000L, AMERICAS, -1))
        assertEquals(100_900_000L, FmChannelGrid.step(101_000_000L, AMERICAS, -1))
        // From an off-grid 50 kHz, stepping up lands on the first channel above it, 100 kHz.
        assertEquals(100_000L, FmChannelGrid.step(50_000L, AMERICAS, 1))
        // Offsets are signed: a frequency below the channel gives a negative value.
        assertEquals(-50_000L, FmChannelGrid.offsetFromChannel(100_850_000L, AMERICAS))
    }

    @Test
    fun noiseReductionProfileMatchesOnlyARealMinimumCutoff() {
        assertEquals(NoiseReductionProfile.PADRAO, NoiseReductionProfile.matching(2_200))
        assertEquals(NoiseReductionProfile.VOZ, NoiseReductionProfile.matching(1_200))
        // Only an exact cutoff selects a profile. 3000 and -1 match none, so both give CUSTOM.
        assertEquals(NoiseReductionProfile.CUSTOM, NoiseReductionProfile.matching(3_000))
        assertEquals(NoiseReductionProfile.CUSTOM, NoiseReductionProfile.matching(-1))
    }

    @Test
    fun tuningWindowIsInclusiveAndOnlyShownWhenKnown() {
        // With no maximum set, the window counts as unknown: canTune accepts even 50 MHz and the
        // range text is empty.
        val unknown = TunerState(minTuneHz = 87_500_000L)
        assertTrue(unknown.canTune(50_000_000L))
        assertEquals("", unknown.tuneRangeText)
        val s = TunerState(minTuneHz = 87_500_000L, maxTuneHz = 108_000_000L)
        assertTrue(s.canTune(87_500_000L) && s.canTune(108_000_000L))
        assertFalse(s.canTune(108_000_001L) || s.canTune(87_400_000L))
        assertEquals("Janela: 87.5–108.0 MHz", s.tuneRangeText)
        // Losing control appends "(centro travado)" to the same window text.
        assertEquals("Janela: 87.5–108.0 MHz (centro travado)", s.copy(canControl = false).tuneRangeText)
    }
}
