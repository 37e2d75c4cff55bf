package com.zalsaren.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

/**
 * Saída de áudio: PCM 16 bits estéreo intercalado num [AudioTrack] em modo streaming.
 * A escrita não bloqueia: o que não cabe no buffer é descartado, para não travar o coletor IQ.
 */
class AudioPlayer {

    private var track: AudioTrack? = null
    private var bytes = ByteArray(0)

    /** (Re)inicia a reprodução em [sampleRate] Hz. */
    @Synchronized
    fun start(sampleRate: Int) {
        // Releases any previous track first, so calling start again switches rate without leaking
        // the old one.
        stop()
        val minBuf = AudioTrack.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
        )
        // Meio segundo de folga (4 bytes por quadro) absorve a chegada irregular dos pacotes IQ.
        val size = maxOf(minBuf, sampleRate * 2)
        track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(size)
            .build()
            .also { it.play() }
    }

    /** Enfileira [count] amostras (L/R intercaladas) de [samples] sem bloquear. */
    @Synchronized
    fun write(samples: ShortArray, count: Int) {
        val t = track ?: return
        // The byte buffer only grows and is reused; count is in shorts, two bytes each.
        if (bytes.size < count * 2) bytes = ByteArray(count * 2)
        // PCM 16 bits little-endian, a ordem nativa do AudioTrack.
        for (i in 0 until count) {
            val v = samples[i].toInt()
            bytes[2 * i] = v.toByte()
            bytes[2 * i + 1] = (v shr 8).toByte()
        }
        // The return value is ignored, so the bytes that don't fit are dropped.
        t.write(bytes, 0, count * 2, AudioTrack.WRITE_NON_BLOCKING)
    }

    @Synchronized
    fun stop() {
        track?.let {
            // stop() throws on a track that never initialized; release must still run.
            runCatching { it.stop() }
            it.release()
        }
        track = null
    }
}
