package com.zalsaren.network

/**
 * Um bloco de samples IQ recebido do servidor.
 *
 * @param format      formato da amostra — ver [SpyServerProtocol.SampleFormat].
 * @param sequenceNumber número de sequência do bloco.
 * @param rawBytes    bytes brutos do corpo da mensagem, ainda no formato de amostra
 *                    original (int16, float32 etc.).
 * @param sampleCount número de samples IQ embutidas no bloco.
 */
data class IQPacket(
    val format: Int,
    val sequenceNumber: Int,
    val rawBytes: ByteArray,
    val sampleCount: Int
) {
    // ByteArray não implementa equals corretamente, então sobrescrevemos
    override fun equals(other: Any?): Boolean {
        // Equality uses only sequenceNumber and format. Packets with different rawBytes or
        // sampleCount still compare equal.
        if (this === other) return true
        if (other !is IQPacket) return false
        return sequenceNumber == other.sequenceNumber && format == other.format
    }
    /**
     * The hash is built from the same two fields as equals, which keeps the two consistent.
     */
    override fun hashCode(): Int = 31 * sequenceNumber + format
}
