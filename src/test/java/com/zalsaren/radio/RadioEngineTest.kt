/*
 * Drives RadioEngine end to end against a SpyServerStub serving two stations, one stereo and one
 * mono. Each control is checked through the engine's state, the stub's recorded settings, the log
 * and the audio produced. Audio is observed two ways: Tap captures mono PCM through pcmTap and
 * measures its RMS level, and a ShadowAudioTrack listener sums left/right products to measure
 * correlation. The main test is one ordered sequence in which each step starts from the state the
 * previous step left. The second test swaps in a stub built with its second flag false, and the
 * engine then keeps the device centre and refuses gain.
 */
package com.zalsaren.radio

import com.zalsaren.model.ConnectionStatus.OFFLINE
import com.zalsaren.model.ConnectionStatus.ONLINE
import com.zalsaren.model.NoiseReductionProfile
import com.zalsaren.stubs.SpyServerStub
import com.zalsaren.stubs.SpyServerStub.Station
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sqrt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class RadioEngineTest {
    private val stations = listOf(
        Station.parse("100.9,ZALSA FM,Texto de teste,E2A1,10,stereo"),
        Station.parse("101.5,RADIO 2,Programa mono,E2B2,1,mono"),
    )
    /**
     * This is a var so the second test can replace the stub; close() closes whichever stub is
     * current.
     */
    private var stub = SpyServerStub(0, true, stations)
    private val engine = RadioEngine()
    /**
     * The getter reads engine.state.value on each use, so every check sees the latest snapshot.
     */
    private val s get() = engine.state.value

    @After
    fun close() {
        engine.disconnect()
        stub.close()
    }

    /**
     * Polls every 10 ms. On timeout it fails with the current state and the last six log lines.
     */
    private fun until(what: String, secs: Int = 30, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + secs * 1000L
        while (!ok()) {
            if (System.currentTimeMillis() > end) fail("$what: $s\n${engine.log.value.takeLast(6).joinToString("\n")}")
            Thread.sleep(10)
        }
    }

    private fun logged(text: String) = engine.log.value.any { text in it }

    /** Mono PCM collected by pcmTap from now on; rms() waits for [n] samples. */
    private inner class Tap(val n: Int = 25_000) {
        /**
         * at counts the samples filled so far; rate keeps the sample rate passed with the latest
         * block.
         */
        val buf = ShortArray(n); var at = 0; var rate = 0
        /**
         * Setting pcmTap replaces any earlier Tap, so only the newest one fills. Samples beyond n
         * are dropped, and the lock on this Tap guards buf and at against the audio thread.
         */
        init { engine.pcmTap = { pcm, r -> synchronized(this) { rate = r; for (v in pcm) if (at < n) buf[at++] = v } } }
        fun rms(): Double {
            until("PCM") { synchronized(this) { at == n } }
            // 25,000 samples at 50 kHz is half a second of audio.
            return sqrt(buf.sumOf { it.toDouble() * it } / n)
        }
    }

    @Test
    fun listensTunesAndFollowsEveryControlAgainstTheStandIn() {
        val written = AtomicInteger()
        val lr = DoubleArray(3) // ΣL·R, ΣL², ΣR² of the stereo PCM written to the AudioTrack
        ShadowAudioTrack.addAudioDataListener { _, bytes, f ->
            if (f.sampleRate == 50_000 && f.channelCount == 2) written.addAndGet(bytes.size)
            val pcm = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            synchronized(lr) {
                // Reads interleaved L, R pairs; a lone trailing sample is left unread.
                while (pcm.remaining() >= 2) {
                    val l = pcm.get().toDouble(); val r = pcm.get().toDouble()
                    lr[0] += l * r; lr[1] += l * l; lr[2] += r * r
                }
            }
        }
        /** L/R correlation of the next second of audio: ~0 for separate tones, ~1 for mono. */
        fun correlation(): Double {
            synchronized(lr) { lr.fill(0.0) }
            Thread.sleep(1000)
            return synchronized(lr) { lr[0] / sqrt(lr[1] * lr[2]) }
        }
        engine.connect("127.0.0.1", stub.start(), 101_500_000L)
        until("online, tuned to the desired station, audio on") {
            // The engine was asked for 101.5 MHz at connect, and it must end there with audio on.
            s.connectionStatus == ONLINE && s.audioEnabled && s.frequencyHz == 101_500_000L
        }
        assertEquals(28, s.deviceInfo!!.maximumGainIndex)
        assertEquals(3, s.decimationStage) // 2.4 MS/s >> 3 = 300 kS/s, o menor que cobre 200 kHz
        assertEquals(3, stub.setting(102))
        assertEquals(101_500_000, stub.setting(101))
        assertEquals(50_000, s.audioSampleRate)
        var tap = Tap()
        // An RMS above 3000 shows that the stations' tones reach the PCM rather than silence.
        assertTrue(tap.rms() > 3000)
        assertEquals(50_000, tap.rate)
        until("PCM on the AudioTrack and the level meter") { written.get() > 0 && engine.audioLevel > 0.1f }
        engine.toggleAudio()
        assertFalse(s.audioEnabled)
        // The 100 ms pause lets blocks already in flight pass before the counting tap is
        // installed, so a zero count means audio has stopped.
        Thread.sleep(100)
        val off = AtomicInteger()
        engine.pcmTap = { pcm, _ -> off.addAndGet(pcm.size) }
        Thread.sleep(300)
        assertEquals(0, off.get())
        engine.toggleAudio()
        until("audio back on") { s.audioEnabled && off.get() > 0 }

        until("signal quality") { s.signalPct in 20..90 }
        until("FFT AGC raises the dB offset") { stub.setting(203) > 12 }

        engine.setStereoEnabled(true)
        until("mono station RDS") { s.rdsPs == "RADIO 2" && s.rdsRt == "Programa mono" && s.rdsPi == 0xE2B2 && s.rdsPty == 1 }
        assertFalse(s.stereoActive)

        engine.tuneToHz(100_900_000L)
        until("retuned") { s.frequencyHz == 100_900_000L }
        // Retuning clears the RDS fields to 0, empty and -1 before the new station's data arrives.
        assertEquals(listOf(0, "", "", -1), listOf(s.rdsPi, s.rdsPs, s.rdsRt, s.rdsPty))
        until("stereo station RDS and indicator") {
            s.rdsPs == "ZALSA FM" && s.rdsRt == "Texto de teste" && s.rdsPi == 0xE2A1 && s.rdsPty == 10 && s.stereoActive
        }
        // The thresholds 0.3 and 0.9 leave room around the ideal 0 and 1; each call measures a
        // fresh second of audio.
        assertTrue(correlation() < 0.3)
        engine.setStereoEnabled(false)
        assertFalse(s.stereoActive || s.stereoRequested)
        assertTrue(correlation() > 0.9)

        // De-ênfase de 50 µs atenua menos os tons de 1 e 1,6 kHz que a de 75 µs.
        tap = Tap()
        val rms75 = tap.rms()
        engine.setDeemphasis(50)
        Thread.sleep(200)
        val rms50 = Tap().rms()
        assertTrue(rms50 > rms75 * 1.04)
        // Redução de ruído: o perfil Voz (corte <= 3,4 kHz) atenua o tom de 1,6 kHz.
        engine.setNoiseReductionEnabled(true)
        engine.setNoiseReductionProfile(NoiseReductionProfile.VOZ)
        Thread.sleep(200)
        val voz = Tap().rms()
        // Choosing VOZ sets the minimum cutoff to 1,200 Hz. CUSTOM keeps that value until
        // setNoiseReductionCutoffHz changes it.
        assertEquals(1_200, s.noiseReductionMinCutoffHz)
        assertTrue(s.noiseReductionEnabled && voz < rms50 * 0.97)
        engine.setNoiseReductionProfile(NoiseReductionProfile.CUSTOM)
        assertEquals(1_200, s.noiseReductionMinCutoffHz)
        engine.setNoiseReductionCutoffHz(12_000)
        assertEquals(12_000, s.noiseReductionMinCutoffHz)
        Thread.sleep(200)
        // Raising the cutoff to 12 kHz lets more of the tones through, so the level must exceed
        // the Voz level by at least 3%.
        assertTrue(Tap().rms() > voz * 1.03)
        engine.setChannelBandwidth(150)
        assertTrue(logged("Filtro de canal: 150 kHz") && s.channelBandwidthKhz == 150)
        val rms150 = Tap().rms()
        assertTrue(rms150 > 3000)

        // 1,2 MS/s: o demodulador decima 4x a mais e o áudio segue igual.
        engine.setBandwidth(1000)
        // 1,000 kHz needs stage 1: 2.4 MS/s >> 1 is 1.2 MS/s, while stage 2 at 600 kS/s is too
        // narrow.
        until("1 MHz bandwidth") { s.decimationStage == 1 && stub.setting(102) == 1 }
        Thread.sleep(300)
        // The level must stay within 0.1 of the 150 kHz level.
        assertEquals(1.0, Tap().rms() / rms150, 0.1)
        engine.setBandwidth(200)
        until("back to 200 kHz") { s.decimationStage == 3 && s.audioSampleRate == 50_000 }

        engine.setGain(40)
        // 40 is above the device's maximum gain index of 28, so both the state and the stub get
        // 28.
        until("gain clamped to the device's maximum") { s.gainIndex == 28 && stub.setting(2) == 28 }

        engine.step(600_000L)
        // A +600 kHz step from 100.9 MHz lands on 101.5 MHz.
        until("step") { s.frequencyHz == 101_500_000L && stub.setting(101) == 101_500_000 }
        engine.tuneToHz(1_800_000_000L)
        Thread.sleep(100)
        // 1.8 GHz is refused with a log line and the frequency stays where it was.
        assertTrue(logged("Fora da janela") && s.frequencyHz == 101_500_000L)

        val packets = s.packetsReceived
        stub.dropClients()
        until("drop seen") { s.connectionStatus != ONLINE }
        // Reconnection must resume the stream: more than 100 packets beyond the count at the
        // moment of the drop.
        until("reconnected", 20) { s.connectionStatus == ONLINE && s.packetsReceived > packets + 100 }

        engine.disconnect()
        until("offline") { s.connectionStatus == OFFLINE && !s.audioEnabled }
        engine.tuneToHz(100_900_000L)
        // Tuning while offline is refused, and the last frequency is kept.
        assertTrue(logged("Conecte-se antes de sintonizar") && s.frequencyHz == 101_500_000L)
    }

    @Test
    fun withoutControlTheDeviceCentreIsKeptAndGainRefused() {
        stub = SpyServerStub(0, false, stations)
        engine.connect("127.0.0.1", stub.start(), 95_000_000L)
        // The engine was asked for 95 MHz, but without control it stays at the stub's 100.9 MHz
        // centre.
        until("online at the device centre") { s.connectionStatus == ONLINE && s.audioEnabled && s.frequencyHz == 100_900_000L && stub.setting(101) == 100_900_000 }
        assertFalse(s.canControl)
        engine.setGain(5)
        assertTrue(logged("Ganho controlado por outro usuario"))
        // The stub's gain setting must still read Int.MIN_VALUE after the refused setGain.
        assertEquals(Int.MIN_VALUE, stub.setting(2))
    }
}
