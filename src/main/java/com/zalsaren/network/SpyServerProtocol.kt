package com.zalsaren.network

/**
 * Definição do protocolo Spy Server.
 *
 * Byte order: Little-endian.
 */
object SpyServerProtocol {

    const val PROTOCOL_VERSION = 0x020006A4   // 33556132 decimal
    const val CLIENT_ID = "ZalsaRen"
    /**
     * Twelve 4-byte fields make 48, matching the layout read by parseDeviceInfo.
     */
    const val DEVICE_INFO_SIZE = 48
    /**
     * Five 4-byte fields make 20.
     */
    const val MESSAGE_HEADER_SIZE = 20
    /**
     * This is a pixel count. Setting.FFT_DISPLAY_PIXELS below is the setting ID, 205, not a width.
     */
    const val FFT_DISPLAY_PIXELS = 1024
    const val HELLO_MAGIC = 0x53505953        // 1397774675 decimal

    /** Tipos de mensagem trocados entre cliente e servidor */
    object MessageType {
        const val DEVICE_INFO = 0
        const val CLIENT_SYNC = 1
        const val PONG = 2
        const val READY = 3

        // Streams de IQ — o tipo diz implicitamente o tamanho de cada sample
        const val UINT8_IQ = 100
        /**
         * The IQ types must stay consecutive from 100 because isIQMessage checks a range of four.
         */
        const val INT16_IQ = 101
        const val INT24_IQ = 102
        const val FLOAT_IQ = 103

        // FFT
        const val UINT8_FFT = 301
        /**
         * This value is lower than UINT8_FFT, so the two cannot be matched as a range.
         */
        const val DINT4_FFT = 300
    }

    /** Tipos de stream encapsulados no cabeçalho ao enviar dados ao cliente */
    object StreamType {
        const val STATUS = 0
        const val IQ = 1
        const val AF = 2       // Áudio
        const val FFT = 4
    }

    /** Comandos enviados do cliente ao servidor */
    object Command {
        const val HELLO = 0
        const val GET_SETTING = 1
        const val SET_SETTING = 2
        const val PING = 3
    }

    /** Identificadores de configuração (settings) — enviados via SET_SETTING */
    object Setting {
        const val STREAMING_MODE = 0
        const val STREAMING_ENABLED = 1
        const val GAIN = 2

        const val IQ_FREQUENCY = 101
        /**
         * These values are wire IDs, so the order they are declared in does not matter.
         */
        const val IQ_FORMAT = 100
        const val IQ_DECIMATION = 102
        const val IQ_DIGITAL_GAIN = 103

        const val FFT_FREQUENCY = 201
        const val FFT_FORMAT = 200
        const val FFT_DECIMATION = 202
        const val FFT_DB_OFFSET = 203
        const val FFT_DB_RANGE = 204
        const val FFT_DISPLAY_PIXELS = 205
    }

    /** Modos de streaming suportados pelo servidor */
    object StreamMode {
        const val IQ_ONLY = 1
        const val FFT_ONLY = 4
        /**
         * Numerically 5 equals IQ_ONLY | FFT_ONLY (1 | 4).
         */
        const val FFT_IQ = 5
    }

    /** Formatos de amostra IQ suportados pelo servidor */
    object SampleFormat {
        /**
         * toIQPacket returns INVALID for any message type it does not map.
         */
        const val INVALID = 0
        const val UINT8 = 1
        const val INT16 = 2
        const val INT24 = 3
        const val FLOAT = 4
    }

    /** Tipos de dispositivo reportados no DEVICE_INFO */
    object DeviceType {
        const val INVALID = 0
        const val AIRSPY_ONE = 1      // também cobre Airspy Mini
        const val AIRSPY_HF = 2       // HF+
        const val RTLSDR = 3

        /**
         * Unknown types keep their raw number in the label.
         */
        fun name(type: Int): String = when (type) {
            AIRSPY_ONE -> "Airspy One/Mini"
            AIRSPY_HF -> "Airspy HF+"
            RTLSDR -> "RTL-SDR"
            else -> "Desconhecido ($type)"
        }
    }
}
