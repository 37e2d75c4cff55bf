/*
 * Runs SpyServerClient against a SpyServerStub on a local port that serves one stereo station,
 * checking the handshake, settings, streaming, reconnection and the choice of decimation stage.
 * The client works on an IO scope. Every Event it emits is appended to a thread-safe list, which
 * the until helper polls from the test thread. Streaming tests call streaming() first; it
 * connects, starts the stream and waits until the stub's setting 1 reads 1. tearDown disconnects
 * the client, closes the stub and cancels the scope, in that order.
 */
package com.zalsaren.network

import com.zalsaren.model.DeviceInfo
import com.zalsaren.network.SpyServerClient.Event
import com.zalsaren.stubs.SpyServerStub
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** SpyServerClient against the SpyServer stand-in on this machine. */
class SpyServerClientTest {
    private val stub = SpyServerStub(0, true, listOf(SpyServerStub.Station.parse("100.9,ZALSA FM,Texto,E2A1,10,stereo")))
    private val port = stub.start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client = SpyServerClient(scope)
    private val events = CopyOnWriteArrayList<Event>()
    /**
     * The DeviceInfo the handshake must return; it also serves as the 2.4 MS/s device in the
     * decimation-stage test.
     */
    private val rtl = DeviceInfo(3, 0x5A15E001, 2_400_000, 2_400_000, 8, 29, 28, 24_000_000, 1_766_000_000, 8, 0, 0)

    init {
        // UNDISPATCHED runs the collector at once, up to its first suspension, so it is subscribed
        // before any test calls connect and no early event is missed.
        scope.launch(start = UNDISPATCHED) { client.events.collect { events += it } }
    }

    @After
    fun tearDown() {
        client.disconnect(); stub.close(); scope.cancel()
    }

    /**
     * Busy-waits on the calling thread, polling every 20 ms. On timeout, check throws
     * IllegalStateException with the events seen so far in its message.
     */
    private fun until(timeoutMs: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timeout; events: $events" }
            Thread.sleep(20)
        }
    }

    private fun streaming() = runBlocking {
        client.connect("127.0.0.1", port).getOrThrow()
        client.startStream()
        // The stub's setting 1 goes to 1 when streaming starts and back to 0 when it stops;
        // restartedStreamHasOneReader relies on the same flag.
        until { stub.setting(1) == 1 }
    }

    @Test
    fun handshakeGivesDeviceInfo() = runBlocking {
        assertEquals(rtl, client.connect("127.0.0.1", port).getOrThrow())
        assertTrue(client.connected.value)
        until { Event.DeviceReady(rtl) in events }
    }

    @Test
    fun settingsReachServer() = runBlocking {
        client.connect("127.0.0.1", port).getOrThrow()
        client.setIqFormat(1); client.setDecimation(3); client.setFrequency(101_100_000); client.setGain(17)
        client.setFftDb(14, 92); client.setFftFrequency(100_000_000); client.setFftDecimation(2)
        // FFT decimation is sent last, so once the stub holds it the earlier settings are expected
        // to have arrived.
        until { stub.setting(202) == 2 }
        assertEquals(listOf(1, 3, 101_100_000, 17, 14, 92, 100_000_000),
            listOf(100, 102, 101, 2, 203, 204, 201).map(stub::setting))
    }

    @Test
    fun streamingDeliversIqFftAndSync() = runBlocking {
        client.connect("127.0.0.1", port).getOrThrow()
        client.setDecimation(3)
        // Both collectors start UNDISPATCHED so they are already subscribed when startStream runs
        // and catch the first packets.
        val iq = async(start = UNDISPATCHED) { client.iqPackets.take(2).toList() }
        val fft = async(start = UNDISPATCHED) { client.fftFrames.first() }
        client.startStream()
        withTimeout(20_000) {
            val (a, b) = iq.await()
            // 300 kS/s (stage 3) in 20 ms messages
            assertEquals(listOf(1, 6000, a.sequenceNumber + 1), listOf(a.format, a.sampleCount, b.sequenceNumber))
            assertEquals(1024, fft.await().bins.size)
        }
        until {
            events.any {
                // The sync must carry the stub's 100.9 MHz tuning and the device's 24 MHz to 1.766
                // GHz limits.
                it is Event.Sync && it.sync == ClientSync(true, 10, 100_900_000, 100_900_000, 100_900_000,
                    24_000_000, 1_766_000_000, 24_000_000, 1_766_000_000)
            }
        }
    }

    @Test
    fun droppedConnectionReconnects() = runBlocking {
        streaming()
        client.setDecimation(3)
        stub.dropClients()
        until { Event.Reconnected in events }
        // Reconnecting(1) must appear before Reconnected in the event list.
        assertTrue(events.indexOf(Event.Reconnecting(1)) in 0 until events.indexOf(Event.Reconnected))
        assertTrue(client.connected.value)
        // The new connection gets the decimation back: 2.4 MS/s >> 3 in 20 ms packets.
        assertEquals(6000, withTimeout(10_000) { client.iqPackets.first() }.sampleCount)
    }

    @Test
    fun restartedStreamHasOneReader() = runBlocking {
        streaming()
        repeat(3) {
            client.stopStream()
            until { stub.setting(1) == 0 }
            Thread.sleep(300) // the old read loop now waits on the socket
            client.startStream()
            until { stub.setting(1) == 1 }
        }
        val packets = withTimeout(10_000) { client.iqPackets.take(50).toList() }
        // Fifty consecutive sequence numbers show that one read loop consumes the socket after
        // three stop/start cycles; two readers would split the packets and leave gaps.
        assertTrue(packets.zipWithNext().all { (a, b) -> b.sequenceNumber == a.sequenceNumber + 1 })
        assertTrue(events.none { it is Event.ConnectionLost || it is Event.Reconnecting })
    }

    @Test
    fun serverGoneEndsInConnectionLost() {
        streaming()
        stub.close()
        until(40_000) {
            // Waits for a ConnectionLost that comes after the third reconnect attempt; the 40 s
            // limit covers all three attempts.
            val third = events.indexOf(Event.Reconnecting(3))
            third >= 0 && events.indexOfLast { it is Event.ConnectionLost } > third
        }
        // Exactly three attempts are made, numbered from 1.
        assertEquals(listOf(1, 2, 3), events.filterIsInstance<Event.Reconnecting>().map { it.attempt })
        assertFalse(client.connected.value)
    }

    @Test
    fun decimationStageIsLargestCoveringBandwidth() {
        // 2.4 MS/s >> stage (0 to 7 of 8): 2400, 1200, 600, 300, 150 ... kS/s
        assertEquals(listOf(0, 2, 3, 7), listOf(2400, 600, 200, 1).map { SpyServerClient.computeDecimationStage(rtl, it) })
        // With minimumIQDecimation 2 the stage never goes below 2, even though 2400 kHz would fit
        // stage 0.
        assertEquals(2, SpyServerClient.computeDecimationStage(rtl.copy(minimumIQDecimation = 2), 2400))
    }
}
