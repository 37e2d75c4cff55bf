package com.zalsaren.network

/**
 * Cabeçalho de 20 bytes presente em toda mensagem do protocolo.
 * Layout (little-endian):
 *   [0-3]   protocolId    — versão do protocolo
 *   [4-7]   messageType   — tipo da mensagem (ver SpyServerProtocol.MessageType)
 *   [8-11]  streamType    — IQ, FFT ou AF
 *   [12-15] sequenceNumber — número sequencial da mensagem
 *   [16-19] bodySize      — tamanho em bytes do corpo que segue o cabeçalho
 */
data class MessageHeader(
    val protocolId: Int,
    val messageType: Int,
    val streamType: Int,
    val sequenceNumber: Int,
    val bodySize: Int
)
