package com.zalsaren.network

import com.zalsaren.model.DeviceInfo

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream

/** Tamanho inicial do buffer de leitura; cresce conforme os bytes chegam */
private const val READ_CHUNK_SIZE = 64 * 1024

/**
 * Every call consumes bytes from the shared stream, so readHeader and readBody must alternate in
 * that order for each message.
 */
class SpyServerParser(input: InputStream) {

    // Usar DataInputStream para garantir leitura completa dos buffers (readFully)
    private val stream = DataInputStream(input)

    // ── Leitura ───────────────────────────────────────────────────────────────

    /**
     * Lê um cabeçalho de 20 bytes e retorna [MessageHeader].
     * Bloqueia até ter os 20 bytes disponíveis.
     */
    @Throws(IOException::class)
    fun readHeader(): MessageHeader {
        val buf = readFully(SpyServerProtocol.MESSAGE_HEADER_SIZE)
        // Only the lower 16 bits of the type word are kept, so 0x00010064 is read as 100
        // (UINT8_IQ).
        return MessageHeader(
            protocolId = buf.le32(0),
            // Apenas os 16 bits inferiores identificam o tipo
            messageType = buf.le32(4) and 0xFFFF,
            streamType = buf.le32(8),
            sequenceNumber = buf.le32(12),
            bodySize = buf.le32(16)
        )
    }

    /**
     * Lê o corpo do tamanho indicado pelo [header].
     * Bloqueia até ter todos os bytes disponíveis.
     */
    @Throws(IOException::class)
    fun readBody(header: MessageHeader): ByteArray {
        // A zero or negative size returns an empty array without touching the stream. A negative
        // size would otherwise fail when the buffer is allocated.
        if (header.bodySize <= 0) return ByteArray(0)
        return readFully(header.bodySize)
    }

    // ── Interpretação de corpos ───────────────────────────────────────────────

    /**
     * Interpreta o corpo de uma mensagem DEVICE_INFO (TOTAL: 48 bytes).
     * [0-3]   deviceType            int32
     * [4-7]   deviceSerial          uint32
     * [8-11]  maximumSampleRate     uint32
     * [12-15] maximumBandwidth      uint32
     * [16-19] decimationStageCount  int32
     * [20-23] gainStageCount        int32
     * [24-27] maximumGainIndex      int32
     * [28-31] minimumFrequency      uint32
     * [32-35] maximumFrequency      uint32
     * [36-39] resolution            uint32
     * [40-43] minimumIQDecimation   int32
     * [44-47] forcedIQFormat        int32
     */
    fun parseDeviceInfo(body: ByteArray): DeviceInfo {
        // Throws IllegalArgumentException when the body is short. Bytes past the 48th are ignored.
        require(body.size >= SpyServerProtocol.DEVICE_INFO_SIZE) {
            "DEVICE_INFO curto: ${body.size} bytes"
        }
        return DeviceInfo(
            deviceType = body.le32(0),
            deviceSerial = body.le32u(4),
            maximumSampleRate = body.le32u(8),
            maximumBandwidth = body.le32u(12),
            decimationStageCount = body.le32(16),
            gainStageCount = body.le32(20),
            maximumGainIndex = body.le32(24),
            minimumFrequency = body.le32u(28),
            maximumFrequency = body.le32u(32),
            resolution = body.le32u(36),
            minimumIQDecimation = body.le32(40),
            forcedIQFormat = body.le32(44)
        )
    }

    /**
     * Interpreta o corpo de uma mensagem CLIENT_SYNC (36 bytes).
     * [0-3]   canControl                boolean (0/1)
     * [4-7]   gain
     * [8-11]  deviceCenterFrequency
     * [12-15] iqCenterFrequency
     * [16-19] fftCenterFrequency
     * [20-23] minimumIQCenterFrequency
     * [24-27] maximumIQCenterFrequency
     * [28-31] minimumFFTCenterFrequency
     * [32-35] maximumFFTCenterFrequency
     */
    fun parseClientSync(body: ByteArray): ClientSync {
        // Nine int32 fields of 4 bytes each make 36 bytes. Extra bytes are ignored.
        require(body.size >= 36) { "CLIENT_SYNC curto: ${body.size} bytes" }
        return ClientSync(
            canControl = body.le32(0) != 0,
            gain = body.le32u(4),
            deviceCenterHz = body.le32u(8),
            iqCenterHz = body.le32u(12),
            fftCenterHz = body.le32u(16),
            minIqCenterHz = body.le32u(20),
            maxIqCenterHz = body.le32u(24),
            minFftCenterHz = body.le32u(28),
            maxFftCenterHz = body.le32u(32)
        )
    }

    /**
     * Converte o corpo de uma mensagem de IQ no formato [IQPacket].
     * O [format] é derivado do tipo da mensagem no cabeçalho.
     */
    fun toIQPacket(header: MessageHeader, body: ByteArray): IQPacket {
        // Tipo de mensagem IQ -> formato de amostra
        val format = when (header.messageType) {
            // Any message type outside these four yields SampleFormat.INVALID.
            SpyServerProtocol.MessageType.UINT8_IQ -> SpyServerProtocol.SampleFormat.UINT8
            SpyServerProtocol.MessageType.INT16_IQ -> SpyServerProtocol.SampleFormat.INT16
            SpyServerProtocol.MessageType.INT24_IQ -> SpyServerProtocol.SampleFormat.INT24
            SpyServerProtocol.MessageType.FLOAT_IQ -> SpyServerProtocol.SampleFormat.FLOAT
            else -> SpyServerProtocol.SampleFormat.INVALID
        }

        // Bytes por amostra para cálculo de sampleCount (I+Q)
        val bytesPerSample = when (format) {
            SpyServerProtocol.SampleFormat.UINT8 -> 2
            SpyServerProtocol.SampleFormat.INT16 -> 4
            SpyServerProtocol.SampleFormat.INT24 -> 6
            SpyServerProtocol.SampleFormat.FLOAT -> 8
            else -> 2
        }

        // The body array is stored by reference, not copied.
        return IQPacket(
            format = format,
            sequenceNumber = header.sequenceNumber,
            rawBytes = body,
            sampleCount = body.size / bytesPerSample
        )
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    @Throws(IOException::class)
    private fun readFully(n: Int): ByteArray {
        // O buffer cresce à medida que os dados chegam, sem reservar de antemão
        // toda a memória anunciada no cabeçalho
        var buf = ByteArray(minOf(n, READ_CHUNK_SIZE))
        // Each pass fills the buffer, then doubles it, capped at n. For n = 200000 the sizes are
        // 65536, 131072 and 200000. Memory therefore grows only as bytes actually arrive.
        var filled = 0
        while (true) {
            // Blocks until the rest of the buffer is filled, so a short read is never returned.
            stream.readFully(buf, filled, buf.size - filled) // Lança EOFException se o stream fechar
            filled = buf.size
            if (filled >= n) return buf
            // filled * 2 is computed as Long so a large buffer cannot overflow Int before the cap
            // to n.
            buf = buf.copyOf(minOf(n.toLong(), filled * 2L).toInt())
        }
    }

    /** Lê int32 little-endian no offset [off] */
    private fun ByteArray.le32(off: Int): Int =
        (this[off].toInt() and 0xFF) or
                ((this[off + 1].toInt() and 0xFF) shl 8) or
                ((this[off + 2].toInt() and 0xFF) shl 16) or
                ((this[off + 3].toInt() and 0xFF) shl 24)

    /** Lê uint32 little-endian no offset [off] — usado para valores de 32 bits sem sinal (ex: frequências) */
    private fun ByteArray.le32u(off: Int): Long =
        le32(off).toLong() and 0xFFFFFFFFL

    // ── Helpers de formato ────────────────────────────────────────────────────

    fun isIQMessage(type: Int): Boolean =
        type in SpyServerProtocol.MessageType.UINT8_IQ until
                /**
                 * The half-open range 100..103 matches the four IQ types. This only holds while
                 * those constants stay consecutive.
                 */
                SpyServerProtocol.MessageType.UINT8_IQ + 4

    /**
     * DINT4_FFT (300) and UINT8_FFT (301) are checked one by one.
     */
    fun isFftMessage(type: Int): Boolean =
        type == SpyServerProtocol.MessageType.UINT8_FFT ||
                type == SpyServerProtocol.MessageType.DINT4_FFT
}
