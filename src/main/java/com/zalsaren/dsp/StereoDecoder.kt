package com.zalsaren.dsp

import android.util.Log
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Decodificador estéreo FM: rastreia o piloto de 19 kHz com uma PLL e demodula a
 * subportadora DSB de 38 kHz (diferença L-R).
 *
 * O sinal é misturado com um oscilador local de 19 kHz e suavizado (média exponencial);
 * a PLL estima a fase residual θ do piloto. A portadora de 38 kHz é o oscilador de
 * 19 kHz com o ângulo dobrado (sem deriva entre os dois), girado de 2θ.
 *
 * Saída: out[i] = disc[i] * -2·sen(38 kHz + 2θ), sem filtragem: com o piloto sen(ωt) da
 * norma, a PLL trava em θ = -90° e essa portadora é sen(2ωt), a fase da subportadora L-R.
 * Quem chama faz o passa-baixa e a matriz L = M + S, R = M - S.
 */
class StereoDecoder {

    @Volatile
    var pilotLevel: Float = 0f
        private set

    private var fs = 0

    // PLL de fase do piloto
    private var freq = 0f
    private var theta = 0f
    private var power = 1e-3f
    private var normCount = 0

    // Piloto em banda-base (I/Q suavizados)
    private var sI = 0f
    private var sQ = 0f

    // Osciladores locais
    private var mixC = 1f
    private var mixS = 0f   // oscilador do piloto (19 kHz)
    private var refC = 1f
    private var refS = 0f   // portadora estéreo (38 kHz)
    private var stepC19 = 0f; private var stepS19 = 0f

    // Contador do log de depuração
    private var dbgCount = 0

    private companion object {
        const val SMOOTH_ALPHA = 0.01f
    }

    @Synchronized
    fun configure(ifRate: Int) {
        fs = ifRate
        val omega19 = 2.0 * Math.PI * 19000.0 / ifRate
        stepC19 = cos(omega19).toFloat(); stepS19 = sin(omega19).toFloat()
        reset()
    }

    @Synchronized
    fun reset() {
        mixC = 1f; mixS = 0f
        refC = 1f; refS = 0f
        sI = 0f; sQ = 0f
        theta = 0f; freq = 0f; power = 1e-3f
        pilotLevel = 0f
        normCount = 0
    }

    /**
     * PLL do piloto + portadora estéreo 38 kHz + demodulação DSB-SC coerente.
     *
     * [n] = amostras válidas de [disc]; [out] de tamanho ≥ n.
     */
    @Synchronized
    fun process(disc: FloatArray, n: Int, out: FloatArray) {
        var c = mixC
        var s = mixS

        var rC = refC
        var rS = refS

        var tI = sI
        var tQ = sQ

        var th = theta
        var fr = freq
        var pw = power

        for (i in 0 until n) {
            val x = disc[i]

            // Mistura com o oscilador de 19 kHz e suaviza I/Q.
            tI += (x * c - tI) * SMOOTH_ALPHA
            // A one-pole low-pass with alpha 0.01 keeps the pilot near DC and suppresses the audio
            // and the 38/57 kHz content.
            tQ += (-x * s - tQ) * SMOOTH_ALPHA

            val cTheta = cos(th)
            val sTheta = sin(th)
            val oI = tI * cTheta + tQ * sTheta
            val oQ = tQ * cTheta - tI * sTheta

            pw += (oI * oI + oQ * oQ - pw) * 0.001f
            // The error is normalized by smoothed power, so the loop gain does not depend on pilot
            // amplitude.
            val err = (oI * oQ) / (pw + 1e-9f)
            // Frequency correction is limited to ±0.02 rad per sample.
            fr = (fr + 0.0002f * err).coerceIn(-0.02f, 0.02f)
            th += err * 0.020f + fr

            if (th > Math.PI) th -= (2 * Math.PI).toFloat()
            if (th < -Math.PI) th += (2 * Math.PI).toFloat()

            // cos(2θ) e sin(2θ) pelas identidades do ângulo duplo: portadora = -sen(38 kHz + 2θ).
            out[i] = -x * (cTheta * 2f * sTheta * rC + (cTheta * cTheta - sTheta * sTheta) * rS) * 2f

            // Avanço dos osciladores
            var tc = c * stepC19 - s * stepS19
            s = s * stepC19 + c * stepS19
            // 38 kHz = ângulo dobrado do oscilador de 19 kHz: um oscilador próprio derivaria dele.
            var tc38 = tc * tc - s * s
            rS = 2f * tc * s

            if (++normCount >= 4096) {
                // Both phasors are renormalized together every 4096 samples to stop their
                // magnitude drifting.
                val m19 = 1f / sqrt(tc * tc + s * s)
                tc *= m19; s *= m19
                val m38 = 1f / sqrt(tc38 * tc38 + rS * rS)
                tc38 *= m38; rS *= m38
                normCount = 0
            }
            rC = tc38; c = tc
        }

        mixC = c; mixS = s
        refC = rC; refS = rS
        sI = tI; sQ = tQ
        theta = th; freq = fr
        power = pw
        // Magnitude of the smoothed baseband pilot. It is updated once per call, not per sample.
        pilotLevel = sqrt(tI * tI + tQ * tQ)

        // fs/n calls correspond to about one second of input, so this logs roughly once per
        // second.
        if (++dbgCount >= (fs / n.coerceAtLeast(1)).coerceAtLeast(1)) {
            try {
                Log.d("Stereo", "piloto=${"%.4f".format(pilotLevel)} freq=${"%.5f".format(freq)}")
            } catch (_: Throwable) {}
            dbgCount = 0
        }
    }
}
