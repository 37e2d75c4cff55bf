package com.zalsaren.dsp

import com.zalsaren.network.IQPacket
import com.zalsaren.network.SpyServerProtocol.SampleFormat
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

/**
 * Demodulador FM broadcast, em Kotlin puro:
 *   IQ -> passa-baixa de canal (decimando para ~300 kHz) -> discriminador
 *      -> RDS (57 kHz) e estéreo (piloto 19 kHz / L-R em 38 kHz)
 *      -> mono e L-R filtrados e decimados para ~48 kHz -> matriz L/R
 *      -> de-ênfase -> redução de ruído -> volume -> PCM 16 bits.
 *
 * O discriminador sai normalizado: desvio de 75 kHz = 1,0.
 */
class FmDemodulator {

    /** [stereo] intercalado L/R, [mono] = (L+R)/2, ambos prontos para tocar. */
    class Result(val stereo: ShortArray, val mono: ShortArray, val stereoActive: Boolean)

    /**
     * Written from other threads and read on every process call.
     */
    @Volatile var stereoEnabled = false
    @Volatile var noiseReductionEnabled = false
    @Volatile var nrMinCutoffHz = 2200
    @Volatile var nrMaxCutoffHz = 16000
    @Volatile var volume = 1f

    /** Qualidade do sinal 0..1 (medida pelo engine na FFT); move o corte da redução de ruído. */
    @Volatile var signalQuality = 0f

    val rds = RdsDecoder()
    private val stereo = StereoDecoder()

    private var discRate = 0
    private var audioRate = 0
    private var discScale = 0f
    private var deAlpha = 1f

    private var chI: FirDecimator? = null
    private var chQ: FirDecimator? = null
    private var audM: FirDecimator? = null
    private var audS: FirDecimator? = null

    private var iBuf = FloatArray(0)
    private var qBuf = FloatArray(0)
    private var iDec = FloatArray(0)
    private var qDec = FloatArray(0)
    private var disc = FloatArray(0)
    private var sub = FloatArray(0)
    private var mOut = FloatArray(0)
    private var sOut = FloatArray(0)

    // Estados: última amostra IQ do discriminador, de-ênfase e biquad da redução de ruído (L e R).
    private var prevI = 0f
    private var prevQ = 0f
    private var deL = 0f
    private var deR = 0f
    private var l1 = 0f; private var l2 = 0f
    private var r1 = 0f; private var r2 = 0f

    private companion object {
        /** Taxa alvo do discriminador: cabe o sinal FM com as bandas laterais do RDS. */
        const val DISC_TARGET_RATE = 300_000

        /** Desvio de pico do FM broadcast. */
        const val MAX_DEVIATION_HZ = 75_000.0

        /** Corte do mono e do L-R antes da decimação para o áudio. */
        const val AUDIO_CUTOFF_HZ = 16_000.0

        /**
         * Nível do piloto (metade da amplitude, em unidades de desvio de 75 kHz) que indica estéreo:
         * um piloto de 8–10% dá 0,04–0,05; sem piloto o ruído fica em ~0,005–0,013.
         */
        const val PILOT_THRESHOLD = 0.02f

        /** Tabela UINT8 -> -1..1. */
        val U8 = FloatArray(256) { (it - 127.5f) / 127.5f }
    }

    /**
     * Prepara a cadeia para [iqRate] amostras/s, filtro de canal de [channelBandwidthHz] e
     * de-ênfase de [deemphasisUs] µs. Devolve a taxa de áudio.
     */
    @Synchronized
    fun configure(iqRate: Int, channelBandwidthHz: Int, deemphasisUs: Int): Int {
        // Integer decimation toward 300 kHz: 2,400,000 Hz gives decim 8 and a 300,000 Hz
        // discriminator rate.
        val decim = (iqRate / DISC_TARGET_RATE).coerceAtLeast(1)
        val newDiscRate = iqRate / decim
        // Passa a banda do canal inteira (±metade) e corta ao longo de mais 1/4 dela; o corte fica
        // abaixo do Nyquist do discriminador. As bandas laterais do RDS chegam a ±125 kHz nos picos
        // de desvio: cortar já em ±100 kHz destrói o RDS.
        val transition = channelBandwidthHz / 4.0
        val cutoff = (channelBandwidthHz / 2.0 + transition / 2.0).coerceAtMost(0.45 * newDiscRate)
        // Taps are kept in 15..255 and forced odd. A 200 kHz channel at 2.4 MHz gives a 50 kHz
        // transition, a 125 kHz cutoff and 158, then 159 taps.
        val chTaps = (3.3 * iqRate / transition).toInt().coerceIn(15, 255) or 1
        val chFir = FilterDesign.lowpass(chTaps, cutoff, iqRate.toDouble())
        chI = FirDecimator(chFir, decim); chQ = FirDecimator(chFir, decim)

        // At 300 kHz, round(6.25) = 6, so audio runs at 50,000 Hz, not exactly 48 kHz.
        val audioDecim = Math.round(newDiscRate / 48_000.0).toInt().coerceAtLeast(1)
        audioRate = newDiscRate / audioDecim
        // Transição de ~5 kHz: passa até ~13,5 kHz e corta o piloto de 19 kHz.
        val audTaps = (3.3 * newDiscRate / 5_000.0).toInt() or 1
        val audFir = FilterDesign.lowpass(
            audTaps, AUDIO_CUTOFF_HZ.coerceAtMost(0.4 * audioRate), newDiscRate.toDouble(),
        )
        audM = FirDecimator(audFir, audioDecim); audS = FirDecimator(audFir, audioDecim)

        // A 75 kHz deviation is π/2 rad per sample at 300 kHz; 300,000 / (2π·75,000) ≈ 0.637 maps
        // it to 1.0.
        discScale = (newDiscRate / (2.0 * PI * MAX_DEVIATION_HZ)).toFloat()
        // One-pole coefficient: 50 µs at 50 kHz gives 1 − e^−0.4 ≈ 0.33. Zero or negative gives
        // alpha 1, which passes the signal unchanged.
        deAlpha = if (deemphasisUs > 0) (1.0 - exp(-1e6 / (deemphasisUs * audioRate.toDouble()))).toFloat() else 1f
        // RDS e estéreo só recomeçam quando a taxa do discriminador muda, para não apagar o RDS
        // a cada troca de filtro ou de-ênfase.
        if (newDiscRate != discRate) {
            discRate = newDiscRate
            rds.configure(discRate)
            stereo.configure(discRate)
        }
        // The new filters start empty, so the per-sample states restart to match.
        clearState()
        return audioRate
    }

    @Synchronized
    fun reset() {
        chI?.reset(); chQ?.reset(); audM?.reset(); audS?.reset()
        clearState()
        stereo.reset()
        rds.reset()
    }

    private fun clearState() {
        prevI = 0f; prevQ = 0f
        deL = 0f; deR = 0f
        l1 = 0f; l2 = 0f; r1 = 0f; r2 = 0f
    }

    @Synchronized
    fun process(packet: IQPacket): Result? {
        // Nothing runs until configure has built the filters.
        val fI = chI ?: return null; val fQ = chQ ?: return null
        val fM = audM ?: return null; val fS = audS ?: return null
        val n = toFloats(packet)
        if (n <= 0) return null
        // A decimator emits at most n outputs per call, so n+1 slots always suffice.
        if (iDec.size < n + 1) {
            iDec = FloatArray(n + 1); qDec = FloatArray(n + 1)
            disc = FloatArray(n + 1); sub = FloatArray(n + 1)
            mOut = FloatArray(n + 1); sOut = FloatArray(n + 1)
        }
        val m = fI.process(iBuf, n, iDec)
        fQ.process(qBuf, n, qDec)

        // Discriminador: ângulo entre amostras consecutivas (produto pelo conjugado da anterior).
        var pi = prevI; var pq = prevQ
        // atan2 of the product with the previous sample's conjugate gives the phase step in −π..π.
        for (k in 0 until m) {
            val i = iDec[k]; val q = qDec[k]
            disc[k] = atan2(q * pi - i * pq, i * pi + q * pq) * discScale
            pi = i; pq = q
        }
        prevI = pi; prevQ = pq

        // RDS and stereo run before the audio check so they see every discriminator sample.
        rds.process(disc, m)
        stereo.process(disc, m, sub)
        val a = fM.process(disc, m, mOut)
        fS.process(sub, m, sOut)
        // A small packet may produce no audio sample yet; the decimator phase carries over.
        if (a == 0) return null

        // Stereo needs both the switch and a detected pilot; otherwise L-R is zeroed and both
        // channels carry mono.
        val stereoActive = stereoEnabled && stereo.pilotLevel > PILOT_THRESHOLD
        val nr = noiseReductionEnabled
        // Biquad passa-baixa Butterworth (RBJ) com corte entre o mínimo e o máximo pela qualidade.
        var b0 = 0f; var a1 = 0f; var a2 = 0f
        if (nr) {
            val q = signalQuality.coerceIn(0f, 1f)
            // Quality 0 gives the minimum cutoff and 1 the maximum; the clamp to 100
            // Hz..0.45·audioRate keeps it below Nyquist.
            val fc = (nrMinCutoffHz + (nrMaxCutoffHz - nrMinCutoffHz) * q).toDouble()
                .coerceIn(100.0, 0.45 * audioRate)
            val w0 = 2.0 * PI * fc / audioRate
            // Q = 0.7071 gives the Butterworth response.
            val alpha = sin(w0) / (2.0 * 0.7071)
            val a0 = 1.0 + alpha
            b0 = ((1.0 - cos(w0)) / 2.0 / a0).toFloat()
            a1 = (-2.0 * cos(w0) / a0).toFloat()
            a2 = ((1.0 - alpha) / a0).toFloat()
        }
        val gain = volume * 32767f
        val de = deAlpha
        val out = ShortArray(a * 2)
        val mono = ShortArray(a)
        for (k in 0 until a) {
            val mm = mOut[k]
            val ss = if (stereoActive) sOut[k] else 0f
            // Matrix L = M + S, R = M − S, each with its own de-emphasis state.
            deL += de * (mm + ss - deL)
            deR += de * (mm - ss - deR)
            var l = deL; var r = deR
            if (nr) {
                // Forma direta II transposta; b1 = 2·b0 e b2 = b0 no passa-baixa.
                val yl = b0 * l + l1; l1 = 2f * b0 * l - a1 * yl + l2; l2 = b0 * l - a2 * yl; l = yl
                val yr = b0 * r + r1; r1 = 2f * b0 * r - a1 * yr + r2; r2 = b0 * r - a2 * yr; r = yr
            }
            // Clamped before conversion so loud peaks saturate instead of wrapping.
            val sl = (l * gain).coerceIn(-32768f, 32767f).toInt()
            val sr = (r * gain).coerceIn(-32768f, 32767f).toInt()
            out[2 * k] = sl.toShort()
            out[2 * k + 1] = sr.toShort()
            // Averaging as Int avoids Short overflow: 32767 and 32767 give 32767.
            mono[k] = ((sl + sr) / 2).toShort()
        }
        return Result(out, mono, stereoActive)
    }

    /** Converte o corpo do pacote em I/Q float -1..1; devolve o número de amostras. */
    private fun toFloats(packet: IQPacket): Int {
        val b = packet.rawBytes
        val n = packet.sampleCount
        if (iBuf.size < n) { iBuf = FloatArray(n); qBuf = FloatArray(n) }
        // Bytes per IQ pair: UINT8 2, INT16 4, INT24 6, FLOAT 8. Any other format returns 0, so
        // process returns null.
        when (packet.format) {
            SampleFormat.UINT8 -> for (k in 0 until n) {
                iBuf[k] = U8[b[2 * k].toInt() and 0xFF]
                qBuf[k] = U8[b[2 * k + 1].toInt() and 0xFF]
            }
            SampleFormat.INT16 -> for (k in 0 until n) {
                iBuf[k] = le(b, 4 * k, 2) / 32768f
                qBuf[k] = le(b, 4 * k + 2, 2) / 32768f
            }
            SampleFormat.INT24 -> for (k in 0 until n) {
                iBuf[k] = le(b, 6 * k, 3) / 8388608f
                qBuf[k] = le(b, 6 * k + 3, 3) / 8388608f
            }
            SampleFormat.FLOAT -> for (k in 0 until n) {
                iBuf[k] = Float.fromBits(le(b, 8 * k, 4))
                qBuf[k] = Float.fromBits(le(b, 8 * k + 4, 4))
            }
            else -> return 0
        }
        return n
    }

    /** Inteiro little-endian com sinal de [bytes] bytes em [off]. */
    private fun le(b: ByteArray, off: Int, bytes: Int): Int {
        var v = 0
        for (i in 0 until bytes) v = v or ((b[off + i].toInt() and 0xFF) shl (8 * i))
        // Shifting left, then arithmetically right, sign-extends: 3 bytes FF FF FF give −1. With 4
        // bytes the shift is 0.
        val shift = 32 - 8 * bytes
        return (v shl shift) shr shift
    }
}
