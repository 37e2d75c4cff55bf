/*
 * Feeds SpyServerParser two hand-built little-endian headers and checks message typing and body
 * reading. It also checks that undersized device and sync buffers are rejected, and how IQ packets
 * take their format and sample count from the message type.
 */
package com.zalsaren.network

import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SpyServerParserTest {
    @Test
    fun parserRules() {
        // Only the lower 16 bits of the type name the message.
        val bytes = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN)
        // Each header is five 32-bit ints, 20 bytes, so two headers fill the 40-byte buffer.
        // 0x0007_0064 masks to 100 and 0x0001_012D masks to 301.
        listOf(0x0007_0064, 0x0001_012D).forEach { bytes.putInt(SpyServerProtocol.PROTOCOL_VERSION).putInt(it).putInt(1).putInt(0).putInt(0) }
        val p = SpyServerParser(ByteArrayInputStream(bytes.array()))
        val iq = p.readHeader()
        val fft = p.readHeader()
        assertTrue(p.isIQMessage(iq.messageType) && p.isFftMessage(fft.messageType))
        // The fifth header field is 0 here, and readBody returns an empty array.
        assertEquals(listOf(100, 301, 0), listOf(iq.messageType, fft.messageType, p.readBody(iq).size))

        assertThrows(IllegalArgumentException::class.java) { p.parseDeviceInfo(ByteArray(47)) }
        assertThrows(IllegalArgumentException::class.java) { p.parseClientSync(ByteArray(35)) }

        // UINT8, INT16, INT24, FLOAT: 2, 4, 6, 8 bytes per IQ sample
        val packets = (100..103).map { p.toIQPacket(MessageHeader(0, it, 1, 7, 48), ByteArray(48)) }
        assertEquals(listOf(1, 2, 3, 4), packets.map { it.format })
        // Types 100 to 103 give formats 1 to 4. A 48-byte body divided by 2, 4, 6 and 8 bytes per
        // sample gives 24, 12, 8 and 6 samples.
        assertEquals(listOf(24, 12, 8, 6), packets.map { it.sampleCount })
    }
}
